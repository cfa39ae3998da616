/*
 * Builds a horizontal bottom tab bar in which each tab is an icon above a label, with a hidden
 * count badge at the icon's upper right. setItems, setItemSize and setTextStyle only store
 * configuration, and build applies it, so build must run after them. setSelectStyle depends on the
 * view lists that build creates. Tapping a tab recolors every label, marks the chosen icon as
 * selected and then passes the tab's index to the OnItemClickListener.
 */
package com.zalmevik.news.weight;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmevik.news.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义底部控件
 */
public class TabLayoutView extends LinearLayout {
    
    /**
     * 每个Tab下面的文本
     */
    private String[] labels;
    /**
     * 每个Tab的底部图标
     */
    private int[]    iconResIds;
    /**
     * Tab 底部图标的宽度
     */
    private int          itemWidth;
    /**
     * Tab 底部图标的高度，全部统一大小，尽量给小一点
     */
    private int          itemHeight;
    /**
     * 每个tab下文本大小
     */
    private int          textSize;
    /**
     * normalColor and selectedColor are color resource ids, not color values, because
     * setSelectStyle resolves them through ContextCompat.getColor.
     */
    private int          normalColor;
    private int          selectedColor;
    /**
     * build fills these lists in tab order, so a list index equals a tab index; they stay null
     * until build runs.
     */
    private List<ImageView> iconViews;
    private List<TextView>  titleViews;
    private List<TextView>  badgeViews;
    private Context         context;
    /**
     * This is the tab highlighted at the end of build; later taps are not written back here.
     */
    private int selectedIndex = 0;
    
    private TabLayoutView.OnItemClickListener itemClickListener;
    
    public TabLayoutView(Context context) {
        this(context, null);
    }
    
    public TabLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TabLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    public void setOnItemClickListener(TabLayoutView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    
    /**
     * 设置TAB 文本与  底部icon
     */
    public void setItems(String[] labels, int[] iconResIds, int selectedIndex) {
        // labels.length decides how many tabs there are, and iconResIds needs at least that many
        // entries or build will fail on indexing.
        this.labels = labels;
        this.iconResIds = iconResIds;
        this.selectedIndex = selectedIndex;
    }
    
    /**
     * 统一底部TAB图标的大小
     */
    public void setItemSize(int width, int height) {
        // width and height are in dp and are converted to pixels with the current display density.
        itemWidth = dpToPx(context, (float) width);
        itemHeight = dpToPx(context, (float) height);
    }
    
    /**
     * 设置TAB文本大小
     * @param normalColor 正常状态颜色
     * @param selectedColor 选中状态颜色
     * @param textSize 所有字体统一大小
     */
    public void setTextStyle(int textSize, int normalColor, int selectedColor) {
        // TextView.setTextSize(float) reads this value as sp.
        this.textSize = textSize;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }
    
    /**
     * Call this once, after the setters. Each call appends a new set of tabs and replaces the view
     * lists, so earlier tabs stay on screen but are no longer recolored.
     */
    public void build() {
        titleViews = new ArrayList<>();
        iconViews = new ArrayList<>();
        badgeViews = new ArrayList<>();
        this.setOrientation(LinearLayout.HORIZONTAL);

        // Width 0 with weight 1 splits the bar's width equally among the tabs.
        LinearLayout.LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0F;
        params.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams itemParams = new LayoutParams(itemWidth, itemHeight);
        itemParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams itemViewParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemViewParams.gravity = Gravity.CENTER;

        // The item wraps its icon and label, so the badge's RIGHT_OF rule lands on the icon's corner.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);


        for (int i = 0; i < labels.length; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(itemParams);
            imageView.setImageResource(iconResIds[i]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            TextView titleText = new TextView(context);
            titleText.setText(labels[i]);
            titleText.setLines(1);
            titleText.setLayoutParams(itemViewParams);
            titleText.setTextSize((float) textSize);
            LinearLayout itemLayout = new LinearLayout(context);
            // Ids from 100 upward give the badge rules a target. They only need to be unique
            // within each tab's RelativeLayout, which holds just this item and its badge.
            itemLayout.setId(i + 100);
            itemLayout.setGravity(Gravity.CENTER);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setLayoutParams(itemViewParams);
            itemLayout.addView(imageView);
            itemLayout.addView(titleText);

            RelativeLayout relativeLayout = new RelativeLayout(context);

            // 右上角角标
            RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(
                    dpToPx(context, 18), dpToPx(context, 18));
            badgeParams.addRule(RelativeLayout.RIGHT_OF, itemLayout.getId());
            badgeParams.addRule(RelativeLayout.ABOVE, itemLayout.getId());
            // The negative margins pull the 18 dp badge back over the item's top right corner,
            // overlapping it by 8 dp horizontally and 15 dp vertically.
            badgeParams.setMargins(-dpToPx(context, 8), 0, 0, -dpToPx(context, 15));
            TextView badge = new TextView(context);
            badge.setText("0");
            badge.setTextSize(10);
            badge.setGravity(Gravity.CENTER);
            // The badge starts hidden with the text 0, and badgeViews keeps a reference to it by
            // tab index.
            badge.setVisibility(GONE);
            badge.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            badge.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.circle_dot_red_bg));

            // This copies the loop counter so that each lambda captures the index of its own tab.
            int index = i;
            relativeLayout.setOnClickListener((view) -> {
                onItemClick(index, view);
            });

            // Each item gets its own copy: RelativeLayout keeps a child's computed position in its
            // params, and the items differ in width.
            relativeLayout.addView(itemLayout, new RelativeLayout.LayoutParams(rp));
            relativeLayout.addView(badge, badgeParams);
            addView(relativeLayout, params);

            titleViews.add(titleText);
            iconViews.add(imageView);
            badgeViews.add(badge);
        }

        // This applies the initial highlight without calling the listener.
        setSelectStyle(selectedIndex);
    }
    
    private void onItemClick(int i, View view) {
        // The highlight is applied before the notification, so the listener sees the bar already
        // updated.
        setSelectStyle(i);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(i);
        }
    }
    
    /**
     * Recolors every tab, using selectedColor for index i and normalColor for the rest. An i
     * outside 0 to labels.length - 1 leaves every tab in the normal style.
     */
    public void setSelectStyle(int i) {
        for (int j = 0, length = labels.length; j < length; j++) {
            if (j == i) {
                titleViews.get(j).setTextColor(ContextCompat.getColor(context, this.selectedColor));
                iconViews.get(j).setSelected(true);
            } else {
                titleViews.get(j).setTextColor(ContextCompat.getColor(context, this.normalColor));
                iconViews.get(j).setSelected(false);
            }
        }
    }
    
    private int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 18 dp at density 2.75 gives
        // 49.5 + 0.5 = 50 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }
    
    public interface OnItemClickListener{
        void onItemClick(int index);
    }
    
    
}
