// Stand-in for AndroidPdfViewer's link handler (LinkHandler) (called by the short name com.github.barteksc.pdfviewer.a.b).
package com.github.barteksc.pdfviewer.a;

public interface b {
    void a(com.github.barteksc.pdfviewer.c.a event);
}
