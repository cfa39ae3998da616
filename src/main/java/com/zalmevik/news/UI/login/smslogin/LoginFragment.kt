/*
 * Runs the SMS login screen, wiring the phone, code, login, register and agreement views to
 * LoginPresenter and reacting to its callbacks. Sending a code disables the send button until an
 * error arrives or the 60-second countdown started by onSmsCodeSent ends. The serial number from
 * that response is kept in a field and passed to login. Agreement links open WebActivity from the
 * config cached in SessionStore, or go through the presenter to fetch it first. On login success
 * the user data and token are saved, a bus event is posted and the screen goes back.
 */
package com.zalmevik.news.UI.login.smslogin

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CountdownTimer
import com.zalmevik.news.util2.SessionStore

class LoginFragment : BaseFragment<LoginContract.LoginPresenter>(), LoginContract.LoginView {
    /**
     * Set only by onSmsCodeSent; null until a code has been sent, and each later send replaces it.
     */
    private var serialNo: String? = null
    /**
     * At most one countdown is kept: onSmsCodeSent cancels the old one before starting another,
     * and onDestroyView cancels it.
     */
    private var countDownTimer: CountdownTimer? = null

    override fun createPresenter(): LoginContract.LoginPresenter {
        return LoginContract.LoginPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Views are looked up from view each time a handler runs rather than held in fields.
        view?.findViewById<ImageButton>(R.id.clear_phone)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        view?.findViewById<EditText>(R.id.edt_phone)?.text?.clear()
                    }
                })
        view?.findViewById<EditText>(R.id.edt_phone)?.addTextChangedListener(object : TextWatcher {
            // The clear button is shown only while the phone field has text.
            override fun afterTextChanged(s: Editable?) {
                view?.findViewById<ImageButton>(R.id.clear_phone)
                        ?.setVisibility(if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        view?.findViewById<TextView>(R.id.send_msg_code)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Disabled before the request so repeated taps cannot send again;
                        // onSendCodeError or the countdown's onFinish turn it back on.
                        view?.findViewById<TextView>(R.id.send_msg_code)?.apply { isClickable = false }
                        view?.findViewById<TextView>(R.id.send_msg_code)?.apply { isSelected = true }
                        getPresenter()?.apply {
                            val phoneField = this@LoginFragment.view?.findViewById<EditText>(R.id.edt_phone)
                            val phoneText = phoneField?.text
                            var phone: String? = null
                            // A missing field leaves phone null, which checkPhone reports as an
                            // empty number.
                            if(phoneField!=null&&phoneText!=null){
                                phone = phoneText.toString()
                            }
                            sendSmsCode(phone)
                        }
                    }
                })
        view?.findViewById<AppCompatButton>(R.id.btn_login)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val phone = view?.findViewById<EditText>(R.id.edt_phone)?.text.toString()
                        val smsCode = view?.findViewById<EditText>(R.id.edt_msg_code)?.text.toString()
                        getPresenter()?.apply {
                            // an empty serial number lets the presenter ask for a code to be sent first
                            login(phone, smsCode, serialNo ?: "")
                        }

                    }
                })
        view?.findViewById<TextView>(R.id.login_psw_register)
                ?.setOnClickListener(RegisterClickListener)
        view?.findViewById<TextView>(R.id.user_agreement)
                ?.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        // A config saved earlier opens the page without a request; otherwise the
                        // presenter fetches it and calls openAgreement.
                        val config = SessionStore.getConfig()
                        if(config == null) {
                            getPresenter()?.loadAgreement(0)
                        }else{
                            val intent = Intent(activity, WebActivity::class.java)
                                    .putExtra("title", "用户协议")
                                    .putExtra("url", config.url_user)
                            startActivity(intent)
                        }
                    }
                })
        view?.findViewById<TextView>(R.id.user_policy)
                ?.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Same path as the user agreement, with type 1 and the privacy URL.
                        val config = SessionStore.getConfig()
                        if(config == null) {
                            getPresenter()?.loadAgreement(1)
                        }else{
                            val intent = Intent(activity, WebActivity::class.java)
                                    .putExtra("title", "隐私条款")
                                    .putExtra("url", config.url_privacy)
                            startActivity(intent)
                        }
                    }
                })
    }

    override fun onSmsCodeSent(bean: SmsCodeBean?) {
        // A null bean leaves serialNo null, so a following login is refused as if no code had been
        // sent.
        serialNo = bean?.seria_no
        if(countDownTimer != null){
            countDownTimer!!.cancel()
        }
        countDownTimer = null
        // 60 000 ms in 1 000 ms steps; each tick shows whole seconds left, truncated, so 59 500 ms
        // shows 59.
        countDownTimer = object : CountdownTimer(60 * 1000L, 1000){
            override fun onTick(millisUntilFinished: Long) {
                super.onTick(millisUntilFinished)
                view?.findViewById<TextView>(R.id.send_msg_code)?.apply {
                    text = getString(R.string.format_send_msg_code, (millisUntilFinished/1000).toInt())
                }
            }

            // Restores the button the click handler disabled so a new code can be requested.
            override fun onFinish() {
                super.onFinish()
                view?.findViewById<TextView>(R.id.send_msg_code)?.apply { isClickable = true }
                view?.findViewById<TextView>(R.id.send_msg_code)?.apply { isSelected = false }
                view?.findViewById<TextView>(R.id.send_msg_code)?.apply { text = "重新发送" }
            }
        }
        countDownTimer?.start()
    }

    override fun onSendCodeError(msg: String?) {
        // Re-enables sending after any failed check or request, including a bad phone found during
        // login, since checkPhone reports through this callback.
        view?.findViewById<TextView>(R.id.send_msg_code)?.apply { isClickable = true }
        view?.findViewById<TextView>(R.id.send_msg_code)?.apply { isSelected = false }
        if (msg != null) {
            ToastHelper.showToast(msg)
        }
    }

    override fun onLoginSuccess(bean: UserInfoBean?) {
        ToastHelper.showToast("登录成功")
        // User info and token are stored before event 1001 is posted and before goBack.
        SessionStore.saveUserInfo(bean)
        SessionStore.saveUserToken(bean?.lguser_token)
        BusEvent.post(1001)
        goBack()
    }

    override fun onLoginError(msg: String?) {
        if (msg != null) {
            ToastHelper.showToast(msg)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown so it does not keep ticking after the view is destroyed.
        countDownTimer?.cancel()
    }

    override fun openAgreement(type: Int, url: String?) {
        // An empty URL from the fetched config opens nothing and shows no message.
        if(TextUtils.isEmpty(url)){
            return
        }
        // Only 0 gets the user-agreement title; any other type gets the privacy title, matching
        // the URL choice in loadAgreement.
        val title = when(type){
            0->"用户协议"
            else -> "隐私条款"
        }
        //打开用户协议， 1；隐私条款
        val intent = Intent(activity, WebActivity::class.java)
                .putExtra("title", title)
                .putExtra("url", url)
        startActivity(intent)
    }

    override fun onConfigError(msg: String?) {
        if (msg != null) {
            ToastHelper.showToast(msg)
        }
    }

    override fun isComplete(): Boolean {
        // The presenter checks this before delivering most network results, so late callbacks are
        // dropped once LifecycleChecker reports the fragment as not alive.
        return LifecycleChecker.isFragmentAlive(this)
    }
}
