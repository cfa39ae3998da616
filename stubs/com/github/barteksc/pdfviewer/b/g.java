// Stand-in for AndroidPdfViewer's page error listener (OnPageErrorListener) (called by the short name com.github.barteksc.pdfviewer.b.g).
package com.github.barteksc.pdfviewer.b;

public interface g {
    void a(int page, Throwable t);
}
