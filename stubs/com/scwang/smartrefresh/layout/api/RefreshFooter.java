// Stand-in for SmartRefreshLayout's com.scwang.smartrefresh.layout.api.RefreshFooter: a view shown below the list while loading more.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshFooter {
    /**
     * The library's RefreshFooter also declares the drag, animation and colour callbacks that the
     * layout drives; this stub keeps only getView.
     */
    View getView();
}
