/*
 * Shows one paged list of page items for the type that newInstance stores as an argument, and
 * drives the HotList presenter from the refresh layout. A pull calls refresh and a load-more calls
 * loadNextPage. The presenter answers through showPages or showError with the page number it asked
 * for; page 1 replaces the list and later pages append. The presenter skips those calls once
 * isComplete reports that the fragment is no longer alive.
 */
package com.zalmevik.news.UI.main.hotlist

import android.os.Bundle
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.home.AdItemBinder
import com.zalmevik.news.UI.home.TextImageBinder
import com.zalmevik.news.UI.home.VideoItemBinder
import com.zalmevik.news.UI.main.hotlist.HotList.HotListPresenter
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.fragment_hot_sub.*
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

/**
 *    desc   : 主页 pages
 *
 */
class HotListFragment : BaseFragment<HotListPresenter>(),HotList.HotListView {

    private var adapter: MultiTypeAdapter? = null
    /**
     * The adapter is given this same instance, so each change to it must be followed by a notify
     * call on the adapter.
     */
    private val items :Items = Items()

    private var pageType: Int = 0  // 0.最热 1.最新

    override fun createPresenter(): HotListPresenter
            = HotListPresenter(this)

    override fun getLayoutId(): Int = R.layout.fragment_hot_sub

    override fun initData(bundle: Bundle?) {

        pageType = arguments?.getInt("type",0) ?:0 //最热
        // This must be set before the autoRefresh below, because the presenter picks hot or follow
        // requests from its own pageType, which starts at 0.
        getPresenter()?.pageType = pageType

        xrefreshview?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                getPresenter()?.refresh()
                xrefreshview?.setNoMoreData(false)

            }

            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                getPresenter()?.loadNextPage()
            }
        })

        adapter = MultiTypeAdapter()

        adapter?.register(HomeBean.PageData::class.java)
                ?.to(VideoItemBinder(),TextImageBinder(),AdItemBinder())
                ?.withClassLinker(PageTypeSelector)

        adapter?.items = (this.items)
        mRecyclerView?.adapter = (adapter)

        mRecyclerView?.showEmptyMessage(R.drawable.wuneirong,"暂无数据哦~")
        //自动刷新
        if (pageType == 0 || pageType == 1 && SessionStore.isLoggedIn()) {
            xrefreshview?.autoRefresh()
        }
        // Load-more stays off until a result first leaves items in the list.
        xrefreshview?.setEnableLoadMore(false)

    }

    override fun showPages(page:Int,pages: ArrayList<HomeBean.PageData>?) {
        // A value of 1 replaces the list, so an empty result empties it. Any other value appends.
        if (page == 1){ // 最新刷新
            xrefreshview?.finishRefresh(true)
            items.clear()  //下拉刷新数据
            pages?.let{ items.addAll(it) }
            adapter?.notifyDataSetChanged()
        }else {
            xrefreshview?.finishLoadMore(true)
            // An empty or null later page marks the end, so no more loads are offered until the
            // next refresh clears that mark.
            if (pages != null && pages.isNotEmpty()) {  //上拉加载更多
                val startPosition = this.items.size
                items.addAll(pages);
                adapter?.notifyItemRangeInserted(startPosition,pages.size)
            }else{
                xrefreshview?.setNoMoreData(true)
            }
        }

        // Load-more is turned on once, by the first result that leaves the list non-empty. A later
        // empty refresh leaves it on.
        if(xrefreshview?.isEnableLoadMore() == false && !items.isEmpty()){
            xrefreshview?.setEnableLoadMore(true)
        }
    }

    override fun showError(page:Int,message: String?) {
        if (page == 1){
            xrefreshview?.finishRefresh(true)
        }else{
            xrefreshview?.finishLoadMore(true)
        }
        // A failed later page leaves paging open, so the user can load more again.
        xrefreshview?.setNoMoreData(page == 1)
        message?.let{
            ToastHelper.showToast(it)
        }
    }

    companion object Factory {
        fun newInstance(type: Int): HotListFragment {
            return  HotListFragment()
                    .apply {
                        val bundle = Bundle()
                        bundle.putInt("type",type)
                        arguments = bundle
                    }
        }
    }

    override fun useEventBus() = true

    /** 1001: the user changed, so the 关注 page loads again while signed in, as its first load does. */
    override fun onEvent(event: BusEvent?) {
        super.onEvent(event)
        if (event?.code == 1001 && pageType == 1 && SessionStore.isLoggedIn()) {
            xrefreshview?.autoRefresh()
        }
    }

    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }

}
