/*
 * Validates the email registration inputs and calls NewsApi for the first registration step,
 * reporting every outcome through the EmailView callbacks. sendCode and register each run a local
 * check first and only call the API when it passes. A failed check posts one message to the view
 * on executors.mainExecutor and returns. API results reach the view through viewOf, and are
 * dropped when the presenter's view is null.
 */
package com.zalmevik.news.UI.registerKN.form

import android.text.TextUtils
import com.zalmevik.news.UI.bean.DefaultInfoBean
import com.zalmevik.news.UI.bean.request.EmailCodeBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class EmailContract {

    class EmailPresenter(view: EmailView): BasePresenter<EmailView>(view) {
        companion object {
            /**
             * Returns the presenter's view; the result is null when the view is null.
             */
            fun viewOf(presenter: EmailPresenter) : EmailView? {
                return presenter.view
            }
        }

        override fun createModel() = EmailModel()

        /**
         * A null or empty email stops at checkEmail with a toast. Otherwise the reply's info goes
         * to startCountdown on success, and the error message goes to showToast on failure.
         */
        fun sendCode(email: String?) {
            if (checkEmail(email)) {
                NewsApi.instance.sendEmailCode(email ?: "", EmailCodeBean.TYPE_REGISTER,
                    object : NewsApi.Callback<DefaultInfoBean> {
                        override fun onSuccess(bean: DefaultInfoBean?) {
                            viewOf(this@EmailPresenter)?.startCountdown(bean?.info)
                        }

                        override fun onError(throwable: KNNetThrowable) {
                            viewOf(this@EmailPresenter)?.showToast(throwable.message)
                        }
                    })
            }
        }

        /**
         * On success the checked email and the reply's info go to onVerifySuccess; failures go to
         * showError.
         */
        fun register(
            email: String?,
            emailCode: String?,
            password: String?,
            passwordAgain: String?
        ) {
            if (checkRegisterInput(email, emailCode, password, passwordAgain)) {

                // The non-null assertions rely on checkRegisterInput having rejected every null or
                // empty value.
                NewsApi.instance
                    .registerByEmail(email!!, emailCode!!, password!!, object :
                        NewsApi.Callback<DefaultInfoBean> {
                        override fun onSuccess(bean: DefaultInfoBean?) {
                            viewOf(this@EmailPresenter)?.onVerifySuccess(email, bean?.info)
                        }

                        override fun onError(throwable: KNNetThrowable) {
                            viewOf(this@EmailPresenter)?.showError(throwable.message)
                        }
                    })
            }
        }

        private fun checkEmail(email: String?): Boolean {

            if (TextUtils.isEmpty(email)) {
                executors.mainExecutor.execute({
                    viewOf(this)?.showToast("请先输入邮箱")
                })
                return false
            }

            return true
        }

        /**
         * Checks run in a fixed order and only the first failure is reported, so a 7-character
         * password with an empty repeat gets the length message, not the repeat message. Passing
         * means all four values are non-empty, the password has at least 8 characters and both
         * passwords match exactly.
         */
        private fun checkRegisterInput(
            email: String?,
            emailCode: String?,
            password: String?,
            passwordAgain: String?
        ): Boolean {
            if (TextUtils.isEmpty(email)) {

                executors.mainExecutor.execute({
                    viewOf(this)?.showError("请先输入邮箱")
                })
                return false
            } else if (TextUtils.isEmpty(emailCode)) {

                executors.mainExecutor.execute({
                    viewOf(this)?.showError("请先输入邮箱验证码")
                })
                return false

            } else if (TextUtils.isEmpty(password)) {

                executors.mainExecutor.execute({
                    viewOf(this)?.showError("请先输入密码")
                })
                return false
            } else if ((password?.length ?: 0) < 8) {

                executors.mainExecutor.execute({
                    viewOf(this)?.showError("密码不得低于8位")
                })
                return false
            } else if (TextUtils.isEmpty(passwordAgain)) {

                executors.mainExecutor.execute({
                    viewOf(this)?.showError("请再次输入密码")
                })
                return false
            } else if (password != passwordAgain) {

                executors.mainExecutor.execute({
                    viewOf(this)?.showError("两次密码输入不一致")
                })
                return false
            }

            return true
        }
    }

    class EmailModel: BaseModel()

    /**
     * sendCode reports through startCountdown and showToast, and register reports through
     * onVerifySuccess and showError.
     */
    interface EmailView: Completable<EmailPresenter> {
        fun showError(message: String?)

        fun onVerifySuccess(email: String, info: String?)

        fun startCountdown(info: String?)

        fun showToast(message: String?)
    }
}
