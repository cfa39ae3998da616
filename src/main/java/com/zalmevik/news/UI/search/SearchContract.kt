/*
 * Defines the search view and the presenter that sends a keyword to NewsApi and returns the result
 * list to the view, together with the key that produced it. Both callbacks deliver only while the
 * view exists and reports isComplete, so responses that arrive after the screen closed are
 * dropped.
 */
package com.zalmevik.news.UI.search

import android.text.TextUtils
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class SearchContract {
    interface SearchView : Completable<SearchPresenter> {
        fun showSearchResult(s: String?, response: List<HomeBean.PageData>?)
        fun showMessage(s: String?)
    }

    class SearchModel : BaseModel()

    class SearchPresenter(view: SearchView) : BasePresenter<SearchView>(view) {
        override fun createModel() = newModel()

        protected fun newModel() = SearchModel()

        private var page = 1
        private val pageSize = 10

        fun search(key: String?) {
            // TextUtils.isEmpty is true for null and for empty strings. So key!! below cannot
            // throw, and blank searches send no request.
            if (TextUtils.isEmpty(key)) return
            NewsApi.instance.fetchPageDataByKey(key!!, object : NewsApi.Callback<List<HomeBean.PageData>> {
                override fun onSuccess(response: List<HomeBean.PageData>?) {
                    getView()?.let {
                        if (it.isComplete()) {
                            // The key is passed back so the view can add it to history.
                            getView()?.showSearchResult(key, response)
                        }
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    getView()?.let {
                        if (it.isComplete()) {
                            getView()?.showMessage(throwable.message)
                        }
                    }
                }

            })
        }

    }
}
