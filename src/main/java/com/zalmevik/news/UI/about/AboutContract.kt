/*
 * Groups the about screen's view interface, an empty model and a presenter that builds that model
 * for the view passed to it.
 */
package com.zalmevik.news.UI.about

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class AboutContract {

    interface AboutView : Completable<AboutPresenter>
    class AboutModel : BaseModel() {

    }

    class AboutPresenter(view: AboutView) : BasePresenter<AboutView>(view) {
        override fun createModel() = AboutModel()
    }
}
