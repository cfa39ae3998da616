/*
 * Clickable text span that forwards clicks to a listener and draws its text in a fixed colour with
 * no underline.
 */
package com.quadario.common.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    private View.OnClickListener clickListener;
    private int linkColor = Color.parseColor("#197FF9");
    private boolean underlineEnabled = false;
    public LinkSpan(View.OnClickListener listener) {
        clickListener = listener;
    }
    @Override
    public void onClick(View widget) {
        if (clickListener != null) {
            clickListener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds){
        // The paint is set directly instead of through the super method, so ClickableSpan's
        // default link colour and underline are replaced.
        ds.setColor(linkColor);
        ds.setUnderlineText(underlineEnabled);
    }
}
