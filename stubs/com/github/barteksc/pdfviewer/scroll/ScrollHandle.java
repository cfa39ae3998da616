// Stand-in for AndroidPdfViewer's scroll handle; the app passes none.
package com.github.barteksc.pdfviewer.scroll;

/**
 * Empty here; the library's interface declares the methods a handle view implements.
 */
public interface ScrollHandle {
}
