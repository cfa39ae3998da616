/*
 * Wires the hot tab's view, presenter and model together: the presenter is built from the view and
 * creates a HotModel through createModel, and HotView adds nothing to Completable.
 */
package com.zalmevik.news.UI.main.hot

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class HotContract {
    interface HotView : Completable<HotPresenter>

    class HotPresenter(view: HotView)
        : BasePresenter<HotView>(view) {
        override fun createModel(): HotModel {
            return HotModel()
        }

    }

    class HotModel : BaseModel()

}
