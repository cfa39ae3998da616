/*
 * Loads the home screen: a paged news feed, two channel lists and a banner list. Each one comes
 * from NewsApi or, with no connection, from HomeCache under one key. refreshData resets page to 1
 * and starts all four loads; loadMore fetches the next page and rolls page back on failure. Feed
 * and banner results reach the view through executors.mainExecutor, and most view calls are
 * guarded by homeView being present and isComplete. Only the first feed page and the banners are
 * written to the cache here.
 */
package com.zalmevik.news.UI.main.cache

import android.content.Context
import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.bean.HomeBannerBean
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable
import com.quadario.common.utils.ConnectionChecker

class HomeContract {

    class HomeModel : BaseModel()

    class HomePresenter(view: HomeView) : BasePresenter<HomeView>(view) {

        override fun createModel(): HomeModel {
            return HomeModel()
        }

        /**
         * The last feed page asked for: 1 after a refresh, raised by loadMore and lowered again
         * when that load fails; it is read-only outside the presenter.
         */
        var page = 1
            private set
        private val pageSize = 10
        /**
         * Passed to every HomeCache call and load method here, so all sections are cached under
         * the same entry name.
         */
        private val cacheKey = "home_new_tag"

        /**
         * Re-reads view on each access, so callbacks see the view as it is when they run; it can
         * be null.
         */
        private val homeView: HomeView?
            get() = view

        /**
         * Builds a new list on each call, so callers may change it freely.
         */
        fun getStartData(): List<Any> {
            val startData = arrayListOf<Any>()
            startData.add(HomeBean(0))
            startData.add(HomeBean(2))
            startData.add(HomeBean(3))
            startData.add(HomeBean.HomeNewsTitleData("", null, ""))
            return startData
        }

        fun refreshData(refreshLayout: RefreshLayout?) {
            // Reset before the loads so that both the offline result and the online callback
            // report page 1.
            page = 1
            loadSubChannels(cacheKey)
            loadBanners(cacheKey)
            loadChannels(cacheKey)
            // Offline, the refresh spinner stops at once and the first page saved by an earlier
            // online refresh is shown, or an error when nothing is cached.
            if (!ConnectionChecker.isConnected(MineApplication.instance)) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh()
                }
                val bean = HomeCache.getInstance(MineApplication.instance).getMenuList(cacheKey)
                if (bean != null) {
                    homeView?.showPageData(page, bean.page_data)
                } else {
                    homeView?.showError(page, "暂无新闻")
                }
                return
            }
            NewsApi.instance.fetchHomeFeed(page, pageSize, object : NewsApi.Callback<HomeBean> {

                override fun onSuccess(bean: HomeBean?) {
                    // Only a first page is cached, so the offline branch above shows page 1 data;
                    // a null bean is not saved.
                    if (bean != null && bean.current_page == 1) {
                        HomeCache.getInstance(MineApplication.instance).saveMenuList(cacheKey, bean)
                    }
                    // View calls run on the main thread; finishRefresh runs even when the view is
                    // gone, so the spinner is stopped then too.
                    executors.mainExecutor.execute {
                        if (homeView != null && homeView!!.isComplete) {
                            homeView?.showPageData(page, bean?.page_data)
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh()
                        }
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    executors.mainExecutor.execute {
                        if (homeView != null && homeView!!.isComplete) {
                            homeView?.showError(page, throwable.message)
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh()
                        }
                    }
                }
            })
        }

        private fun loadSubChannels(key: String) {
            // With no ready view, neither the cache nor the network is used for this list.
            if (homeView != null && homeView!!.isComplete) {
                if (!ConnectionChecker.isConnected(MineApplication.instance)) {
                    // Offline, the list HomeCache holds for key is shown at once and no request is
                    // made.
                    homeView?.showSubChannels(HomeCache.getInstance(MineApplication.instance).getMenu(key))
                    return
                }
                NewsApi.instance.fetchChannels(object : NewsApi.Callback<ArrayList<ChannelEntity>> {
                    override fun onSuccess(bean: ArrayList<ChannelEntity>?) {
                        homeView?.showSubChannels(bean)
                    }

                    override fun onError(throwable: KNNetThrowable) {
                        if (homeView != null && homeView!!.isComplete) {
                            homeView?.showSubChannelsError(throwable.message)
                        }
                    }
                })
            }
        }

        private fun loadChannels(key: String) {
            if (homeView != null && homeView!!.isComplete) {
                if (!ConnectionChecker.isConnected(MineApplication.instance)) {
                    // Offline, the cached channel groups come from getVideoRecommend for the same
                    // key.
                    homeView?.showChannels(HomeCache.getInstance(MineApplication.instance).getVideoRecommend(key))
                    return
                }
                NewsApi.instance.fetchChannelGroups(object :
                    NewsApi.Callback<ArrayList<ChannelEntity>> {
                    override fun onSuccess(bean: ArrayList<ChannelEntity>?) {
                        homeView?.showChannels(bean)
                    }

                    override fun onError(throwable: KNNetThrowable) {
                        if (homeView != null && homeView!!.isComplete) {
                            homeView?.showChannelsError(throwable.message)
                        }
                    }
                })
            }
        }

        private fun loadBanners(key: String) {
            // Unlike the channel loads, this runs whether or not the view is ready; offline it
            // shows the cached banners at once.
            if (!ConnectionChecker.isConnected(MineApplication.instance)) {
                homeView?.showBanners(HomeCache.getInstance(MineApplication.instance).getBanners(key))
                return
            }
            NewsApi.instance.fetchHomeBanners(object :
                NewsApi.Callback<ArrayList<HomeBannerBean>> {
                override fun onSuccess(bean: ArrayList<HomeBannerBean>?) {
                    // Saved before the view check, so the cache is updated even when the screen
                    // has gone; the offline branch above reads it back.
                    HomeCache.getInstance(MineApplication.instance).saveBanners(key, bean)
                    executors.mainExecutor.execute {
                        if (homeView != null && homeView!!.isComplete) {
                            homeView?.showBanners(bean)
                        }
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    executors.mainExecutor.execute {
                        if (homeView != null && homeView!!.isComplete) {
                            homeView?.showBannersError(throwable.message)
                        }
                    }
                }
            })
        }

        fun loadMore(refreshLayout: RefreshLayout?) {
            // Rolled back on error, so the next loadMore asks for the failed page again. The
            // callbacks report the page asked for, even if a refresh has moved page since.
            page++
            val requested = page
            NewsApi.instance.fetchHomeFeed(requested, pageSize, object : NewsApi.Callback<HomeBean> {

                override fun onSuccess(bean: HomeBean?) {
                    executors.mainExecutor.execute {
                        if (homeView != null && homeView!!.isComplete) {
                            homeView?.showPageData(requested, bean?.page_data)
                            // Null or empty page_data is taken as the end of the feed and stops
                            // further load-more; any items leave it open.
                            if (bean != null && bean.page_data != null && !bean.page_data!!.isEmpty()) {
                                // 加载成功
                                refreshLayout?.finishLoadMore()
                            } else {
                                // 没有数据, 加载完成
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    executors.mainExecutor.execute {
                        if (homeView != null && homeView!!.isComplete) {
                            // An error ends the load without marking the end of the data, so
                            // the user can load more again.
                            refreshLayout?.finishLoadMore(false)
                            homeView?.showError(requested, throwable.message)
                        }
                        // Runs even when the view is gone. For example, a failed request for page
                        // 3 leaves page at 2.
                        if (requested > 1) page = requested - 1
                    }
                }
            })
        }
    }

    /**
     * Methods come in data and error pairs, one pair per section; the presenter calls them from
     * its load callbacks.
     */
    interface HomeView : Completable<HomePresenter> {
        // 首页数据
        fun showPageData(page: Int, data: ArrayList<HomeBean.PageData>?)
        fun showError(page: Int, message: String?)

        // 频道
        fun showChannels(data: ArrayList<ChannelEntity>?)
        fun showChannelsError(message: String?)

        // 分组
        fun showSubChannels(data: ArrayList<ChannelEntity>?)
        fun showSubChannelsError(message: String?)

        // 轮播图
        fun showBanners(data: ArrayList<HomeBannerBean>?)
        fun showBannersError(message: String?)
    }

}
