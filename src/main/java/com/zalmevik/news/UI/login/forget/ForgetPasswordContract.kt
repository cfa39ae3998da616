/*
 * Holds the password-reset MVP pieces: a view contract, a model with no members of its own, and a
 * presenter that checks input before it calls NewsApi. The fragment forwards taps to the
 * presenter. The presenter either rejects bad input by posting a message through
 * executors.mainExecutor, or starts a request whose callback reports back to the view. Each
 * callback fetches the view afresh, and most of them check isComplete first, so a result that
 * arrives after the page is gone is dropped.
 */
package com.zalmevik.news.UI.login.forget

import android.text.TextUtils
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

/**
 * 忘记密码业务协议类，专门用于处理重置密码的 MVP 逻辑。
 * 包含验证码发送与密码重置两类网络请求。
 */
class ForgetPasswordContract {

    /** 忘记密码页面的视图抽象 */
    interface ForgetPasswordView : Completable<ForgetPasswordPresenter> {
        /** 验证码发送成功 */
        fun onSmsCodeReceived(bean: SmsCodeBean?)

        /** 验证码发送失败 */
        fun onSmsCodeFailed(msg: String?)

        /** 重置密码成功 */
        fun onPasswordResetSuccess()

        /** 显示 Toast 消息 */
        fun showMessage(msg: String?)

        /** 重置密码失败 */
        fun onResetFailed(msg: String?)
    }

    class ForgetPasswordModel : BaseModel()

    /**
     * Reports every outcome through ForgetPasswordView callbacks; its public methods return
     * nothing.
     */
    class ForgetPasswordPresenter(view: ForgetPasswordView) : BasePresenter<ForgetPasswordView>(view) {

        /**
         * Looked up on each use rather than captured, so a callback that finishes late sees
         * whatever getView returns at that moment.
         */
        private fun viewOf(): ForgetPasswordView? {
            return getView()
        }
        override fun createModel(): ForgetPasswordModel = ForgetPasswordModel()

        /**
         * 校验新密码与「手机号_验证码」后，以 sms 方式请求重置密码。
         */
        fun resetPassword(newPassword: String?, confirmPassword: String?, phoneAndCode: String?) {
            val view = viewOf()
            // Order matters: an inactive view stops everything, then passwords are checked before
            // the code, so only the first failing rule's message is shown.
            if (view?.isComplete() != true) return
            if (!checkPasswords(newPassword, confirmPassword)) return
            if (!checkCode(phoneAndCode)) return
            // The !! casts rely on checkPasswords and checkCode having rejected null or empty
            // values; phoneAndCode is sent as one value, e.g. "13800138000_123456".
            NewsApi.instance.changePassword(
                "sms",
                newPassword!!,
                phoneAndCode!!,
                object : NewsApi.Callback<String> {
                    override fun onSuccess(result: String?) {

                        val view = viewOf()
                        if (view?.isComplete() == true) viewOf()?.onPasswordResetSuccess()
                    }

                    override fun onError(throwable: KNNetThrowable) {

                        val view = viewOf()
                        if (view?.isComplete() == true) viewOf()?.onResetFailed(throwable.message)
                    }
                },
            )
        }

        /**
         * 校验手机号后请求发送验证码，类型为 3。
         */
        fun sendSmsCode(phone: String?) {
            if (!checkPhone(phone)) return
            // The type value 3 is passed to the server unchanged; the !! relies on checkPhone
            // having rejected null.
            NewsApi.instance.sendSmsCode(
                phone!!,
                3,
                object : NewsApi.Callback<SmsCodeBean> {
                    override fun onSuccess(result: SmsCodeBean?) {
                        viewOf()?.onSmsCodeReceived(result)
                    }

                    override fun onError(throwable: KNNetThrowable) {

                        val view = viewOf()
                        if (view?.isComplete() == true) viewOf()?.onSmsCodeFailed(throwable.message)
                    }
                },
            )
        }

        /**
         * Returns false at the first failure, in this order: empty new password, empty
         * confirmation, then mismatch; e.g. "abc" against "abd" fails only the last check.
         */
        private fun checkPasswords(newPassword: String?, confirmPassword: String?): Boolean {
            if (TextUtils.isEmpty(newPassword)) {
                executors.mainExecutor.execute(object : Runnable { override fun run() { viewOf()?.showMessage("请填写新密码") } })
                return false
            }
            if (TextUtils.isEmpty(confirmPassword)) {
                executors.mainExecutor.execute(object : Runnable { override fun run() { viewOf()?.showMessage("请再次填写新密码") } })
                return false
            }
            if (newPassword != confirmPassword) {
                executors.mainExecutor.execute(object : Runnable { override fun run() { viewOf()?.showMessage("两次密码不一致") } })
                return false
            }
            return true
        }

        /**
         * Reports through onResetFailed, which on the fragment also sends a user at step 1 back to
         * the code step.
         */
        private fun checkCode(code: String?): Boolean {
            if (TextUtils.isEmpty(code)) {
                executors.mainExecutor.execute(object : Runnable { override fun run() { viewOf()?.onResetFailed("请填写验证码") } })
                return false
            }
            return true
        }

        private fun checkPhone(phone: String?): Boolean {
            if (TextUtils.isEmpty(phone)) {
                executors.mainExecutor.execute(object : Runnable { override fun run() { viewOf()?.onSmsCodeFailed("请填写手机号码") } })
                return false
            }
            // Accepts exactly eleven digits: "13800138000" passes, while a ten-digit number or one
            // with a leading + fails.
            if (!phone!!.matches(Regex("^\\d{11}$"))) {
                executors.mainExecutor.execute(object : Runnable { override fun run() { viewOf()?.onSmsCodeFailed("请填写正确的手机号码") } })
                return false
            }
            return true
        }
    }
}
