// Stand-in for SmartRefreshLayout's classic footer: a text footer.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.scwang.smartrefresh.layout.api.RefreshFooter;

public class ClassicsFooter extends TextView implements RefreshFooter {
    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        // This text never changes, unlike the library's ClassicsFooter, which switches its text
        // with the loading state, for example to a no-more-data text.
        setText("正在加载...");
    }

    @Override
    public View getView() {
        return this;
    }
}
