/*
 * Presenter and view contract for a paged list of KNBean items, where each presenter method calls
 * NewsApi and its callback hands the result or error message to the view. Paging state lives only
 * in the presenter: refresh resets page to 1, loadMore raises it, and loadPage tags every result
 * with the page it requested, so the view can tell a first page from an appended one. A fetched
 * config is also saved to SessionStore before it is shown.
 */
package com.zalmevik.news.UI.main.kn

import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.KNBean
import com.zalmevik.news.UI.bean.KNListBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class HotNumberContract {

    /**
     * Methods that take a page get the page that was requested, and page 1 means the view should
     * replace its list rather than append to it.
     */
    interface HotNumberView : Completable<HotNumberPresenter> {
        fun showList(page: Int, datas: List<KNBean>?)
        fun showListError(page: Int, error: String?)
        fun updateFollow(result: String?, position: Int, item: KNBean)
        fun showFollowError(error: String?)
        fun showConfig(config: ConfigBean?)
        fun showConfigError(error: String?)
        fun showStatus(status: String?)
        fun showLoadError(error: String?)
    }


    class HotNumberModel : BaseModel() {}


    class HotNumberPresenter(view: HotNumberView) : BasePresenter<HotNumberView>(view) {

        /**
         * Page of the latest list request, starting at 1; it is changed by refresh, loadMore and a
         * failed later-page load.
         */
        private var page: Int = 1
        /**
         * Fixed size sent with every list request.
         */
        private var pageSize: Int = 10

        fun getPage(): Int {
            return page
        }

        override fun createModel(): HotNumberModel {
            return HotNumberModel()
        }

        /**
         * 加载地热号配置信息
         */
        fun loadConfig() {
            NewsApi.instance.fetchConfig(object : NewsApi.Callback<ConfigBean> {
                override fun onSuccess(data: ConfigBean?) {
                    // Saved before the liveness check, so the config is still stored when the view
                    // is gone and can be read later from SessionStore.
                    SessionStore.saveConfig(data)
                    // The view is touched only while isComplete reports it alive.
                    if (view?.isComplete() == true) {
                        view?.showConfig(data)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    if (view?.isComplete() == true) {
                        // A fixed message is shown and the throwable's own message is dropped.
                        view?.showConfigError("请重新打开发布新闻")
                    }
                }
            })
        }

        /**
         * 查询地热号权限
         */
        fun loadRegisterStatus() {
            NewsApi.instance.fetchSessionStatus(object : NewsApi.Callback<String> {
                override fun onSuccess(data: String?) {
                    view?.showStatus(data)
                }

                override fun onError(throwable: KNNetThrowable) {
                    view?.showLoadError(throwable.message)
                }
            })
        }

        /**
         * 订阅 地热号
         */
        fun loadFollow(knhId: String, position: Int, item: KNBean) {
            NewsApi.instance.followKnh(knhId, object : NewsApi.Callback<String> {
                override fun onSuccess(data: String?) {
                    // Position and item are passed back unchanged, so the view can check that the
                    // row still holds the same item.
                    view?.updateFollow(data, position, item)
                }

                override fun onError(throwable: KNNetThrowable) {
                    view?.showFollowError(throwable.message)
                }
            })
        }


        /**
         * 刷新列表
         */
        fun refresh() {
            page = 1
            loadPage()
        }

        /**
         * 加载更多
         */
        fun loadMore() {
            // Raised before the request; for example, after pages 1 and 2 have loaded this asks
            // for 3, and if that fails onError sets page back to 2.
            page++
            loadPage()
        }


        /**
         * 加载数据
         */
        private fun loadPage() {
            // Captured before the async call, so both callbacks use this value rather than the
            // shared page field.
            val requested = getPage()
            NewsApi.instance.fetchKNList(requested, pageSize, object : NewsApi.Callback<KNListBean> {
                override fun onSuccess(data: KNListBean?) {
                    // The page asked for is reported, even if a refresh has moved page since.
                    view?.showList(requested, data?.page_data)
                }

                override fun onError(throwable: KNNetThrowable) {
                    view?.showListError(requested, throwable.message)
                    // A failed later page is taken back, so the next load-more asks for it again.
                    if (requested > 1) page = requested - 1
                }
            })
        }
    }
}
