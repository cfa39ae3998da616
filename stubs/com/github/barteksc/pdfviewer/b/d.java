// Stand-in for AndroidPdfViewer's load-complete listener (OnLoadCompleteListener) (called by the short name com.github.barteksc.pdfviewer.b.d).
package com.github.barteksc.pdfviewer.b;

public interface d {
    /** The document is loaded and has pageCount pages. */
    void a_(int pageCount);
}
