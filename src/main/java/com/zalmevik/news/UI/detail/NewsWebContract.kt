/*
 * Declares the web page's contract: a view that only needs the Completable liveness check, a
 * stateless model, and a presenter that just builds that model.
 */
package com.zalmevik.news.UI.detail

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class NewsWebContract {
    interface NewsWebPageView : Completable<NewsWebPresenter>

    class NewsWebEmptyModel : BaseModel()

    class NewsWebPresenter(view: NewsWebPageView) : BasePresenter<NewsWebPageView>(view) {

        override
        fun createModel(): NewsWebEmptyModel = createEmptyModel()

        protected fun createEmptyModel(): NewsWebEmptyModel = NewsWebEmptyModel()
    }
}
