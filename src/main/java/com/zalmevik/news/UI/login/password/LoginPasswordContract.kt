/*
 * Defines the password-login contract: a view interface the screen implements and a presenter that
 * calls NewsApi and reports back to that view. Each presenter method starts one NewsApi request.
 * In its callback it first asks the view isComplete() and drops the result if the answer is no, so
 * a closed screen is never touched. loadAgreement also stores the fetched config in SessionStore
 * before that check, so later taps can read the cached config instead. login checks its input
 * locally first and sends no request when a check fails.
 */
package com.zalmevik.news.UI.login.password

import android.text.TextUtils
import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.bean.request.RegisterBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class LoginPasswordContract {
    /**
     * Adds nothing to BaseModel; it exists only so createModel has something to return.
     */
    class LoginModel : BaseModel()

    /**
     * Every result that comes back from a NewsApi callback is gated on isComplete(); the local
     * validation toasts are not.
     */
    interface LoginView : Completable<LoginPresenter> {

        fun onLoginSuccess(userInfo: UserInfoBean?)

        fun onThirdPartyLoginSuccess(type: Int, extra: RegisterBean.Extra, userInfo: UserInfoBean?)

        fun showLoginError(message: String?)

        fun showToast(message: String?)

        fun showThirdPartyError(message: String?)

        fun showAgreement(type: Int, url: String?)

        fun showAgreementError(message: String?)

    }

    class LoginPresenter(view: LoginView) : BasePresenter<LoginView>(view) {
        override fun createModel(): BaseModel {
            return newModel()
        }

        protected fun newModel(): LoginModel {
            return LoginModel()
        }

        /// 加载用户协议
        fun loadAgreement(type:Int) {
            NewsApi.instance.fetchConfig(object : NewsApi.Callback<ConfigBean>{
                override fun onSuccess(v: ConfigBean?) {
                    // Cached before the view check, so a fetched config is kept even if the screen
                    // has already closed; the fragment reads it back through
                    // SessionStore.getConfig.
                    SessionStore.saveConfig(v)
                    view?.let { view ->
                        if (!view.isComplete()) {
                            return
                        }
                        // A type of 0 selects the user agreement URL; any other value selects the
                        // privacy URL.
                        val url = if (type == 0) v?.url_user else v?.url_privacy
                        view.showAgreement(type, url)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    view?.let { view ->
                        if (!view.isComplete()) {
                            return
                        }
                        // The error names the document that failed, so it matches the URL choice
                        // above: type 0 gives 用户协议 (user agreement), any other type 隐私条款 (privacy
                        // terms).
                        val name = if (type == 0) "用户协议" else "隐私条款"
                        view.showAgreementError("请重新打开$name")
                    }
                }
            })
        }


        fun login(phone: String?, password: String?) {
            // The password is checked first and || short-circuits. With both fields empty, only
            // the password message appears; the phone is checked only once a password is present.
            if (!isValidPassword(password) || !isValidPhone(phone)) {
                return
            }

            // The !! assertions hold here because both validators return false for null or empty
            // input.
            NewsApi.instance.loginWithPassword(phone!!, password!!,
                    object : NewsApi.Callback<UserInfoBean> {

                        override fun onSuccess(result: UserInfoBean?) {
                            view?.run {
                                if (!isComplete()) {
                                    return
                                }
                                onLoginSuccess(result)
                            }
                        }

                        override fun onError(throwable: KNNetThrowable) {
                            view?.run {
                                if (!isComplete()) {
                                    return
                                }
                                showLoginError(throwable.message)
                            }

                        }
                    })

        }

        /**
         * Sends type and extra unchanged and hands the same pair back in onThirdPartyLoginSuccess,
         * so the view can reuse them.
         */
        fun thirdPartyLogin(type: Int, extra: RegisterBean.Extra) {
            NewsApi.instance.loginWithThirdParty(type,extra,object : NewsApi.Callback<UserInfoBean> {

                override fun onSuccess(result: UserInfoBean?) {
                    view?.run {
                        if (!isComplete()) {
                            return
                        }
                        onThirdPartyLoginSuccess(type, extra, result)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    view?.run {
                        if (!isComplete()) {
                            return
                        }
                        showThirdPartyError(throwable.message)
                    }

                }
            })
        }


        /**
         * Rejects null or empty input, then anything that is not exactly eleven digits. For
         * example "13800138000" passes, while "1380013800" (ten digits) or "+8613800138000" fail.
         * Each failure shows its own toast through executors.mainExecutor rather than calling the
         * view directly.
         */
        private fun isValidPhone(phone: String?): Boolean {
            when {
                TextUtils.isEmpty(phone) -> {
                    executors.mainExecutor.execute {
                        view?.showToast("请填写手机号码")
                    }
                    return false
                }
                // phone is known to be non-empty here, so the safe call yields a non-null Boolean
                // and !! cannot throw.
                !(phone?.matches("^\\d{11}\$".toRegex()))!! -> {
                    executors.mainExecutor.execute {
                        view?.showToast("请填写正确的手机号码")
                    }
                    return false
                }
                else -> return true
            }
        }

        /**
         * Rejects only null or empty text; no length or character rule applies. Unlike the phone
         * checks, the message goes to showLoginError.
         */
        private fun isValidPassword(password: String?): Boolean {
            if (TextUtils.isEmpty(password)) {
                executors.mainExecutor.execute {
                    view?.showLoginError("请填写密码")
                }
                return false
            }
            return true
        }
    }

}
