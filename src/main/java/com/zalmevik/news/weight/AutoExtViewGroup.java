/*
 * Lays out children left to right in rows that wrap when the next child would pass the parent's
 * width, with fixed horizontal and vertical gaps between them. onMeasure and onLayout walk the
 * visible children with the same row-breaking arithmetic, so the measured height matches the rows
 * placed later. onLayout works from the sizes that onMeasure stored. Row positions come from the
 * height of the child being placed, so the arithmetic assumes all children share one height.
 */
package com.zalmevik.news.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zalmevik.news.util2.DimensionUtils;

public class AutoExtViewGroup extends LinearLayout {

    private final int verticalSpacing = DimensionUtils.dp2px(10.0F);//行间距

    private final int horizontalSpacing = DimensionUtils.dp2px(10.0F);//同一行子控件间距

    public AutoExtViewGroup(Context context) {
        this(context, null);
    }

    public AutoExtViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoExtViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }


    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //父控件传进来的宽度
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int childW, childH;

        int c_t = 0;   //当前行的底部位置（不含行间距）

        int row_count, line_w;

        row_count = line_w = 0;

        //流动范围，默认无padding
        int useW = widthSize;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) continue;

            // Specs of 0 mean UNSPECIFIED with size 0, so each child reports its natural size
            // whatever this group's width is.
            child.measure(0, 0);
            childW = child.getMeasuredWidth();
            childH = child.getMeasuredHeight();
            //decide line_w
            boolean rowEmpty = line_w == 0;
            if (rowEmpty) {
                line_w = childW;
            } else {
                line_w += (childW + horizontalSpacing);
            }

            // Bottom of the current row, computed from this child's height. After the loop it
            // holds the value for the last visible child, and it stays 0 when no child is visible.
            c_t = row_count * (childH) + childH;
            //如果当前行超出useW,控件换行
            if (line_w > useW) {
                // A child wider than the whole row is remeasured to exactly the row width, so it
                // fills one row on its own. onLayout then sees that clamped width.
                if (childW > widthSize) {
                    //如果自身超出一行，强制宽度为一行
                    child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));
                    childW = widthSize;
                }

                line_w = childW;
                // A child that starts its row stays on it, as onLayout places it.
                if (!rowEmpty) row_count++;
                c_t = row_count * (childH) + childH;
            }

        }

        // Example with widthSize 300, 10 px spacing and three 100x40 children: line_w goes 100,
        // 210, 320, so the third child wraps. row_count becomes 1 and c_t becomes 80, giving a
        // height of 90.
        setMeasuredDimension(widthSize, c_t + row_count * verticalSpacing);

    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int y = 0;
        int index = 0;
        for (int childCount = getChildCount(), w = right - left, rowRight = 0, row = 0, x = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (rowRight == 0) {
                    rowRight = childWidth;
                } else {
                    rowRight = rowRight + childWidth + horizontalSpacing;
                }

                // This is the same wrap test as in onMeasure. y is the row bottom without gaps,
                // and row * verticalSpacing is added to it when the child is placed.
                y = row * (childHeight) + childHeight;
                if (rowRight > w) {
                    row++;
                    y = row * (childHeight) + childHeight;
                    rowRight = childWidth;
                }
                // rowRight is the right edge of the current child, so subtracting its width gives
                // its left edge.
                x = rowRight - childWidth;
                Log.d("layout:--%d, x=%d, y=%d", "" + (index + x) + verticalSpacing * row + (y - childHeight));
                // The top works out to row * (childHeight + verticalSpacing). With 40 px children
                // and 10 px gaps, the second row spans 50 to 90.
                child.layout(x, row * verticalSpacing + y - childHeight, rowRight, verticalSpacing * row + y);

            }
        }
    }


}
