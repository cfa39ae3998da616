/*
 * Holds the view contract, the presenter and an empty model for phone-number registration. The
 * presenter runs its input checks on the caller's thread and returns a boolean right away, while
 * any check message is posted to the view through executors.mainExecutor. Once the checks pass, it
 * calls NewsApi, and each callback finds the view through viewOf and does nothing when no view is
 * attached. Some callbacks also require isComplete before updating the view. loadAgreement saves
 * the fetched config in SessionStore before handing the chosen url to the view.
 */
package com.zalmevik.news.UI.login.register

import android.text.TextUtils
import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.bean.request.RegisterBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class RegisterContract {

    /**
     * Through Completable, isComplete is what several presenter callbacks check before they update
     * the view.
     */
    interface RegisterView : Completable<RegisterPresenter> {

        /**验证码请求成功*/
        fun showSmsCode(bean: SmsCodeBean?)

        /**信息验证不完整提示*/
        fun showMessage(message: String?)

        /**注册成功回调*/
        fun showRegisterSuccess(bean: UserInfoBean?)

        /**注册失败提示*/
        fun showFailure(message: String?)

        /**
         * type 0 is the user agreement and any other value is the privacy terms, matching how
         * loadAgreement picks the url.
         */
        fun openAgreement(type: Int, url: String?)

        fun showHint(message: String?)
    }

    class RegisterPresenter(view: RegisterView) : BasePresenter<RegisterView>(view) {

        /**
         * Delegates to newModel, so the model is always a RegisterModel.
         */
        override fun createModel(): BaseModel
                = newModel()

        protected fun newModel(): RegisterModel
                = RegisterModel()

        /**发送验证码*/
        fun requestSmsCode(phone: String?) {
            // checkPhone rejects null or empty input, so phone is non-null below and the !! cannot
            // throw.
            if (checkPhone(phone)) {
                NewsApi.instance.sendSmsCode(phone!!, 1, object : NewsApi.Callback<SmsCodeBean> {
                    override fun onSuccess(bean: SmsCodeBean?) {
                        viewOf(this@RegisterPresenter)?.showSmsCode(bean)
                    }

                    override fun onError(throwable: KNNetThrowable) {
                        viewOf(this@RegisterPresenter)?.run {
                            if (isComplete()) {
                                showMessage(throwable.message)
                            }
                        }
                    }
                })
            }
        }

        fun register(phone: String?, code: String?, password: String?, serialNo: String?, bean: RegisterBean) {
            // && stops at the first failing check, so only one message is posted; for example,
            // code "12" with an empty phone reports only the code error, because the code is
            // checked first.
            if (checkCode(code)
                    && checkPhone(phone)
                    && checkPassword(password)
                    && checkSerialNo(serialNo)) {
                // Writes into the bean the caller passed in, so the fragment's stored RegisterBean
                // keeps these values after the call.
                bean.apply {
                    this.code = code
                    this.mobile = phone
                    this.password = password
                    this.seria_no = serialNo
                }
                NewsApi.instance.register(bean, object : NewsApi.Callback<UserInfoBean> {
                    override fun onSuccess(bean: UserInfoBean?) {
                        viewOf(this@RegisterPresenter)?.run {
                            if (isComplete()) {
                                showRegisterSuccess(bean)
                            }
                        }
                    }

                    override fun onError(throwable: KNNetThrowable) {
                        viewOf(this@RegisterPresenter)?.showFailure(throwable.message)
                    }
                })
            }
        }

        fun loadAgreement(type: Int) {
            NewsApi.instance.fetchConfig(object : NewsApi.Callback<ConfigBean> {
                override fun onSuccess(bean: ConfigBean?) {
                    // Caching the config here lets later agreement taps in the fragment open the
                    // page straight from SessionStore without another request.
                    SessionStore.saveConfig(bean)
                    viewOf(this@RegisterPresenter)?.run {
                        if (isComplete()) {
                            // A null bean yields a null url, which the view receives as is.
                            openAgreement(type, if (type == 0) bean?.url_user else bean?.url_privacy)
                        }
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    viewOf(this@RegisterPresenter)?.run {
                        if (isComplete()) {
                            showHint("请重新打开" + (if (type == 0) "用户协议" else "隐私条款"))
                        }
                    }
                }
            })
        }

        private fun checkPhone(phone: String?): Boolean {
            if (TextUtils.isEmpty(phone)) {
                // The message is queued on the main executor while false is returned at once, so
                // the toast can appear after register or requestSmsCode has already returned.
                executors.mainExecutor.execute { viewOf(this@RegisterPresenter)?.showMessage("请填写手机号码") }
                return false
            }
            // Exactly eleven digits and nothing else: "12345678901" passes, while a ten-digit
            // value or one containing a space or "+" fails.
            if (!phone!!.matches(Regex("^\\d{11}$"))) {
                executors.mainExecutor.execute { viewOf(this@RegisterPresenter)?.showMessage("请填写正确的手机号码") }
                return false
            }
            return true
        }

        private fun checkCode(code: String?): Boolean {
            if (TextUtils.isEmpty(code)) {
                executors.mainExecutor.execute { viewOf(this@RegisterPresenter)?.showFailure("请填写验证码") }
                return false
            }
            // Elvis binds tighter than <, so this reads (length ?: 0) < 4; "123" is rejected and
            // "1234" passes, and there is no upper bound.
            if (code?.length ?: 0 < 4) {
                executors.mainExecutor.execute { viewOf(this@RegisterPresenter)?.showFailure("请填写正确的验证码") }
                return false
            }

            return true
        }

        /**
         * Only emptiness is checked; any non-empty password is accepted.
         */
        private fun checkPassword(password: String?): Boolean {
            if (TextUtils.isEmpty(password)) {
                executors.mainExecutor.execute { viewOf(this@RegisterPresenter)?.showFailure("请填写密码") }
                return false
            }
            return true
        }

        /**
         * The serial number comes from a successful sms code response, so it is empty until a code
         * has been requested.
         */
        private fun checkSerialNo(serialNo: String?): Boolean {
            if (TextUtils.isEmpty(serialNo)) {
                executors.mainExecutor.execute { viewOf(this@RegisterPresenter)?.showFailure("请发送验证码") }
                return false
            }
            return true
        }

        companion object {

            /**
             * Returns the base presenter's view; this is null when no view is attached, so callers
             * use safe calls.
             */
            fun viewOf(presenter: RegisterPresenter): RegisterView? {
                return presenter.view
            }
        }
    }

    /**
     * Has no members of its own; every request goes through NewsApi from the presenter.
     */
    class RegisterModel : BaseModel()
}
