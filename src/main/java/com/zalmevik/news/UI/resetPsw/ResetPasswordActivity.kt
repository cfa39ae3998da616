/*
 * Drives the password change screen: a right-side title button checks three text fields locally
 * and only then asks the presenter to change the password. The presenter reports back through
 * showSuccess or showError, and each is called only while isComplete reports the activity alive.
 * On success the stored user info is cleared, bus event 1001 is posted, and the login screen
 * opens. This activity then finishes, so Back does not return to it.
 */
package com.zalmevik.news.UI.resetPsw

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import com.zalmevik.news.R
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore

class ResetPasswordActivity : BaseActivity<ResetPasswordContract.ResetPasswordPresenter>(),ResetPasswordContract.ResetPasswordView {

    override fun createPresenter() = newPresenter()

    override fun getLayoutId(): Int  = R.layout.activity_reset_password

    /**
     * Runs only after the server accepted the change. The user info is cleared and the event
     * posted before LoginActivity is started.
     */
    override fun showSuccess(s: String?) {
        ToastHelper.showImageToast("密码重置成功")
        SessionStore.clearUserInfo()
        BusEvent.post(1001)
        startActivity(Intent(this,LoginActivity::class.java))
        finish()
    }

    override fun showError(s: String?) {
        // A null message shows no toast.
        s?.let {
            ToastHelper.showToast(it)
        }
    }

    override fun isComplete() = LifecycleChecker.isActivityAlive(this)

    override fun initData(savedInstanceState: Bundle?) {
        showBack()
        setCenterTitle("重置密码")
        setRightText("提交",null,object :View.OnClickListener{
            override fun onClick(v: View?) {
                val psw = findViewById<EditText>(R.id.alter_psw_original)?.text?.toString()
                // TextUtils.isEmpty treats null as empty, so a missing field view also stops here.
                // The checks run in a fixed order and return at the first failure, so each tap
                // shows at most one toast.
                if (TextUtils.isEmpty(psw)){
                    ToastHelper.showToast("请输入原密码")
                    return
                }
                val new_psw = findViewById<EditText>(R.id.alter_psw_new)?.text?.toString()
                if (TextUtils.isEmpty(new_psw)){
                    ToastHelper.showToast("请输入新密码")
                    return
                }
                val confirm_psw = findViewById<EditText>(R.id.alter_psw_new_submit)?.text?.toString()
                if (TextUtils.isEmpty(confirm_psw)){
                    ToastHelper.showToast("请再次输入新密码")
                    return
                }
                // The later checks read the fields again instead of using psw, new_psw and
                // confirm_psw. Kotlin == compares the strings by content.
                if (findViewById<EditText>(R.id.alter_psw_original)?.text?.toString()
                        == findViewById<EditText>(R.id.alter_psw_new)?.text?.toString()){
                    ToastHelper.showToast("原密码与新密码相同")
                    return
                }
                if (findViewById<EditText>(R.id.alter_psw_new)?.text?.toString()
                        != findViewById<EditText>(R.id.alter_psw_new_submit)?.text?.toString()){
                    ToastHelper.showToast("两次新密码输入不一致")
                    return
                }

                // The confirmation field is sent as the new password, and the check above made it
                // equal to the new field. The ?: "" fallbacks only apply if a field view is
                // missing.
                getPresenter()?.resetPassword(findViewById<EditText>(R.id.alter_psw_original)?.text?.toString() ?:"",
                        findViewById<EditText>(R.id.alter_psw_new_submit)?.text?.toString()?:"")

            }
        })

    }

    protected fun newPresenter() = ResetPasswordContract.ResetPasswordPresenter(this)


}
