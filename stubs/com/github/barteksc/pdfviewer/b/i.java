// Stand-in for AndroidPdfViewer's render listener (OnRenderListener) (called by the short name com.github.barteksc.pdfviewer.b.i).
package com.github.barteksc.pdfviewer.b;

public interface i {
    void a(int pageCount);
}
