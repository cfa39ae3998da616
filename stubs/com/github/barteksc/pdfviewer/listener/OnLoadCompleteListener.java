// Stand-in for AndroidPdfViewer's load-complete listener.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    /** The document is loaded and has nbPages pages. */
    void loadComplete(int nbPages);
}
