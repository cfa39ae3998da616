/*
 * Runs the password-login screen. initData wires the form, the QQ/WeChat buttons and the agreement
 * links, and the class implements the view callbacks that LoginPresenter calls. A QQ/WeChat tap
 * first asks UMShareAPI for the user's profile. authListener then turns that profile into a
 * RegisterBean.Extra, and the presenter's answer comes back to onThirdPartyLoginSuccess. Outcomes
 * are shown as toasts, stored in SessionStore and announced to other screens as BusEvent messages.
 */
package com.zalmevik.news.UI.login.password

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.bean.request.RegisterBean
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.fragment_login_password.*

class LoginPasswordFragment : BaseFragment<LoginPasswordContract.LoginPresenter>(), LoginPasswordContract.LoginView {
    // Presenter callbacks check this before touching the view, so answers that arrive after the
    // fragment is gone are dropped.
    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }

    override fun onLoginSuccess(userInfo: UserInfoBean?) {

        ToastHelper.showToast("登录成功")

        // 保存用户信息
        SessionStore.saveUserInfo(userInfo)
        // Stored apart from the full user info; it is null when userInfo is null.
        SessionStore.saveUserToken(userInfo?.lguser_token)
        // 更新
        BusEvent.post(1001)
        // 返回
        goBack()
    }

    // Reached only after loadAgreement fetches a config. A null or empty URL opens nothing. Type 0
    // titles the page as the user agreement and any other type as the privacy terms, matching
    // loadAgreement's URL choice.
    override fun showAgreement(type: Int, url: String?) {
        if (!TextUtils.isEmpty(url)) {
            val title: String
            if (type == 0) {
                title = "用户协议"
            } else {
                title = "隐私条款"
            }
            val intent = Intent(activity, WebActivity::class.java)
                    .putExtra("title",title)
                    .putExtra("url",url)
            startActivity(intent)
        }
    }

    // Saves no session, unlike password login. It posts two BusEvent messages, and the second
    // carries a RegisterBean built from the same type and extra that were sent to the server.
    override fun onThirdPartyLoginSuccess(type: Int, extra: RegisterBean.Extra, userInfo: UserInfoBean?) {

        val bean = RegisterBean(type = type,extra = extra)
        BusEvent.post(1000, 3)
        BusEvent.post(1004,bean)
    }

    // A null message shows nothing, for example a KNNetThrowable whose message is null; the three
    // error callbacks below behave the same way.
    override fun showToast(message: String?) {
        message?.let {
            ToastHelper.showToast(it)
        }
    }

    override fun showThirdPartyError(message: String?) {
        message?.let {
            ToastHelper.showToast(it)
        }
    }

    override fun showAgreementError(message: String?) {
        message?.let {
            ToastHelper.showToast(it)
        }
    }

    override fun showLoginError(message: String?) {
        message?.let {
            ToastHelper.showToast(it)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login_password
    }

    override fun createPresenter(): LoginPasswordContract.LoginPresenter? {
        return newPresenter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    protected fun newPresenter(): LoginPasswordContract.LoginPresenter {
        return LoginPasswordContract.LoginPresenter(this)
    }

    // Read from getPresenter on every access and nullable, so each call made through it is skipped
    // while it is null.
    private val loginPresenter: LoginPasswordContract.LoginPresenter?
        get() = getPresenter()

    override fun initData(savedInstanceState: Bundle?) {

        clear_phone?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                edt_phone?.text?.clear()
            }
        })

        // Keeps the clear button visible only while the phone field has text.
        edt_phone?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                clear_phone?.visibility = if(TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })

        // 登录按钮点击事件
        btn_login?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The agreement checkbox must be ticked before any validation or request happens.
                if (ch_check.isChecked) {
                    val phone = edt_phone?.text?.toString()
                    // edt_msg_code holds the password on this screen; the lock toggle below
                    // changes how it is displayed.
                    val password = edt_msg_code?.text?.toString()
                    loginPresenter?.login(phone, password)
                } else {
                    ToastHelper.showToast("请阅读并同意《用户协议》与《隐私条款》")
                }
            }

        })

        login_psw_qq?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The profile arrives later in authListener.onComplete, which depends on
                // onActivityResult forwarding results to UMShareAPI.
                UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.QQ,authListener)
            }

        })

        login_psw_weixin?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.WEIXIN,authListener)
            }

        })

        // The xinlang button gets the listener that ignores clicks.
        login_psw_xinlang?.setOnClickListener(EmptyClickListener.instance)
        login_psw_reset?.setOnClickListener(ResetPasswordClickListener.instance)
        login_psw_code?.setOnClickListener(SmsLoginClickListener.instance)
        login_psw_register?.setOnClickListener(RegisterClickListener.instance)

        // 切换密码明文/密文显示
        edt_msg_psw_lock?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The view's selected state holds the toggle: selected shows the password as plain
                // text, unselected masks it.
                v!!.isSelected = !v.isSelected
                edt_msg_code?.transformationMethod =
                        if (v.isSelected) HideReturnsTransformationMethod.getInstance()
                            else PasswordTransformationMethod.getInstance()
            }

        })


        user_agreement?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // 用户协议点击事件
                val config = SessionStore.getConfig()
                // Without a cached config, the presenter fetches one and opens the page through
                // showAgreement. With one, the page opens straight from the cached URL.
                if (config == null) {
                    loginPresenter?.loadAgreement(0)
                } else {
                    startActivity(Intent(activity, WebActivity::class.java)
                            .putExtra("title", "用户协议")
                            .putExtra("url", config?.url_user))
                }
            }

        })

        user_policy?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // 隐私条款点击
                val config = SessionStore.getConfig()
                if (config == null) {
                    // Type 1 makes loadAgreement pick url_privacy and the privacy title.
                    loginPresenter?.loadAgreement(1)
                } else {
                    startActivity(Intent(activity, WebActivity::class.java)
                            .putExtra("title", "隐私条款")
                            .putExtra("url", config?.url_privacy))
                }

            }

        })


    }

    // Turns a QQ or WeChat profile map into a RegisterBean.Extra and starts a third-party login.
    // Keys missing from the map become null fields, and other platforms are ignored.
    private val authListener = object : UMAuthListener{
        override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {
            val unionid = data?.get("unionid")
            val openid = data?.get("openid")
            val iconurl = data?.get("iconurl")
            val name = data?.get("screen_name")
            val sex = data?.get("gender")

            when(platform){
                SHARE_MEDIA.QQ,SHARE_MEDIA.WEIXIN -> {
                    // Starts as WeChat and switches only for QQ, since only these two platforms
                    // reach this branch.
                    var type: Int = RegisterBean.TYPE_WEIXIN
                    when(platform) {
                        SHARE_MEDIA.QQ -> type = RegisterBean.TYPE_QQ
                        else -> {
                        }
                    }

                    val extra = RegisterBean.Extra(unionid,openid,iconurl,name,sex)
                    // 调用登录
                    loginPresenter?.thirdPartyLogin(type,extra)
                }
                else -> {

                }
            }

        }

        override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
            ToastHelper.showToast("授权取消")
        }

        override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
            ToastHelper.showToast("授权失败")
            // The user sees only a generic failure toast; the action code and error message go to
            // the log.
            Log.i("微信","${action} _${t?.message}")
        }

        override fun onStart(platform: SHARE_MEDIA?) {

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands activity results to UMShareAPI so the QQ/WeChat authorization started by
        // getPlatformInfo can finish and reach authListener.
        UMShareAPI.get(activity).onActivityResult(requestCode,resultCode,data)
    }
}
