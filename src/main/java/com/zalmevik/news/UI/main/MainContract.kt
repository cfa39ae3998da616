/*
 * Binds the main screen's presenter to a plain BaseModel and a view interface that adds nothing
 * beyond Completable.
 */
package com.zalmevik.news.UI.main

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class MainContract {

    class MainModel: BaseModel()

    class MainPresenter(view: MainView) : BasePresenter<MainView>(view) {

        override fun createModel(): MainModel {
            return MainModel()
        }

    }

    interface MainView : Completable<MainPresenter> {

    }
}
