/*
 * Shows the registration form and acts as the RegisterView that the presenter reports to. A
 * successful sms code request stores the returned serial number in serialNo, which the register
 * tap later sends back, and starts a 60-second countdown that locks the send button. The
 * RegisterBean is either delivered earlier by bus event 1004 or created on the first register tap,
 * and the presenter fills it in place. Agreement links open WebActivity directly when SessionStore
 * already holds a config, and otherwise ask the presenter to fetch one. A successful registration
 * stores the user and token, posts event 1001 and leaves the screen.
 */
package com.zalmevik.news.UI.login.register

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.bean.request.RegisterBean
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CountdownTimer
import com.zalmevik.news.util2.SessionStore
import kotlinx.android.synthetic.main.fragment_register.*

class RegisterFragment : BaseFragment<RegisterContract.RegisterPresenter>(), RegisterContract.RegisterView {

    // Replaced on every new sms code and cancelled in onDestroyView.
    private var countDownTimer: CountdownTimer? = null
    // Stays null until a code is sent, and the presenter's checkSerialNo rejects a register tap
    // made while it is null.
    private var serialNo: String? = null

    // May be filled by event 1004 before the user taps register.
    private var registerBean : RegisterBean? = null

    companion object {
        fun presenterOf(fragment: RegisterFragment): RegisterContract.RegisterPresenter?
                = fragment.getPresenter()

        fun setRegisterBean(fragment: RegisterFragment, bean: RegisterBean?) {
            fragment.registerBean = bean
        }

        fun getRegisterBean(fragment: RegisterFragment): RegisterBean?
                = fragment.registerBean

        fun getSerialNo(fragment: RegisterFragment): String?
                = fragment.serialNo
    }

    override fun createPresenter(): RegisterContract.RegisterPresenter
            = newPresenter()

    protected fun newPresenter(): RegisterContract.RegisterPresenter
            = RegisterContract.RegisterPresenter(this)

    override fun getLayoutId()
            = R.layout.fragment_register

    override fun initData(bundle: Bundle?) {
        send_msg_code?.setOnClickListener {
            presenterOf(this)?.run {
                requestSmsCode(edt_phone?.text?.toString())
            }
        }

        //注册按钮
        btn_login?.setOnClickListener {
            // Registration only proceeds when the agreement checkbox is ticked; otherwise only a
            // toast is shown.
            if (ch_check.isChecked) {
                // A bean is created only when none exists, so one delivered by event 1004 is kept;
                // the !! below holds because the field has just been set if it was missing.
                if (getRegisterBean(this@RegisterFragment) == null) {
                    setRegisterBean(this@RegisterFragment, RegisterBean())
                }
                presenterOf(this@RegisterFragment)?.run {
                    register(edt_phone?.text?.toString(),
                            edt_msg_code?.text?.toString(),
                            edt_msg_psw?.text?.toString(),
                            getSerialNo(this@RegisterFragment),
                            getRegisterBean(this@RegisterFragment)!!)
                }
            } else {
                ToastHelper.showToast("请阅读并同意《用户协议》与《隐私条款》")
            }
        }

        send_msg_psw?.setOnClickListener {
            // Each tap flips the selected state: selected shows the password as plain text,
            // unselected masks it.
            it.isSelected = !it.isSelected
            edt_msg_psw?.run {
                transformationMethod = if (it.isSelected)
                    HideReturnsTransformationMethod.getInstance()
                else
                    PasswordTransformationMethod.getInstance()
            }
        }

        //注册协议
        user_agreement?.setOnClickListener {
            // With no cached config, the presenter fetches and caches it (type 0) and then calls
            // openAgreement.
            val config = SessionStore.getConfig()
            if (config == null) {
                presenterOf(this)?.loadAgreement(0)
            } else {
                startActivity(Intent(activity, WebActivity::class.java)
                        .putExtra("title", "用户协议").putExtra("url", config.url_user))
            }
        }
        // The same flow for the privacy terms, using type 1.
        user_policy?.setOnClickListener {
            val config = SessionStore.getConfig()
            if (config == null) {
                presenterOf(this)?.loadAgreement(1)
            } else
                startActivity(Intent(activity, WebActivity::class.java)
                        .putExtra("title", "隐私条款").putExtra("url", config.url_privacy))
        }
    }

    // When this is false, the presenter callbacks that check it skip their view updates.
    override fun isComplete()
            = LifecycleChecker.isFragmentAlive(this)

    override fun useEventBus(): Boolean
            = true

    override fun onEvent(e: BusEvent?) {
        super.onEvent(e)
        // Only code 1004 is handled, and only when its payload is a RegisterBean, which replaces
        // any stored bean.
        when (e?.code) {
            1004 -> {
                if (e?.payload != null && e?.payload is RegisterBean)
                    registerBean = e?.payload as RegisterBean?
            }
        }
    }

    override fun showSmsCode(bean: SmsCodeBean?) {
        // A null response leaves serialNo null, so a later register tap stops at checkSerialNo.
        serialNo = bean?.seria_no
        send_msg_code.run {
            isSelected = true
            isClickable = false
        }

        // Cancelling the previous timer keeps two countdowns from writing the button text at the
        // same time.
        countDownTimer?.cancel()
        countDownTimer = null
        // Runs for 60000 ms and ticks every 1000 ms.
        countDownTimer = object : CountdownTimer(60000, 1000) {
            // Makes the button clickable again and labels it for resending.
            override fun onFinish() {
                super.onFinish()
                send_msg_code?.run {
                    isClickable = true
                    isSelected = false
                    text = "重新发送"
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                super.onTick(millisUntilFinished)
                send_msg_code?.run {
                    // Integer division truncates, so 45500 ms left is shown as 45.
                    text = getString(R.string.format_send_msg_code, (millisUntilFinished / 1000).toInt())
                }
            }
        }
        countDownTimer?.start()
    }

    override fun showMessage(message: String?) {
        message?.run { ToastHelper.showToast(this) }
    }

    override fun showRegisterSuccess(bean: UserInfoBean?) {
        ToastHelper.showToast("注册成功")
        // The user info and token are stored before event 1001 is posted and the fragment goes
        // back.
        SessionStore.saveUserInfo(bean)
        SessionStore.saveUserToken(bean?.lguser_token)
        BusEvent.post(1001)
        goBack()
    }

    override fun openAgreement(type: Int, url: String?) {
        // An empty or null url from a fetch is ignored without any message.
        if (!TextUtils.isEmpty(url)) {
            val title = if (type == 0) "用户协议" else "隐私条款"
            startActivity(Intent(activity, WebActivity::class.java)
                    .putExtra("title", title).putExtra("url", url))
        }
    }

    override fun showHint(message: String?) {
        message?.run {
            ToastHelper.showToast(this)
        }
    }

    override fun showFailure(message: String?) {
        message?.run {
            ToastHelper.showToast(message)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the timer stops later ticks from updating the button after the view is gone.
        countDownTimer?.cancel()
    }
}
