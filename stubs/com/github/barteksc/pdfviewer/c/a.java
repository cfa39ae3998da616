// Stand-in for AndroidPdfViewer's link tap event (LinkTapEvent); nothing in the app reads its contents (called by the short name com.github.barteksc.pdfviewer.c.a).
package com.github.barteksc.pdfviewer.c;

public class a {
}
