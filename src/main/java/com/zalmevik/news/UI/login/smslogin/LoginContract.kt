/*
 * Handles the SMS login flow: a view interface the screen implements, an empty model, and a
 * presenter that checks input and calls NewsApi. Each presenter method validates first, reports a
 * failed check to the view through executors.mainExecutor, and only then starts a request. Most
 * network results reach the view only when its isComplete() returns true. A send-code response
 * carries a serial number that the view must keep and hand back to login, which refuses to run
 * without it.
 */
package com.zalmevik.news.UI.login.smslogin

import android.text.TextUtils
import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class LoginContract {
    /**
     * isComplete(), inherited from Completable, is what the presenter tests before delivering most
     * network results to these callbacks.
     */
    interface LoginView : Completable<LoginPresenter>{
        fun onSmsCodeSent(bean: SmsCodeBean?)
        fun onSendCodeError(msg: String?)
        fun onLoginSuccess(bean: UserInfoBean?)
        fun onLoginError(msg: String?)
        fun openAgreement(type: Int, url: String?)

        fun onConfigError(msg: String?)
    }

    class LoginModel: BaseModel(){

    }

    class LoginPresenter(view: LoginView) : BasePresenter<LoginView>(view) {
        override fun createModel(): LoginModel {
            return LoginModel()
        }

        /**
         *
         * @param type 0:用户协议， 1：隐私条款
         */
        fun loadAgreement(type: Int) {
            // The whole config is fetched on every call; type only chooses which URL is read from
            // it afterwards.
            NewsApi.instance.fetchConfig(object: NewsApi.Callback<ConfigBean> {
                override fun onSuccess(bean: ConfigBean?) {
                    // Saved before the view check, so the config is kept even if the screen has
                    // gone, and later taps in LoginFragment read it from SessionStore without a
                    // request.
                    SessionStore.saveConfig(bean)
                    getView()?.takeIf { it.isComplete() }?.apply {
                        // 0:打开用户协议， 1；隐私条款
                        val url = when(type){
                            // Any type other than 0 falls to the privacy URL, so 1 and 5 both open
                            // url_privacy.
                            0->bean?.url_user
                            else-> bean?.url_privacy
                        }
                        getView()?.openAgreement(type, url)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    getView()?.takeIf { it.isComplete() }?.apply {
                        val agree = when(type){
                            0->"用户协议"
                            else-> "隐私条款"
                        }
                        // The message names the document that failed, chosen by the same type rule
                        // as the URL.
                        getView()?.onConfigError("请重新打开$agree")
                    }
                }
            })
        }
        fun sendSmsCode(phone: String?){
            if(!checkPhone(phone)){
                return
            }
            NewsApi.instance
                    .sendSmsCode(phone!!, 2, object : NewsApi.Callback<SmsCodeBean> {
                        override fun onSuccess(bean: SmsCodeBean?) {
                            getView()?.onSmsCodeSent(bean)
                        }
                        override fun onError(throwable: KNNetThrowable) {
                            getView()?.takeIf { it.isComplete() }?.apply {
                                onSendCodeError(throwable.message)
                            }
                        }
                    })
        }
        fun login(phone: String, code: String, serialNo: String){
            // Checks run in this order and stop at the first failure, so one message is shown: a
            // 3-digit code is reported even if the phone is also empty. A bad phone here is
            // reported through onSendCodeError, not onLoginError, because checkPhone is shared
            // with sendSmsCode.
            if(!checkCode(code)||!checkPhone(phone)||!checkSmsSent(serialNo)){
                return
            }
            NewsApi.instance.loginWithSmsCode(phone, code, serialNo, object : NewsApi.Callback<UserInfoBean>{
                override fun onSuccess(bean: UserInfoBean?) {
                    getView()?.takeIf { it.isComplete() }?.apply {
                        onLoginSuccess(bean)
                    }
                }
                override fun onError(throwable: KNNetThrowable) {
                    getView()?.takeIf { it.isComplete() }?.apply {
                        onLoginError(throwable.message)
                    }
                }
            })
        }

        /**
         * Rejects null or empty input first, then anything that is not exactly 11 digits:
         * "13800138000" passes, while a 10-digit string or one with a space or "+" fails.
         */
        private fun checkPhone(phone: String?): Boolean {
            if (TextUtils.isEmpty(phone)) {
                // The message is handed to executors.mainExecutor instead of calling the view
                // directly, while the method returns false at once.
                executors.mainExecutor.execute(object: Runnable{
                    override fun run() {
                        getView()?.onSendCodeError("请填写手机号码")
                    }
                })
                return false
            }
            // The !! cannot throw because the empty check above has already returned for null.
            if (!(phone?.matches(Regex("^\\d{11}$"))!!)) {
                executors.mainExecutor.execute(object: Runnable{
                    override fun run() {
                        getView()?.onSendCodeError("请填写正确的手机号码")
                    }
                })
                return false
            }
            return true
        }

        /**
         * Only a minimum length is enforced: "123" fails, "1234" and "12345678" pass, and letters
         * are not rejected.
         */
        private fun checkCode(code: String?): Boolean {
            if (TextUtils.isEmpty(code)) {
                executors.mainExecutor.execute(object: Runnable{
                    override fun run() {
                        getView()?.onLoginError("请填写验证码")
                    }
                })
                return false
            }
            if ((code?.length ?: 0) < 4) {
                executors.mainExecutor.execute(object: Runnable{
                    override fun run() {
                        getView()?.onLoginError("请填写正确的验证码")
                    }
                })
                return false
            }
            return true
        }
        /**
         * An empty serial number means no send-code response has been received yet.
         */
        private fun checkSmsSent(serialNo: String?): Boolean {
            if (TextUtils.isEmpty(serialNo)) {
                executors.mainExecutor.execute(object: Runnable{
                    override fun run() {
                        getView()?.onLoginError("请发送验证码")
                    }
                })
                return false
            }
            return true
        }
    }
}
