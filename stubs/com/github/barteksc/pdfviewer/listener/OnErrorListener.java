// Stand-in for AndroidPdfViewer's error listener; only stored by Callbacks.
package com.github.barteksc.pdfviewer.listener;

/**
 * Empty here; the library's version declares onError(Throwable) for a failed load.
 */
public interface OnErrorListener {
}
