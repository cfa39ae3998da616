// Stand-in for AndroidPdfViewer's draw listener (OnDrawListener); only stored by the listener holder b.a (called by the short name com.github.barteksc.pdfviewer.b.b).
package com.github.barteksc.pdfviewer.b;

public interface b {
}
