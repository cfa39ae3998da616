/*
 * Extends RecyclerView to paint an empty-state icon and message in its own onDraw instead of
 * swapping in another view. The message stays set until replaced, and it is drawn only while the
 * adapter is missing or has no items.
 */
package com.zalmevik.news.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * A RecyclerView that draws an image and a message in its middle while its list is empty.
 */
class EmptyRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var emptyIcon: Drawable? = null
    var emptyMessage: String? = null
        private set
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF999999.toInt()
        textSize = 14 * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    fun showEmptyMessage(@DrawableRes icon: Int, message: String) {
        emptyIcon = ContextCompat.getDrawable(context, icon)
        emptyMessage = message
        // A ViewGroup skips onDraw by default, and clearing this flag lets the drawing pass reach
        // it.
        setWillNotDraw(false)
        invalidate()
    }

    fun isEmptyShown(): Boolean = emptyMessage != null && (adapter?.itemCount ?: 0) == 0

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (!isEmptyShown()) return
        val icon = emptyIcon
        var y = height / 2f
        if (icon != null) {
            // coerceAtLeast(1) keeps a drawable with no intrinsic size, which reports -1, from
            // getting inverted bounds.
            val w = icon.intrinsicWidth.coerceAtLeast(1)
            val h = icon.intrinsicHeight.coerceAtLeast(1)
            // The icon's bottom edge sits on the vertical centre, and the text baseline falls 1.5
            // text sizes below it. For example, with a height of 1000 and a text size of 42, the
            // icon ends at 500 and the baseline is at 563.
            icon.setBounds((width - w) / 2, (height / 2) - h, (width + w) / 2, height / 2)
            icon.draw(c)
        }
        y += textPaint.textSize * 1.5f
        c.drawText(emptyMessage!!, width / 2f, y, textPaint)
    }
}
