/*
 * Loads one channel's news list, a page at a time, for a view. loadFirstPage resets to page 1.
 * When offline it answers from the cached first page. When online it fetches that page and stores
 * a response whose current_page is 1. loadNextPage fetches the following page from the network
 * only. Network results are posted to the main executor and reach the view only while isComplete()
 * is true. setChannel must come first, because a missing channel or empty menu_id makes either
 * load report an error at once.
 */
package com.zalmevik.news.UI.detail

import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.main.cache.HomeCache
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable
import com.quadario.common.utils.ConnectionChecker

class NewsListContract {
    /**
     * Every network result is checked against isComplete() before it reaches the view, and
     * dataList may be null when the response or its page_data is null.
     */
    interface NewsListView : Completable<NewsListPresenter> {
        fun onDataLoaded(currentPage: Int, dataList: ArrayList<HomeBean.PageData>?)

        /**
         * message is the fixed no-news text for a missing channel or an empty cache; otherwise it
         * is the network error's message, which may itself be null.
         */
        fun onError(newsListPage: Int, message: String?)
    }

    /**
     * Holds no state, because the presenter calls NewsApi and HomeCache directly.
     */
    class NewsListEmptyModel : BaseModel()

    class NewsListPresenter(view: NewsListView) : BasePresenter<NewsListView>(view) {

        /**
         * Null until setChannel is called, and both loads check its menu_id before doing anything.
         */
        private var channel: ChannelEntity? = null
        /**
         * The first page's callbacks read this field when they run, so they report the page number
         * current at that moment; a later page's callbacks report the page they asked for.
         */
        var page: Int = 1
            private set
        private val pageSize: Int = 10

        fun setChannel(channel: ChannelEntity) {
            this.channel = channel
        }

        override
        fun createModel(): NewsListEmptyModel = createEmptyModel()

        protected fun createEmptyModel(): NewsListEmptyModel = NewsListEmptyModel()


        fun loadFirstPage() {
            // isNullOrEmpty is also true when channel itself is null, and page has not been reset
            // yet, so the view gets the current page number here.
            if (channel?.menu_id.isNullOrEmpty()) {
                view?.onError(page, "暂无新闻")
                return
            }

            // Reset before either branch, so the cached answer is reported as page 1.
            page = 1
            // Offline, only a first page can be served, namely the one saved under this menu_id by
            // an earlier online first-page load.
            if (! ConnectionChecker.isConnected(MineApplication.instance)) { // cache
                val homeBean = HomeCache.getInstance(MineApplication.instance)
                        .getMenuList(channel?.menu_id)
                if (homeBean != null) {
                    view?.onDataLoaded(page, homeBean.page_data)
                } else {
                    view?.onError(page, "暂无新闻")
                }
            } else {
                NewsApi.instance.fetchNewsList(channel?.menu_id ?: "", page, pageSize, object : NewsApi.Callback<HomeBean> {
                    override fun onSuccess(homeBean: HomeBean?) {
                        // Only a response that says it is page 1 is cached, and it is saved before
                        // the result is posted to the main executor.
                        if (homeBean != null && homeBean.current_page == 1) { // 缓存首页
                            HomeCache.getInstance(MineApplication.instance).saveMenuList(channel?.menu_id, homeBean)
                        }
                        // Posted so the view is touched only from the main executor, and dropped
                        // if the view is gone or not complete by then.
                        executors.mainExecutor.execute(object : Runnable {
                            override fun run() {
                                if (view != null && view !!.isComplete()) {
                                    view?.onDataLoaded(page, homeBean?.page_data)
                                }
                            }
                        })
                    }

                    override fun onError(error: KNNetThrowable) {
                        executors.mainExecutor.execute(object : Runnable {
                            override
                            fun run() {
                                if (view != null && view !!.isComplete()) {
                                    view?.onError(page, error.message)
                                }
                            }
                        })
                    }
                })
            }
        }


        fun loadNextPage() {
            if (channel?.menu_id.isNullOrEmpty()) {
                view?.onError(page, "暂无新闻")
                return
            }

            // Incremented before the request and taken back if it fails, so the next load-more asks
            // for the failed page again. The callbacks report the page asked for, even if a refresh
            // has moved page since. Later pages have no offline fallback.
            page++
            val requested = page

            // Unlike the first page, nothing is cached, and a null response still reaches the view
            // as null data.
            NewsApi.instance.fetchNewsList(channel?.menu_id ?: "", requested, pageSize, object : NewsApi.Callback<HomeBean> {
                override fun onSuccess(homeBean: HomeBean?) {
                    executors.mainExecutor.execute(object : Runnable {
                        override fun run() {
                            if (view != null && view !!.isComplete()) {
                                view?.onDataLoaded(requested, homeBean?.page_data)
                            }
                        }
                    })
                }

                override fun onError(error: KNNetThrowable) {
                    executors.mainExecutor.execute(object : Runnable {
                        override
                        fun run() {
                            if (view != null && view !!.isComplete()) {
                                view?.onError(requested, error.message)
                            }
                            // Runs after the view is told and even when the view is gone, so the
                            // counter is always restored; a failed page 3 sets page back to 2.
                            if (requested > 1) page = requested - 1
                        }
                    })
                }
            })
        }


    }
}
