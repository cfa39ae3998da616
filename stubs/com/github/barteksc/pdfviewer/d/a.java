// Stand-in for AndroidPdfViewer's scroll handle (ScrollHandle); the app passes none (called by the short name com.github.barteksc.pdfviewer.d.a).
package com.github.barteksc.pdfviewer.d;

public interface a {
}
