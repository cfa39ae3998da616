/*
 * Runs the first registration step: it collects an email, the emailed code, a password typed twice
 * and an agreement toggle, and hands them to EmailPresenter. The send-code control requests a code
 * and then counts down for 60 seconds before it can be used again, with a single CountdownTimer
 * kept in countdownTimer. A successful registration posts bus events that make the hosting
 * activity store the email and move to step 1.
 */
package com.zalmevik.news.UI.registerKN.form

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.registerKN.form.EmailContract.EmailPresenter
import com.zalmevik.news.UI.registerKN.form.EmailContract.EmailView
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CountdownTimer

class EmailFragment: BaseFragment<EmailPresenter>(), EmailView {

    override fun createPresenter() = EmailPresenter(this)

    override fun getLayoutId() = R.layout.fragment_kn_email

    override fun isComplete() = LifecycleChecker.isFragmentAlive(this)

    override fun initData(bundle: Bundle?) {
        // Each tap flips agreed and mirrors it on the tick image and label.
        view?.findViewById<ConstraintLayout>(R.id.kn_email_agreement)?.setOnClickListener {
            agreed = !agreed
            view!!.findViewById<ImageView>(R.id.kn_email_tick_img2)?.isSelected = agreed
            view!!.findViewById<TextView>(R.id.kn_email_tick_text)?.isSelected = agreed
        }

        view?.findViewById<AppCompatButton>(R.id.btn_kn_email)?.setOnClickListener {

            // Length and match checks run here before the agreement check, so an unticked
            // agreement is reported only once the passwords are acceptable. The presenter repeats
            // its own, fuller checks.
            if (view!!.findViewById<EditText>(R.id.kn_email_psw).text.length < 8) {
                ToastHelper.showToast("密码最短8位")
            } else if (view!!.findViewById<EditText>(R.id.kn_email_psw).text.toString()
                != view!!.findViewById<EditText>(R.id.kn_email_psw_again).text.toString()) {
                ToastHelper.showToast("两次输入的不一样")
            } else {
                if (agreed) {
                    getPresenter()
                        ?.register(
                            view!!.findViewById<EditText>(R.id.kn_email_number)?.text?.toString(),
                            view!!.findViewById<EditText>(R.id.kn_email_code)?.text?.toString(),
                            view!!.findViewById<EditText>(R.id.kn_email_psw)?.text?.toString(),
                            view!!.findViewById<EditText>(R.id.kn_email_psw_again)?.text?.toString()
                        )
                } else {
                    ToastHelper.showToast("请先同意服务协议")
                }
            }
        }

        view?.findViewById<TextView>(R.id.send_msg_code)?.setOnClickListener {
            // Checks only for an empty field, so whitespace passes through to sendCode.
            if (view!!.findViewById<EditText>(R.id.kn_email_number).text.toString().isEmpty()) {
                ToastHelper.showToast("请输入邮件")
                return@setOnClickListener
            }

            // The send control is disabled before the request. onFinish of the countdown or a
            // failed send (showToast) enables it again.
            view!!.findViewById<TextView>(R.id.send_msg_code)?.isSelected = true
            view!!.findViewById<TextView>(R.id.send_msg_code)?.isEnabled = false

            getPresenter()?.sendCode(view!!.findViewById<EditText>(R.id.kn_email_number)?.text?.toString())
        }
    }

    /**
     * Replaced on every startCountdown and cancelled in onDestroyView.
     */
    private var countdownTimer: CountdownTimer? = null
    /**
     * Starts false, so register is blocked until the user ticks the agreement.
     */
    var agreed: Boolean = false

    override fun showError(message: String?) {
        // A null message shows nothing.
        ToastHelper.showToast(message ?: return)
    }

    /**
     * The next-step toast appears only when the server sent no info.
     */
    override fun onVerifySuccess(email: String, info: String?) {
        if (info == null) {
            ToastHelper.showToast("下一步")
        }

        // Code 1007 carries the email and is posted before 1002 with step 1, so the activity can
        // hand the email to the next step.
        BusEvent.post(1007, email)
        BusEvent.post(1002, 1)
    }

    override fun startCountdown(info: String?) {
        // Cancels an earlier countdown so two timers never write the same label.
        countdownTimer?.cancel()
        countdownTimer = null

        // 60000 ms in total with a tick every 1000 ms, so the label counts down once per second.
        countdownTimer = object : CountdownTimer(60 * 1000L, 1000L) {

            override fun onFinish() {
                super.onFinish()
                // Restores the send control so the user can request a new code.
                view?.findViewById<TextView>(R.id.send_msg_code)?.isClickable = true
                view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = false
                view?.findViewById<TextView>(R.id.send_msg_code)?.isEnabled = true
                view?.findViewById<TextView>(R.id.send_msg_code)?.text = "重新发送"
            }

            override fun onTick(millisUntilFinished: Long) {
                super.onTick(millisUntilFinished)
                // Shows whole seconds left, truncated, so 45500 ms shows 45. The timer is cancelled
                // when the view is destroyed.
                view?.findViewById<TextView>(R.id.send_msg_code)?.text =
                    getString(R.string.format_send_msg_code, (millisUntilFinished / 1000).toInt())
            }
        }

        countdownTimer?.start()
    }

    /**
     * Re-enables the send control before the null check, so a failure without a message still
     * unlocks it.
     */
    override fun showToast(message: String?) {
        view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = false
        view?.findViewById<TextView>(R.id.send_msg_code)?.isEnabled = true
        ToastHelper.showToast(message ?: return)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        countdownTimer?.cancel()
    }
}
