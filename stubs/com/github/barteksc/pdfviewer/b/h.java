// Stand-in for AndroidPdfViewer's page scroll listener (OnPageScrollListener) (called by the short name com.github.barteksc.pdfviewer.b.h).
package com.github.barteksc.pdfviewer.b;

public interface h {
    void a(int page, float positionOffset);
}
