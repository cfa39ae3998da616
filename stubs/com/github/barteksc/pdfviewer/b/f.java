// Stand-in for AndroidPdfViewer's page change listener (OnPageChangeListener) (called by the short name com.github.barteksc.pdfviewer.b.f).
package com.github.barteksc.pdfviewer.b;

public interface f {
    void a(int page, int pageCount);
}
