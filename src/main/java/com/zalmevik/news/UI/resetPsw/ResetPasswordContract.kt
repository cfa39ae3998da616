/*
 * Defines the view and presenter for the password change. The presenter sends the old and new
 * password to NewsApi and hands the outcome back to the view. The view is checked for presence and
 * isComplete both before the request and again in each callback, so a result that arrives after
 * the screen closed is dropped.
 */
package com.zalmevik.news.UI.resetPsw

import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class ResetPasswordContract {
    interface ResetPasswordView : Completable<ResetPasswordPresenter> {
        fun showSuccess(s: String?)
        fun showError(s: String?)
    }

    class ResetPasswordModel : BaseModel()

    class ResetPasswordPresenter(view: ResetPasswordView) : BasePresenter<ResetPasswordView>(view) {
        override fun createModel() = newModel()

        protected fun newModel() = ResetPasswordModel()

        /**
         * password is sent as oldPsw and confirmPass as psw. If the view is gone or not complete,
         * no request is made at all.
         */
        fun resetPassword(password:String,confirmPass:String){
            getView()?.let {
                if (it.isComplete()) {
                    NewsApi.instance.changePassword(oldPsw = password, psw = confirmPass, callback = object : NewsApi.Callback<String> {
                        override fun onSuccess(response: String?) {
                            getView()?.let {
                                if (it.isComplete())
                                    getView()?.showSuccess(response)

                            }
                        }

                        override fun onError(throwable: KNNetThrowable) {
                            getView()?.let {
                                if (it.isComplete())
                                    getView()?.showError(throwable.message)
                            }
                        }

                    })

                }
            }
        }
    }
}
