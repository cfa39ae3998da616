package com.github.barteksc.pdfviewer.b;

import android.view.MotionEvent;

/**
 * Holds at most one receiver per slot. Each setter replaces the previous value, and passing null
 * clears the slot.
 */
public class a {

    private  d a;

    private  c b;

    private  g c;

    private  i d;

    private  f e;

    private  h f;

    /**
     * Two separate slots of type b: g is set by a(b) and read by b(), and h is set by b(b) and
     * read by c().
     */
    private  b g;
    private  b h;

    private  j i;

    private  e j;

    private  com.github.barteksc.pdfviewer.a.b k;


    public void  a(d pageChangeListener) {
        this.a = pageChangeListener;
    }

    /**
     * Does nothing when no d is set. Every dispatch method below uses the same null check.
     */
    public void a(int page) {
        if (a != null) {
            a.a_(page);
        }
    }

    public void a(c pageLoadListener) {
        this.b = pageLoadListener;
    }

    public  c a() {
        return b;
    }

    public void a(g errorListener) {
        this.c = errorListener;
    }

    /**
     * Returns false when no g is set, so the caller can tell the call went unhandled.
     */
    public boolean a(int size , Throwable t) {
        if (c == null) {
          return false;
        }
        c.a(size,t);
        return true;
    }

    public void a(i pageNumberListener) {
        this.d = pageNumberListener;
    }

    public void b(int page) {
        if (null != d) {
            d.a(page);
        }
    }

    public void a(f pageScrollListener) {
        this.e = pageScrollListener;
    }

    public void a(int page, int scrollOffset) {
        if (null != e) {
            e.a(page, scrollOffset);
        }
    }

    public void a(h pageSizeListener) {
        this.f = pageSizeListener;
    }

    public void a(int page, float sizeFactor) {
        if (f != null) {
            f.a(page, sizeFactor);
        }
    }

    public void a(b pageHandler) {
        this.g = pageHandler;
    }

    public b b() {
        return g;
    }

    public void b(b linkHandler) {
        this.h = linkHandler;
    }

    public b c() {
        return h;
    }


    public void a(j touchListener) {
        this.i = touchListener;
    }

    /**
     * False when no j is set; otherwise j's own result is returned.
     */
    public boolean a(MotionEvent event) {
      return i != null &&   i.a(event);
    }

    public void a(e tapListener) {
        this.j = tapListener;
    }

    public void  b(MotionEvent event) {
        if (null != j) {
            j.a(event);
        }
    }


    public void a(com.github.barteksc.pdfviewer.a.b scrollHandle) {
        this.k = scrollHandle;
    }

    public void a(com.github.barteksc.pdfviewer.c.a pageLoop) {
        if (k != null) {
            k.a(pageLoop);
        }
    }

}
