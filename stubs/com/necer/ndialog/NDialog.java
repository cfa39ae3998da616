// Stand-in for NDialog: builds a choice dialog of the given items. create(type) makes a Dialog listing the
// items; a tap calls the listener with the item and its position and dismisses the dialog.
package com.necer.ndialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NDialog {

    /** The choice listener. */
    public interface OnChoiceListener {
        void onClick(String item, int position);
    }

    private final Context context;
    private String[] items = new String[0];
    private int itemGravity = Gravity.CENTER;
    private int itemColor = Color.BLACK;
    private int itemHeightDp = 50;
    private int itemTextSizeSp = 15;
    private OnChoiceListener listener;

    public NDialog(Context context) {
        this.context = context;
    }

    public NDialog setItems(String[] items) {
        this.items = items;
        return this;
    }

    public NDialog setItemGravity(int gravity) {
        this.itemGravity = gravity;
        return this;
    }

    public NDialog setItemColor(int color) {
        this.itemColor = color;
        return this;
    }

    public NDialog setItemHeight(int heightDp) {
        this.itemHeightDp = heightDp;
        return this;
    }

    public NDialog setItemSize(int textSizeSp) {
        this.itemTextSizeSp = textSizeSp;
        return this;
    }

    public NDialog setOnChoiceListener(OnChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The type argument is ignored: this stub always builds the list of choice items, whereas
     * NDialog's own create uses the type to pick which kind of dialog to build.
     */
    public Dialog create(int type) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        float density = context.getResources().getDisplayMetrics().density;
        int height = (int) (itemHeightDp * density);
        int pad = (int) (16 * density);
        for (int i = 0; i < items.length; i++) {
            final String item = items[i];
            final int position = i;
            TextView view = new TextView(context);
            view.setText(item);
            view.setTextColor(itemColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSizeSp);
            view.setGravity(itemGravity | Gravity.CENTER_VERTICAL);
            view.setPadding(pad, 0, pad, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onClick(item, position);
                }
            });
            list.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        dialog.setContentView(list);
        return dialog;
    }
}
