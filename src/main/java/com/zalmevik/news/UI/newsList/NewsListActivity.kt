/*
 * Shows a paged news list for the channel passed in the launching intent, backed by a
 * MultiTypeAdapter over one shared Items list. initData reads the channel, hands it to the
 * presenter, registers binders and starts an automatic refresh. Pull-to-refresh asks the presenter
 * for the first page and load-more asks for the next. The presenter answers through onDataLoaded
 * or onError, which replace or extend items and close the refresh or load-more state. Page 1 means
 * a full reload and any other page number means an append.
 */
package com.zalmevik.news.UI.newsList

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.detail.NewsListContract.NewsListPresenter
import com.zalmevik.news.UI.detail.NewsListContract.NewsListView
import com.zalmevik.news.UI.home.AdItemBinder
import com.zalmevik.news.UI.home.MultiBannerBinder
import com.zalmevik.news.UI.home.TextImageBinder
import com.zalmevik.news.UI.home.VideoItemBinder
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.showToast
import com.scwang.smartrefresh.layout.api.RefreshLayout
import kotlinx.android.synthetic.main.activity_news_list.*
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class NewsListActivity : BaseActivity<NewsListPresenter>(),NewsListView {
    private val items = Items()
    private var adapter: MultiTypeAdapter? = null

    override fun createPresenter(): NewsListPresenter {
        return NewsListPresenter(this)
    }

    override fun getLayoutId(): Int {
        // Hardware acceleration is switched on for the window as a side step while the layout id
        // is supplied.
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        return R.layout.activity_news_list
    }

    override fun initData(bundle: Bundle?) {
        showBack(listener = View.OnClickListener {
            onBackPressed()
        })
        val channelEntity : ChannelEntity
        try {
            // A missing extra, or one of another type, makes this cast throw; the catch then shows
            // an error toast and finishes the activity, and the return skips all adapter and
            // listener setup.
            channelEntity = intent.getSerializableExtra("ChannelEntity") as ChannelEntity
            setCenterTitle(channelEntity.menu_name)
            getPresenter()?.setChannel(channelEntity)
        }catch (e: Exception) {
            "数据异常无法解析".showToast(this)
            finish()
            return
        }

        adapter = MultiTypeAdapter()
        adapter?.setItems(items)
        adapter?.register(HomeBean.PageData::class.java)
                ?.to(VideoItemBinder(), TextImageBinder(),AdItemBinder())
                ?.withClassLinker(PageTypeResolver)
        adapter?.register(HomeBean::class.java, MultiBannerBinder())
        mRecyclerView?.adapter = adapter

        xrefreshview?.setOnRefreshLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                getPresenter()?.loadNextPage()
            }

            override fun onRefresh(refreshLayout: RefreshLayout?) {
                getPresenter()?.loadFirstPage()
                // A refresh clears the no-more-data flag, so load-more works again after the last
                // page was reached.
                xrefreshview?.setNoMoreData(false)
            }

        })
        mRecyclerView?.showEmptyMessage(R.drawable.wuneirong, "暂无数据哦~")
        // Starts the first load without a user gesture; the refresh listener above then calls
        // loadFirstPage.
        xrefreshview?.autoRefresh()
    }


    override fun onDataLoaded(page: Int, list: ArrayList<HomeBean.PageData>?) {
        loading_layout?.visibility = View.GONE
        if (page == 1) {
            xrefreshview?.finishRefresh(true)
            list?.apply {
                if (isNotEmpty()) {
                    // A HomeBean at position 0 is kept and put back ahead of the new rows; an
                    // empty or null first page leaves items untouched.
                    val home  = if(items.isNotEmpty() && items[0] is HomeBean) items[0] else null
                    items.clear()
                    if(home != null)
                        items.add(home)
                    items.addAll(this)
                    adapter?.notifyDataSetChanged()
                }
            }

        } else {
            xrefreshview?.finishLoadMore(true)
            list?.apply {
                if (isNotEmpty()) {
                    val oldSize = items.size
                    items.addAll(this)
                    // Only the appended range is notified: 20 existing rows plus a page of 10
                    // inserts positions 20 to 29.
                    adapter?.notifyItemRangeInserted(oldSize, size)
                } else {
                    xrefreshview?.setNoMoreData(true)
                }
            } ?: xrefreshview?.setNoMoreData(true)
        }
    }

    // Picks the item binder from the page data's type
    private object PageTypeResolver : ClassLinker<HomeBean.PageData> {
        /**
         * Maps type 1 to TextImageBinder, 2 to VideoItemBinder and 3 to AdItemBinder; any other
         * value, such as 5, falls back to TextImageBinder.
         */
        override fun index(position: Int, pageData: HomeBean.PageData): Class<out ItemViewBinder<HomeBean.PageData, *>> {
            return when (pageData.type) {
                1 -> TextImageBinder::class.java
                2 -> VideoItemBinder::class.java
                3 -> AdItemBinder::class.java
                else -> TextImageBinder::class.java
            }
        }
    }


    override fun onError(page: Int, s: String?) {
        loading_layout?.visibility = View.GONE
        // Only the indicator for the failed request is closed, and rows already shown stay in
        // place.
        if (page == 1) {
            xrefreshview?.finishRefresh(true)
        } else {
            xrefreshview?.finishLoadMore(true)
        }
        // A failed later page leaves paging open, so the user can load more again.
        xrefreshview?.setNoMoreData(page == 1)
        s?.apply {
            this.showToast()
        }
    }


    override fun onPause() {
        super.onPause()
    }

    override fun isComplete(): Boolean {
        return LifecycleChecker.isActivityAlive(this)
    }

}
