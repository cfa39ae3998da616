// Stand-in for AndroidPdfViewer's view (com.github.barteksc.pdfviewer.PDFView), a renderer, so a
// plain stand-in: fromFile returns the configurator WebActivity chains; its load() reads the file,
// counts its pages ("/Type /Page" objects) and reports load complete with that count, or a page
// error for a file that is not a PDF (does not start with "%PDF") or cannot be read. The listeners
// are kept in Callbacks. No page is drawn.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.Callbacks;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    /**
     * The library takes the page count from the parsed document; here the lookahead keeps '/Type
     * /Pages' out, so one /Pages node over three /Page objects counts 3.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Callbacks callbacks = new Callbacks();

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The document to show once the configurator's load() is called. */
    public Configurator fromFile(File file) {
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
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;
        private OnPageErrorListener onPageError;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageError = listener;
            return this;
        }

        /** No handle is drawn. */
        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        /** Spacing between pages: nothing is drawn. */
        public Configurator spacing(int spacing) {
            return this;
        }

        /** Nothing is drawn. */
        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        /**
         * Display switches (swipe, annotations, antialiasing, snap, fling ...) under the short names the
         * app calls; which is which does not show, since nothing is drawn.
         */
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

        /** Reads the file and reports load complete and the current page, or a page error. */
        public void load() {
            callbacks.setOnLoadComplete(onLoad);
            callbacks.setOnPageChange(onPageChange);
            callbacks.setOnPageError(onPageError);
            int pageCount;
            // The library decodes on a background task; here the file is read on the calling
            // thread, and the listeners run before load() returns.
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                // Load failures go to the page error listener with the default page; the library
                // reports them to its OnErrorListener.
                callbacks.callOnPageError(defaultPage, e);
                return;
            }
            callbacks.callOnLoadComplete(pageCount);
            callbacks.callOnPageChange(defaultPage, pageCount);
        }
    }
}
