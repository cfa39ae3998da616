// Stand-in for AndroidPdfViewer's long-press listener.
package com.github.barteksc.pdfviewer.listener;

public interface OnLongPressListener {
    void onLongPress(android.view.MotionEvent event);
}
