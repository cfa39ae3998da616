/*
 * Declares the activity's presenter, model and view: the presenter builds a plain RegisterModel,
 * and the view needs only the Completable contract.
 */
package com.zalmevik.news.UI.registerKN

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class RegisterContract {

    class RegisterPresenter(view: RegisterView): BasePresenter<RegisterView>(view) {

        override fun createModel() = RegisterModel()
    }

    class RegisterModel: BaseModel()

    interface RegisterView: Completable<RegisterPresenter>
}
