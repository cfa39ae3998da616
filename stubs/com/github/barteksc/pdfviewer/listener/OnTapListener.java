// Stand-in for AndroidPdfViewer's tap listener.
package com.github.barteksc.pdfviewer.listener;

public interface OnTapListener {
    /** True when the tap was handled. */
    boolean onTap(android.view.MotionEvent event);
}
