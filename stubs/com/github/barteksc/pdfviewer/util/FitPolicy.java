// Stand-in for AndroidPdfViewer's page fit policy (com.github.barteksc.pdfviewer.util.FitPolicy).
package com.github.barteksc.pdfviewer.util;

/**
 * Only WIDTH here; the library also has HEIGHT and BOTH.
 */
public enum FitPolicy {
    WIDTH
}
