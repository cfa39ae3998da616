// Stand-in for AndroidPdfViewer's draw listener; only stored by Callbacks.
package com.github.barteksc.pdfviewer.listener;

/**
 * Empty here; the library's version declares onLayerDrawn for drawing over pages.
 */
public interface OnDrawListener {
}
