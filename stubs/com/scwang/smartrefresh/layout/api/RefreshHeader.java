// Stand-in for SmartRefreshLayout's com.scwang.smartrefresh.layout.api.RefreshHeader: a view shown above the list while refreshing.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    /**
     * The library's RefreshHeader also declares the drag, animation and colour callbacks that the
     * layout drives; this stub keeps only getView.
     */
    View getView();
}
