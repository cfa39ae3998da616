// Stand-in for AndroidPdfViewer's tap listener (OnTapListener) (called by the short name com.github.barteksc.pdfviewer.b.j).
package com.github.barteksc.pdfviewer.b;

public interface j {
    /** True when the tap was handled. */
    boolean a(android.view.MotionEvent event);
}
