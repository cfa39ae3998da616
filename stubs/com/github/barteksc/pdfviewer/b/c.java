// Stand-in for AndroidPdfViewer's error listener (OnErrorListener); only stored by the listener holder b.a (called by the short name com.github.barteksc.pdfviewer.b.c).
package com.github.barteksc.pdfviewer.b;

public interface c {
}
