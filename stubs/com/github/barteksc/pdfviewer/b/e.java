// Stand-in for AndroidPdfViewer's long-press listener (OnLongPressListener) (called by the short name com.github.barteksc.pdfviewer.b.e).
package com.github.barteksc.pdfviewer.b;

public interface e {
    void a(android.view.MotionEvent event);
}
