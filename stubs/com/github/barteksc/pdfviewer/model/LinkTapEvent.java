// Stand-in for AndroidPdfViewer's link tap event; nothing in the app reads its contents.
package com.github.barteksc.pdfviewer.model;

/**
 * Empty here; the library's event carries the tap coordinates and the link.
 */
public class LinkTapEvent {
}
