/*
 * Builds the home feed screen as one multi-type list. The presenter's start data fills the first
 * rows, and later banner, menu and recommendation results replace those rows in place. Paged feed
 * items follow the header rows. Pull-to-refresh and load-more events go straight to the presenter,
 * which reports back through the show methods. Banner, menu and recommendation updates replace a
 * row only when index 0, 1 or 2 already holds a HomeBean of type 0, 2 or 3, so the start data has
 * to put those placeholders there. Two class linkers pick each row's binder from its type field.
 */
package com.zalmevik.news.UI.main.cache

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.LinearLayout
import android.widget.TextView

import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.bean.HomeBannerBean
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.home.AdItemBinder
import com.zalmevik.news.UI.home.BannerItemBinder
import com.zalmevik.news.UI.home.HomeNewsTitleBinder
import com.zalmevik.news.UI.home.HomeTabMenuBinder
import com.zalmevik.news.UI.home.HomeVideoRecommendBinder
import com.zalmevik.news.UI.home.TextImageBinder
import com.zalmevik.news.UI.home.VideoItemBinder
import com.zalmevik.news.UI.search.SearchActivity
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.weight.EmptyRecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.zalmevik.news.util2.AppInfo
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class HomeFragment : BaseFragment<HomeContract.HomePresenter>(), HomeContract.HomeView, OnRefreshLoadMoreListener {

    /**
     * The one backing list shared by the adapter and every show method; header updates find their
     * rows by fixed position, so nothing may be inserted before them.
     */
    private val items = Items()
    private var adapter: MultiTypeAdapter? = null

    override fun createPresenter(): HomeContract.HomePresenter? {
        return newPresenter()
    }

    override fun getLayoutId(): Int {
        // Besides returning the layout id, this sets the status bar mode.
        updateStatusBarMode(false)
        return R.layout.fragment_home
    }

    protected fun newPresenter(): HomeContract.HomePresenter {
        return HomeContract.HomePresenter(this)
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the application instance when the fragment has no activity, so the colour
        // lookup still gets a context.
        setStatusBarColor(ContextCompat.getColor(activity ?: MineApplication.instance, R.color.colorPrimary_home))
    }

    override fun initData(bundle: Bundle?) {
        // Top padding equal to the status bar height keeps the toolbar content clear of the status
        // bar.
        view?.findViewById<LinearLayout>(R.id.toolbar_layout)?.setPadding(0, AppInfo.getStatusBarHeight(context), 0, 0)

        view?.findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.setOnRefreshLoadMoreListener(this)

        adapter = MultiTypeAdapter()

        adapter?.apply {

            // One class mapped to three binders; HomeCoverTypeMapper chooses among them for each
            // item.
            register(HomeBean.PageData::class.java)
                    ?.to(
                            //视频
                            VideoItemBinder(),
                            TextImageBinder(),
                            //广告
                            AdItemBinder()
                    )
                    ?.withClassLinker(HomeCoverTypeMapper)

            register(HomeBean::class.java)
                    ?.to(
                            //Banner
                            BannerItemBinder(),
                            //视频推荐
                            HomeVideoRecommendBinder(),
                            //频道
                            HomeTabMenuBinder()
                    )
                    ?.withClassLinker(HomeTypeMapper)


            register(HomeBean.HomeNewsTitleData::class.java, HomeNewsTitleBinder())
        }


        // Start rows are added before the adapter is attached and before autoRefresh, so the
        // placeholders exist when the first results try to replace them.
        getPresenter()?.run {
            val startData = this.getStartData()
            items.apply {
                addAll(startData)
            }
        }

        adapter?.items = items

        //获取resipary
        val recyclerView = view?.findViewById<EmptyRecyclerView>(R.id.mRecyclerView)

        recyclerView?.adapter = adapter

        // Starting a refresh ends in onRefresh, which asks the presenter for data.
        view?.findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.autoRefresh()

        view?.findViewById<TextView>(R.id.search_text)?.setOnClickListener {
            startActivity(Intent(activity, SearchActivity::class.java))
        }
    }

    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }

    /**
     * Type 0 gives the banner, 2 the tab menu and 3 the video recommendation; any other value, 1
     * included, falls back to the banner binder.
     */
    private object HomeTypeMapper : ClassLinker<HomeBean> {
        override fun index(index: Int, bean: HomeBean): Class<out ItemViewBinder<HomeBean, *>> {
            return when {
                bean.type == 0 -> BannerItemBinder::class.java
                (bean.type == 2) -> HomeTabMenuBinder::class.java
                (bean.type == 3) -> HomeVideoRecommendBinder::class.java
                else -> BannerItemBinder::class.java
            }
        }
    }

    /**
     * Type 1 gives text-image, 2 video and 3 ad; unknown types are shown as text-image.
     */
    private object HomeCoverTypeMapper : ClassLinker<HomeBean.PageData> {
        override fun index(index: Int, bean: HomeBean.PageData): Class<out ItemViewBinder<HomeBean.PageData, *>> {
            return when {
                (bean.type == 1) -> TextImageBinder::class.java
                (bean.type == 2) -> VideoItemBinder::class.java
                (bean.type == 3) -> AdItemBinder::class.java
                else -> TextImageBinder::class.java
            }
        }

    }

    override fun showChannels(list: ArrayList<ChannelEntity>?) {
        // A null or empty result leaves row 2 and the cache untouched.
        if (list.isNullOrEmpty()) return
        val videoRow = HomeBean(3, 0, 0, 0, 0, null, null, list)


        // The list is cached before the position check, so it is saved even when row 2 is not a
        // recommendation placeholder.
        HomeCache.getInstance(activity).saveVideoRecommend(list)

        // Replaces row 2 only if it is a type 3 HomeBean; otherwise the new row is dropped and the
        // list is left unchanged.
        if (items.size > 2 && items[2] is HomeBean && (items[2] as HomeBean).type == 3) {
            items.set(2, videoRow)
            adapter?.notifyItemChanged(2, videoRow)
        }

    }

    override fun showChannelsError(message: String?) {

    }

    override fun showSubChannels(list: ArrayList<ChannelEntity>?) {
        if (list.isNullOrEmpty()) return

        val cache = HomeCache.getInstance(activity)

        // Saved before the position check, exactly as in showChannels.
        cache.saveMenu(list)

        val menuRow = HomeBean(2, 0, 0, 0, 0, null, null, list)

        // Only a type 2 HomeBean at index 1 is replaced, and only that position is notified.
        if (items.size > 1 && items[1] is HomeBean && (items[1] as HomeBean).type == 2) {
            items.set(1, menuRow)
            adapter?.notifyItemChanged(1, menuRow)
        }

    }

    /**
     * Example: with 4 start rows and 10 feed rows, page 1 with 8 items gives 4 + 8 = 12 rows, then
     * page 2 with 8 items gives 20. An empty page changes nothing, including on page 1.
     */
    override fun showPageData(page: Int, list: ArrayList<HomeBean.PageData>?) {
        // Page 1 replaces the rows after the four start rows; later pages go at the end. The whole
        // list is rebound.
        if (!list.isNullOrEmpty()) {
            // 加入新列表数据
            if (page == 1 && items.size > 4) items.subList(4, items.size).clear()
            items.addAll(list)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun showSubChannelsError(message: String?) {

    }

    /**
     * The page number is ignored; a null message shows no toast.
     */
    override fun showError(page: Int, error: String?) {
        error?.let {
            ToastHelper.showToast(it, context)
        }
    }

    override fun showBanners(datas: ArrayList<HomeBannerBean>?) {
        if (datas.isNullOrEmpty()) {
            return
        }
        val banner = HomeBean(0, 0, 0, 0, 0, null, datas, null)
        // Unlike the channel results, banners are not cached here; only an existing type 0 row at
        // index 0 is replaced.
        if (items.isNotEmpty() && items.first() is HomeBean && (items.first() as HomeBean).type == 0) {
            items[0] = banner
            adapter?.notifyItemChanged(0, banner)
        }
    }

    override fun showBannersError(message: String?) {

    }


    /**
     * Hands over the refresh layout so the presenter has it when loading the next page.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getPresenter()?.loadMore(refreshLayout)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        getPresenter()?.refreshData(refreshLayout)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
