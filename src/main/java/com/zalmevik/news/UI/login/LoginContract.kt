/*
 * Binds the login view to an empty model through a presenter that does nothing beyond creating
 * that model.
 */
package com.zalmevik.news.UI.login

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class LoginContract {
    class LoginModel : BaseModel() {

    }


    class LoginPresenter(view: LoginView):BasePresenter<LoginView>(view) {
         override fun createModel(): LoginModel = LoginModel()
    }


    interface LoginView : Completable<LoginPresenter>
}
