/*
 * Drives a two-step reset screen that reuses the same two text fields and one button for both
 * steps. In step 0 the fields hold the phone and the code; the button stores them as "phone_code"
 * in phoneAndCode and switches to step 1. In step 1 the same fields hold the new password and its
 * confirmation, and the button calls the presenter's resetPassword. The send-code label is
 * disabled on tap, re-enabled if sending fails, and held through a 60-second countdown once a code
 * arrives. A failed reset at step 1 returns the screen to step 0 with cleared fields.
 */
package com.zalmevik.news.UI.login.forget

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CountdownTimer

/**
 * 忘记密码页面的 Fragment 视图层。
 * 采用双步模式：先输入手机号与验证码，再输入新密码完成重置。
 */
class ForgetPasswordFragment : BaseFragment<ForgetPasswordContract.ForgetPasswordPresenter>(), ForgetPasswordContract.ForgetPasswordView {

    /** 当前步骤：0=输入手机号+验证码，1=输入新密码 */
    var step = 0
        /**
         * Only showVerifyCodeStep and showNewPasswordStep change it; the click handler and
         * onResetFailed branch on it.
         */
        private set

    override fun createPresenter(): ForgetPasswordContract.ForgetPasswordPresenter = ForgetPasswordContract.ForgetPasswordPresenter(this)

    override fun getLayoutId(): Int
        = R.layout.fragment_login_forget

    override fun initData(savedInstanceState: Bundle?) {
        // Listeners are attached only if the layout is already inflated; a null view leaves both
        // controls without handlers.
        val btnNext = view?.findViewById<AppCompatButton>(R.id.btn_login)
        if (btnNext != null) {
            btnNext.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    // Only the code is checked here; the phone is validated by the presenter when
                    // a code is requested, not when moving on.
                    if (step == 0) {
                        val edtPhone = this@ForgetPasswordFragment.view?.findViewById<EditText>(R.id.edt_phone)
                        val phone = edtPhone?.text?.toString()

                        val edtCode = this@ForgetPasswordFragment.view?.findViewById<EditText>(R.id.edt_msg_code)
                        val code = edtCode?.text?.toString()
                        if (TextUtils.isEmpty(code)) {
                            ToastHelper.showToast("请填写验证码")
                            return
                        }
                        // Joined with an underscore, e.g. phone 13800138000 and code 123456 give
                        // "13800138000_123456"; an empty phone still yields "_123456".
                        phoneAndCode = "${phone}_${code}"
                        this@ForgetPasswordFragment.showNewPasswordStep()
                    } else if (step == 1) {
                        val p = getPresenter()
                        if (p != null) {
                            // In step 1, edt_phone holds the new password and edt_msg_code holds
                            // the confirmation, as relabelled by showNewPasswordStep.
                            val edtPhone = this@ForgetPasswordFragment.view?.findViewById<EditText>(R.id.edt_phone)
                            val newPwd = edtPhone?.text?.toString()

                            val edtCode = this@ForgetPasswordFragment.view?.findViewById<EditText>(R.id.edt_msg_code)
                            val confirm = edtCode?.text?.toString()

                            p.resetPassword(newPwd, confirm, phoneAndCode)
                        }
                    }
                }
            })
        }

        val tvSend = view?.findViewById<TextView>(R.id.send_msg_code)
        if (tvSend != null) {
            tvSend.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    // Disabled and marked selected before the request so further taps are ignored;
                    // onSmsCodeFailed or the countdown's onFinish undo both.
                    this@ForgetPasswordFragment.view?.findViewById<TextView>(R.id.send_msg_code)?.isClickable = false

                    this@ForgetPasswordFragment.view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = true
                    val p = getPresenter()
                    if (p != null) {
                        val edtPhone = this@ForgetPasswordFragment.view?.findViewById<EditText>(R.id.edt_phone)
                        val phone = edtPhone?.text?.toString()
                        p.sendSmsCode(phone)
                    }
                }
            })
        }
    }

    override fun onPasswordResetSuccess() {
        ToastHelper.showToast("密码重置成功")
        // Posts event 1000 with argument 0 on BusEvent; the fragment itself does not change step
        // here.
        BusEvent.post(1000, 0)
    }

    override fun showMessage(msg: String?) {
        if (msg != null) {
            ToastHelper.showToast(msg)
        }
    }

    /**
     * The presenter checks this before most view callbacks, so results are dropped once
     * LifecycleChecker reports the fragment as not alive.
     */
    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }

    /** 步骤 0 输入的「手机号_验证码」，在步骤 1 提交时使用 */
    var phoneAndCode: String? = null

    override fun onSmsCodeReceived(bean: SmsCodeBean?) {
        // Any running countdown is cancelled first, so a second success does not leave two timers
        // writing to the label.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        countDownTimer = null
        // Runs 60000 ms in total with 1000 ms ticks; the label stays disabled until onFinish.
        countDownTimer = object : CountdownTimer(60 * 1000L, 1000L) {
            override fun onFinish() {
                super.onFinish()
                this@ForgetPasswordFragment.view?.findViewById<TextView>(R.id.send_msg_code)?.isClickable = true

                this@ForgetPasswordFragment.view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = false

                this@ForgetPasswordFragment.view?.findViewById<TextView>(R.id.send_msg_code)?.text = "重新发送"
            }

            override fun onTick(millisUntilFinished: Long) {
                super.onTick(millisUntilFinished)
                // Shows whole seconds left, truncated: 59400 ms shows 59.
                this@ForgetPasswordFragment.view?.findViewById<TextView>(R.id.send_msg_code)?.text = getString(
                    R.string.format_send_msg_code,
                    (millisUntilFinished / 1000).toInt(),
                )
            }
        }
        countDownTimer?.start()
    }

    /**
     * Restores the send label so the user can retry; the presenter also routes its phone
     * validation messages here.
     */
    override fun onSmsCodeFailed(msg: String?) {
        view?.findViewById<TextView>(R.id.send_msg_code)?.isClickable = true

        view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = false
        if (msg != null) {
            ToastHelper.showToast(msg)
        }
    }

    override fun onResetFailed(msg: String?) {
        if (msg != null) {
            ToastHelper.showToast(msg)
        }

        // At step 1 the reset failed after the code was entered, so the user is sent back to enter
        // the phone and code again; at step 0 only the toast shows.
        if (step == 1) {
            showVerifyCodeStep()
        }
    }

    /**
     * Reverses showNewPasswordStep: it relabels the button and hints for phone and code, shows the
     * send label and clears both fields, while phoneAndCode keeps its old value until the button
     * is pressed again.
     */
    private fun showVerifyCodeStep() {
        step = 0
        val btnNext = view?.findViewById<AppCompatButton>(R.id.btn_login)
        if (btnNext != null) {
            btnNext.text = "下一步"
        }

        view?.findViewById<TextView>(R.id.send_msg_code)?.visibility = View.VISIBLE
        val edtCode = view?.findViewById<EditText>(R.id.edt_msg_code)
        if (edtCode != null) {
            edtCode.hint = "请输入验证码"
        }
        val edtPhone = view?.findViewById<EditText>(R.id.edt_phone)
        if (edtPhone != null) {
            edtPhone.hint = "请输入手机号码"
        }
        edtCode?.setText("")
        edtPhone?.setText("")
    }

    /**
     * Hides the send label and clears both fields, so the typed phone and code do not carry over
     * as password input.
     */
    fun showNewPasswordStep() {
        step = 1
        val btnNext = view?.findViewById<AppCompatButton>(R.id.btn_login)
        if (btnNext != null) {
            btnNext.text = "确定"
        }

        view?.findViewById<TextView>(R.id.send_msg_code)?.visibility = View.GONE
        val edtCode = view?.findViewById<EditText>(R.id.edt_msg_code)
        if (edtCode != null) {
            edtCode.hint = "请再次输入新密码"
        }
        val edtPhone = view?.findViewById<EditText>(R.id.edt_phone)
        if (edtPhone != null) {
            edtPhone.hint = "请输入新密码"
        }
        edtCode?.setText("")
        edtPhone?.setText("")
    }

    private var countDownTimer: CountdownTimer? = null

    /**
     * Stops the countdown along with the view so its ticks no longer update a destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer?.cancel()
    }

}
