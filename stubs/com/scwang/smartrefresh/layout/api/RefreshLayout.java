// Stand-in for SmartRefreshLayout's com.scwang.smartrefresh.layout.api.RefreshLayout: the calls the app makes on a refresh layout.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public interface RefreshLayout {
    RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener);
    boolean autoRefresh();
    RefreshLayout setEnableRefresh(boolean enabled);
    RefreshLayout setEnableLoadMore(boolean enabled);
    boolean isEnableLoadMore();
    RefreshLayout setNoMoreData(boolean noMoreData);
    RefreshLayout finishRefresh();
    RefreshLayout finishRefresh(boolean success);
    RefreshLayout finishLoadMore();
    RefreshLayout finishLoadMore(boolean success);
    RefreshLayout finishLoadMoreWithNoMoreData();
}
