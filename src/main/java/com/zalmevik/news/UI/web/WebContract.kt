package com.zalmevik.news.UI.web

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

/**
 * 网页页面相关
 */


class WebContract{
    interface View : Completable<Presenter> {

    }
    class Model : BaseModel(){

     }
    /**
     * Each createModel call builds a new Model, so no state is kept between calls.
     */
    class Presenter(view: View) : BasePresenter<View>(view) {
        override fun createModel(): Model? {
                return newModel()
            }

        protected fun newModel(): Model? {
            return Model()
        }



    }

}
