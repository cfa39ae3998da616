// Stand-in for AndroidPdfViewer's view (com.github.barteksc.pdfviewer.PDFView), a renderer, so a
// plain stand-in: a(File) (fromFile) returns the configurator WebActivity chains; its load a()
// reads the file, counts its pages ("/Type /Page" objects) and reports load complete with that
// count, or a page error for a file that is not a PDF (does not start with "%PDF") or cannot be
// read. The listeners are kept in the listener holder b.a. No page is drawn.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.b.d;
import com.github.barteksc.pdfviewer.b.f;
import com.github.barteksc.pdfviewer.b.g;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final com.github.barteksc.pdfviewer.b.a callbacks = new com.github.barteksc.pdfviewer.b.a();

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** fromFile: the document to show once the configurator's a() is called. */
    public Configurator a(File file) {
        return new Configurator(file);
    }

    /** Page count of a PDF file's bytes; an IOException when the file is not a PDF. */
    static int countPages(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
        } finally {
            in.close();
        }
        String text = new String(bytes, Charset.forName("ISO-8859-1"));
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file: " + file.getName());
        }
        int count = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /** The options WebActivity sets; the stand-in uses the default page and the listeners. */
    public class Configurator {
        private final File file;
        private int defaultPage;
        private d onLoad;
        private f onPageChange;
        private g onPageError;

        Configurator(File file) {
            this.file = file;
        }

        /** defaultPage */
        public Configurator a(int page) {
            defaultPage = page;
            return this;
        }

        /** onPageChange */
        public Configurator a(f listener) {
            onPageChange = listener;
            return this;
        }

        /** onLoad */
        public Configurator a(d listener) {
            onLoad = listener;
            return this;
        }

        /** onPageError */
        public Configurator a(g listener) {
            onPageError = listener;
            return this;
        }

        /** scrollHandle: no handle is drawn. */
        public Configurator a(com.github.barteksc.pdfviewer.d.a scrollHandle) {
            return this;
        }

        /** spacing between pages: nothing is drawn. */
        public Configurator b(int spacing) {
            return this;
        }

        /** pageFitPolicy: nothing is drawn. */
        public Configurator a(FitPolicy policy) {
            return this;
        }

        /** Display switches (swipe, annotations, antialiasing, snap, fling ...): nothing is drawn. */
        public Configurator a(boolean on) {
            return this;
        }

        public Configurator b(boolean on) {
            return this;
        }

        public Configurator c(boolean on) {
            return this;
        }

        public Configurator d(boolean on) {
            return this;
        }

        public Configurator e(boolean on) {
            return this;
        }

        public Configurator f(boolean on) {
            return this;
        }

        public Configurator g(boolean on) {
            return this;
        }

        /** load: reads the file and reports load complete and the current page, or a page error. */
        public void a() {
            callbacks.a(onLoad);
            callbacks.a(onPageChange);
            callbacks.a(onPageError);
            int pageCount;
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                callbacks.a(defaultPage, e);
                return;
            }
            callbacks.a(pageCount);
            callbacks.a(defaultPage, pageCount);
        }
    }
}
