package com.zalmevik.news.UI.web

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

/**
 * 网页页面相关
 */


class WebContract{
    interface View2 : Completable<Presenter> {

    }
    class Model : BaseModel(){

     }
    /**
     * Each read of model builds a new Model, so no state is kept between reads.
     */
    class Presenter(view: View2) : BasePresenter(view) {
        override val model: Model?
            get() {
                return createModel12()
            }

        protected fun createModel12(): Model? {
            return Model()
        }



    }

}
