package com.zalmevik.news.UI.main.hotlist

import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

/**
 *    desc   : 最新文章 & 热门文章
 */
class HotList {

    /**
     *    desc   : M
     */
    class PageModel : BaseModel() {


    }

    /**
     *    desc   : V
     */
    interface HotListView : Completable<HotListPresenter> {

        fun showPages(page :Int,pages: ArrayList<HomeBean.PageData>?)

        fun showError(page :Int,message: String?)
    }


    /**
     *    desc   : P
     */
    class HotListPresenter(view: HotListView) : BasePresenter<HotListView>(view) {


        override fun createModel() = PageModel()

        /**
         * Only 0 and 1 start a request. For any other value, refresh and loadNextPage change page
         * but fetch nothing.
         */
        var pageType:Int = 0 //0.最热，1.最新
        var page:Int = 1
        private val pageSize = 10

        fun refresh(){
            // A refresh always restarts at page 1, whatever was loaded before.
            page = 1
            when(pageType){
                0 -> fetchHotPage()
                1 -> fetchFollowPage()
            }

        }

        fun loadNextPage(){
            // Incremented before the request, so the fetch sends the next page number.
            page++
            when(pageType){
                0 -> fetchHotPage()
                1 ->fetchFollowPage()
            }
        }

        //热门
        private fun fetchHotPage() {
            // The callbacks report the page this request asked for, even if a refresh started
            // meanwhile has moved page.
            val requested = page
            NewsApi.instance.fetchHotNews(requested,pageSize,object:NewsApi.Callback<HomeBean>{

                override fun onSuccess(bean: HomeBean?) {
                    // Results that arrive after the view is no longer complete are dropped.
                    if (view?.isComplete() == true) {
                        view?.showPages(requested,bean?.page_data)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    if (view?.isComplete() == true) {
                        view?.showError(requested,throwable.message)
                    }
                    // A failed later page is taken back, so the next load-more asks for it again.
                    if (requested > 1) page = requested - 1
                }

            })
        }

        //关注
        private fun fetchFollowPage() {
            val requested = page
            NewsApi.instance.fetchFollowNews(requested,pageSize,object:NewsApi.Callback<HomeBean>{

                override fun onSuccess(bean: HomeBean?) {
                    if (view?.isComplete() == true) {
                        view?.showPages(requested,bean?.page_data)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    if (view?.isComplete() == true) {
                        view?.showError(requested,throwable.message)
                    }
                    // A failed later page is taken back, so the next load-more asks for it again.
                    if (requested > 1) page = requested - 1
                }

            })
        }
    }
}
