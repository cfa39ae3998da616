/*
 * Groups the view interface, presenter and model for the web tab fragments; createModel builds a
 * new WebMvpModel.
 */
package com.zalmevik.news.UI.main.web

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class WebMvp {

    interface WebMvpView : Completable<WebMvpPresenter>


    class WebMvpPresenter(view: WebMvpView) :
        BasePresenter<WebMvpView>(view) {

        override fun createModel(): WebMvpModel = WebMvpModel()
    }

    class WebMvpModel : BaseModel()
}
