/*
 * Keeps the listeners a PDF view registers and relays its events to them. Most events have a
 * setter and a call method that invokes the listener only when one is present. The error and draw
 * slots have getters instead, so the caller invokes those listeners itself. callOnPageError and
 * callOnTap report through their boolean whether a listener took the event.
 */
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;

/**
 * Holds at most one receiver per slot. Each setter replaces the previous value, and passing null
 * clears the slot.
 */
public class Callbacks {

    private  OnLoadCompleteListener onLoadCompleteListener;

    private  OnErrorListener onErrorListener;

    private  OnPageErrorListener onPageErrorListener;

    private  OnRenderListener onRenderListener;

    private  OnPageChangeListener onPageChangeListener;

    private  OnPageScrollListener onPageScrollListener;

    /**
     * Two separate slots of type OnDrawListener: onDrawListener is set by setOnDraw and read by
     * getOnDraw, and onDrawAllListener is set by setOnDrawAll and read by getOnDrawAll.
     */
    private  OnDrawListener onDrawListener;
    private  OnDrawListener onDrawAllListener;

    /**
     * Its boolean result is passed straight back by callOnTap.
     */
    private  OnTapListener onTapListener;

    private  OnLongPressListener onLongPressListener;

    private  LinkHandler linkHandler;


    public void  setOnLoadComplete(OnLoadCompleteListener onLoadCompleteListener) {
        this.onLoadCompleteListener = onLoadCompleteListener;
    }

    /**
     * Does nothing when no listener is set. Every dispatch method below uses the same null check.
     */
    public void callOnLoadComplete(int pagesCount) {
        if (onLoadCompleteListener != null) {
            onLoadCompleteListener.loadComplete(pagesCount);
        }
    }

    public void setOnError(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    /**
     * This slot has no call method, so a caller that reads it must check it for null before
     * invoking it.
     */
    public  OnErrorListener getOnError() {
        return onErrorListener;
    }

    public void setOnPageError(OnPageErrorListener onPageErrorListener) {
        this.onPageErrorListener = onPageErrorListener;
    }

    /**
     * Returns false when no listener is set, so the caller can tell the call went unhandled.
     */
    public boolean callOnPageError(int page , Throwable t) {
        // Example: with no listener set, callOnPageError(3, e) returns false and the throwable
        // stays with the caller.
        if (onPageErrorListener == null) {
          return false;
        }
        onPageErrorListener.onPageError(page,t);
        return true;
    }

    public void setOnRender(OnRenderListener onRenderListener) {
        this.onRenderListener = onRenderListener;
    }

    public void callOnRender(int pagesCount) {
        if (null != onRenderListener) {
            onRenderListener.onInitiallyRendered(pagesCount);
        }
    }

    public void setOnPageChange(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void callOnPageChange(int page, int pagesCount) {
        if (null != onPageChangeListener) {
            onPageChangeListener.onPageChanged(page, pagesCount);
        }
    }

    public void setOnPageScroll(OnPageScrollListener onPageScrollListener) {
        this.onPageScrollListener = onPageScrollListener;
    }

    public void callOnPageScroll(int page, float positionOffset) {
        if (onPageScrollListener != null) {
            onPageScrollListener.onPageScrolled(page, positionOffset);
        }
    }

    public void setOnDraw(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    /**
     * Returns null when unset, and the caller must check for that before drawing.
     */
    public OnDrawListener getOnDraw() {
        return onDrawListener;
    }

    public void setOnDrawAll(OnDrawListener onDrawAllListener) {
        this.onDrawAllListener = onDrawAllListener;
    }

    public OnDrawListener getOnDrawAll() {
        return onDrawAllListener;
    }


    public void setOnTap(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * False when no listener is set; otherwise the listener's own result is returned.
     */
    public boolean callOnTap(MotionEvent event) {
      // Short-circuits, so onTap is never reached when the field is null. A listener that returns
      // false also gives false, so a false result alone does not tell "no listener" from "not
      // handled".
      return onTapListener != null &&   onTapListener.onTap(event);
    }

    public void setOnLongPress(OnLongPressListener onLongPressListener) {
        this.onLongPressListener = onLongPressListener;
    }

    /**
     * Unlike callOnTap this returns nothing, so the caller cannot learn whether the press was
     * handled.
     */
    public void  callOnLongPress(MotionEvent event) {
        if (null != onLongPressListener) {
            onLongPressListener.onLongPress(event);
        }
    }


    public void setLinkHandler(LinkHandler linkHandler) {
        this.linkHandler = linkHandler;
    }

    /**
     * With no handler set, a link tap is dropped without any signal.
     */
    public void callLinkHandler(LinkTapEvent event) {
        if (linkHandler != null) {
            linkHandler.handleLinkEvent(event);
        }
    }

}
