/*
 * Exercises the login screen's four pages (password login, SMS login, register and forgotten
 * password), opened from the Mine header while signed out. Each test fills fields by id inside the
 * page() fragment, taps, and checks toasts, the current page and SessionStore. Codes are read back
 * from the server by phone and type: 1 for register, 2 for SMS login and 3 for reset. ShadowToast
 * keeps only the latest text, so expectToast resets it after each match to let repeated identical
 * messages be seen separately.
 */
package com.zalmevik.news

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.passTime
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.signIn
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.login.forget.ForgetPasswordFragment
import com.zalmevik.news.UI.login.password.LoginPasswordFragment
import com.zalmevik.news.UI.login.register.RegisterFragment
import com.zalmevik.news.UI.login.smslogin.LoginFragment
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.mine.MineFragment
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.util2.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The sign-in pages, reached from 我的 → the header while signed out. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun mine(main: MainActivity): MineFragment {
        // Child 3 of the tab view is 我的. The looper is idled so the fragment is attached before it
        // is looked up.
        main.findViewById<ViewGroup>(R.id.tabview).getChildAt(3).performClick()
        idle()
        return main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
    }

    private fun openLogin(main: MainActivity): LoginActivity {
        mine(main).view!!.findViewById<View>(R.id.mine_header_layout).performClick()
        return follow(main) as LoginActivity
    }

    /** The page the login screen shows now. */
    private fun page(login: LoginActivity) =
        login.supportFragmentManager.fragments.single { it.isAdded && !it.isHidden }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Every tap idles the main looper, so page switches and posted work are done before the next
     * lookup.
     */
    private fun View.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Sets the box directly instead of clicking it, so calling it twice still leaves the box
     * checked.
     */
    private fun View.agree() { findViewById<CheckBox>(R.id.ch_check).isChecked = true }

    /** Waits for the toast, then forgets it so that the next one with the same text is seen. */
    private fun expectToast(text: String) {
        waitUntil { ShadowToast.getTextOfLatestToast() == text }
        // Without the reset, a later toast with the same text would match at once on the old one.
        ShadowToast.reset()
    }

    /** A registered user who is not signed in on this device. */
    private fun registeredUser(phone: String, password: String = "secret123") {
        // Signing in and then clearing the stored user info leaves the account registered but this
        // device signed out.
        signIn(phone, password)
        SessionStore.clearUserInfo()
    }

    private fun assertSignedInAs(main: MainActivity, login: LoginActivity, name: String) {
        assertTrue(login.isFinishing)
        assertTrue(SessionStore.isLoggedIn())
        // The stored session name and the Mine header must both show the same name.
        assertEquals(name, SessionStore.getUserInfo()!!.name)
        // Mine's header took bus event 1001.
        assertEquals(name, mine(main).view!!.text(R.id.user_name))
    }

    @Test
    fun passwordLoginSavesTheSessionClosesAndMineShowsTheUser() {
        val main = launchToMain()
        registeredUser("13500000001")
        val login = openLogin(main)
        val page = page(login).view!!
        assertTrue(page(login) is LoginPasswordFragment)
        page.type(R.id.edt_phone, "13500000001")
        // The password and code fields share ids across pages; here edt_msg_code holds the
        // password.
        page.type(R.id.edt_msg_code, "secret123")
        page.agree()
        page.tap(R.id.btn_login)
        expectToast("登录成功")
        // Names follow 用户 plus the phone's last four digits; for example, 13500000001 gives
        // 用户0001.
        assertSignedInAs(main, login, "用户0001")
    }

    @Test
    fun smsLoginSendsCodeCountsDownAndSignsIn() {
        val main = launchToMain()
        registeredUser("13500000002")
        val login = openLogin(main)
        page(login).view!!.tap(R.id.login_psw_code)
        val sms = page(login)
        assertTrue(sms is LoginFragment)
        val page = sms.view!!
        page.type(R.id.edt_phone, "13500000002")
        page.tap(R.id.send_msg_code)
        waitUntil { page.text(R.id.send_msg_code) == "60s后重新发送" }
        passTime(30_000)
        // Traced: the label shows 60 at the start and 30 after 30 seconds, and 31 more seconds
        // pass zero, giving 重新发送.
        assertEquals("30s后重新发送", page.text(R.id.send_msg_code))
        passTime(31_000)
        assertEquals("重新发送", page.text(R.id.send_msg_code))
        // SMS login reads back the code of type 2.
        page.type(R.id.edt_msg_code, server.lastSmsCode("13500000002", 2))
        page.tap(R.id.btn_login)
        expectToast("登录成功")
        assertSignedInAs(main, login, "用户0002")
    }

    @Test
    fun qqAndWeChatProfilesGoToRegisterWhichBindsThePhone() {
        val main = launchToMain()
        for ((button, phone, name) in listOf(
            Triple(R.id.login_psw_qq, "13500000003", "local-qq-user"),
            Triple(R.id.login_psw_weixin, "13500000004", "local-weixin-user"))) {
            // Each round starts signed out, so the Mine header opens the login screen again.
            SessionStore.clearUserInfo()
            val login = openLogin(main)
            // The stand-in answers with the platform's profile; thirdLogin knows no phone for it yet.
            page(login).view!!.tap(button)
            // The third-party login lands on RegisterFragment rather than signing in, and the
            // phone is bound there.
            waitUntil { page(login) is RegisterFragment }
            val page = page(login).view!!
            page.type(R.id.edt_phone, phone)
            page.tap(R.id.send_msg_code)
            // Register codes are type 1; the wait also needs the countdown to have started.
            waitUntil { server.lastSmsCode(phone, 1) != null && page.text(R.id.send_msg_code) == "60s后重新发送" }
            page.type(R.id.edt_msg_code, server.lastSmsCode(phone, 1))
            page.type(R.id.edt_msg_psw, "secret123")
            page.agree()
            page.tap(R.id.btn_login)
            expectToast("注册成功")
            // The server took the profile of event 1004 along: the bound account has its name.
            assertSignedInAs(main, login, name)
        }
    }

    @Test
    fun registerSendsCodeAndSignsTheNewUserIn() {
        val main = launchToMain()
        val login = openLogin(main)
        // The register link swaps the page in place, so the same LoginActivity stays open.
        page(login).view!!.tap(R.id.login_psw_register)
        assertTrue(page(login) is RegisterFragment)
        val page = page(login).view!!
        page.type(R.id.edt_phone, "13500000005")
        page.tap(R.id.send_msg_code)
        waitUntil { page.text(R.id.send_msg_code) == "60s后重新发送" }
        page.type(R.id.edt_msg_code, server.lastSmsCode("13500000005", 1))
        page.type(R.id.edt_msg_psw, "secret123")
        page.agree()
        page.tap(R.id.btn_login)
        expectToast("注册成功")
        assertSignedInAs(main, login, "用户0005")
    }

    @Test
    fun forgetPasswordSetsANewPasswordThatThenSignsIn() {
        val main = launchToMain()
        registeredUser("13500000006", "oldpass1")
        val login = openLogin(main)
        page(login).view!!.tap(R.id.login_psw_reset)
        assertTrue(page(login) is ForgetPasswordFragment)
        val page = page(login).view!!
        page.type(R.id.edt_phone, "13500000006")
        page.tap(R.id.send_msg_code)
        waitUntil { page.text(R.id.send_msg_code) == "60s后重新发送" }
        // Reset codes are type 3. Tapping the button with a valid code turns the same page into
        // its new-password stage, whose button reads 确定.
        page.type(R.id.edt_msg_code, server.lastSmsCode("13500000006", 3))
        page.tap(R.id.btn_login)
        assertEquals("确定", page.text(R.id.btn_login))
        // In the second stage the same fields are reused: edt_phone takes the new password and
        // edt_msg_code its repeat.
        page.type(R.id.edt_phone, "newpass1")
        page.type(R.id.edt_msg_code, "newpass1")
        page.tap(R.id.btn_login)
        expectToast("密码重置成功")
        // After a successful reset the screen returns to the password page, where the new password
        // must work.
        val password = page(login)
        assertTrue(password is LoginPasswordFragment)
        password.view!!.type(R.id.edt_phone, "13500000006")
        password.view!!.type(R.id.edt_msg_code, "newpass1")
        password.view!!.agree()
        password.view!!.tap(R.id.btn_login)
        expectToast("登录成功")
        assertSignedInAs(main, login, "用户0006")
    }

    @Test
    fun refusedResetReturnsToTheCodeStep() {
        val main = launchToMain()
        registeredUser("13500000009")
        val login = openLogin(main)
        page(login).view!!.tap(R.id.login_psw_reset)
        val page = page(login).view!!
        page.type(R.id.edt_phone, "13500000009")
        page.type(R.id.edt_msg_code, "000000") // no code was sent
        page.tap(R.id.btn_login)
        // The code stage passes locally, and the refusal comes only on submitting the new
        // password. The page then falls back to 下一步 with the code field emptied.
        page.type(R.id.edt_phone, "newpass1")
        page.type(R.id.edt_msg_code, "newpass1")
        page.tap(R.id.btn_login)
        expectToast("请先获取验证码")
        assertEquals("下一步", page.text(R.id.btn_login))
        assertEquals("", page.text(R.id.edt_msg_code))
    }

    @Test
    fun pagesSwitchBackReturnsToPasswordLoginAndAgreementsOpenTheConfigPages() {
        val main = launchToMain()
        val login = openLogin(main)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        page(login).view!!.tap(R.id.login_psw_register)
        assertTrue(page(login) is RegisterFragment)
        // Back from a secondary page returns to password login without closing the screen.
        login.dispatchKeyEvent(back)
        assertTrue(page(login) is LoginPasswordFragment)
        assertFalse(login.isFinishing)

        // The config stored at launch supplies the expected URLs.
        val config = SessionStore.getConfig()!!
        page(login).view!!.tap(R.id.user_agreement)
        var web = shadowOf(login).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("用户协议", web.getStringExtra("title"))
        assertEquals(config.url_user, web.getStringExtra("url"))

        // With no config stored, the page fetches it first (and keeps it).
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().clear().commit()
        page(login).view!!.tap(R.id.login_psw_code)
        page(login).view!!.tap(R.id.user_policy)
        // With no config stored, WebActivity starts only after the fetch completes, so the test
        // waits for it.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        web = shadowOf(login).nextStartedActivity
        assertEquals("隐私条款", web.getStringExtra("title"))
        assertEquals(config.url_privacy, web.getStringExtra("url"))
        assertEquals(config.url_privacy, SessionStore.getConfig()!!.url_privacy)

        // From SMS login, back goes to password login; back there closes the screen.
        login.dispatchKeyEvent(back)
        assertTrue(page(login) is LoginPasswordFragment)
        login.dispatchKeyEvent(back)
        assertTrue(login.isFinishing)
    }

    @Test
    fun fieldsAreCheckedInOrderWithTheirMessages() {
        val main = launchToMain()
        val login = openLogin(main)
        var page = page(login).view!!
        // Password login: the agreement box, the password, then the phone.
        page.tap(R.id.btn_login)
        expectToast("请阅读并同意《用户协议》与《隐私条款》")
        page.agree()
        page.tap(R.id.btn_login)
        expectToast("请填写密码")
        page.type(R.id.edt_msg_code, "secret123")
        page.tap(R.id.btn_login)
        expectToast("请填写手机号码")
        // Ten digits is refused as an incorrect number.
        page.type(R.id.edt_phone, "1350000000")
        page.tap(R.id.btn_login)
        expectToast("请填写正确的手机号码")

        // SMS login: the code, its length, the phone, then a code must have been sent.
        page.tap(R.id.login_psw_code)
        page = page(login).view!!
        page.tap(R.id.btn_login)
        expectToast("请填写验证码")
        page.type(R.id.edt_msg_code, "123")
        page.tap(R.id.btn_login)
        // Three digits fails the length check; the six digits typed next pass it.
        expectToast("请填写正确的验证码")
        page.type(R.id.edt_msg_code, "123456")
        page.tap(R.id.btn_login)
        expectToast("请填写手机号码")
        page.type(R.id.edt_phone, "13500000007")
        page.tap(R.id.btn_login)
        // With a valid phone but no code ever sent, login is refused locally.
        expectToast("请发送验证码")
        page.type(R.id.edt_phone, "135000000")
        page.tap(R.id.send_msg_code)
        // A 9-digit phone makes the send refuse, and the button stays clickable for a retry.
        expectToast("请填写正确的手机号码")
        assertTrue(page.findViewById<View>(R.id.send_msg_code).isClickable)

        // Register: the box, the code, the phone, the password, then a code must have been sent.
        page.tap(R.id.login_psw_register)
        page = page(login).view!!
        page.tap(R.id.btn_login)
        expectToast("请阅读并同意《用户协议》与《隐私条款》")
        page.agree()
        page.type(R.id.edt_msg_code, "123456")
        page.tap(R.id.btn_login)
        expectToast("请填写手机号码")
        page.type(R.id.edt_phone, "13500000007")
        page.tap(R.id.btn_login)
        expectToast("请填写密码")
        page.type(R.id.edt_msg_psw, "secret123")
        page.tap(R.id.btn_login)
        expectToast("请发送验证码")

        // Forget password: the code, then the new password twice.
        login.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        page(login).view!!.tap(R.id.login_psw_reset)
        page = page(login).view!!
        page.tap(R.id.btn_login)
        expectToast("请填写验证码")
        page.type(R.id.edt_msg_code, "123456")
        page.tap(R.id.btn_login)
        // The first tap, with a code present, moves to the new-password stage; the second tap,
        // with both password fields empty, runs that stage's checks.
        page.tap(R.id.btn_login)
        expectToast("请填写新密码")
        page.type(R.id.edt_phone, "newpass1")
        page.tap(R.id.btn_login)
        expectToast("请再次填写新密码")
        page.type(R.id.edt_msg_code, "newpass2")
        page.tap(R.id.btn_login)
        expectToast("两次密码不一致")
        // None of these refusals signed anyone in.
        assertFalse(SessionStore.isLoggedIn())
    }

    @Test
    fun serverRefusalsShowTheServersMessage() {
        val main = launchToMain()
        registeredUser("13500000008")
        val login = openLogin(main)
        var page = page(login).view!!
        page.type(R.id.edt_phone, "13500000008")
        page.type(R.id.edt_msg_code, "wrongpass")
        page.agree()
        page.tap(R.id.btn_login)
        expectToast("密码错误")

        page.tap(R.id.login_psw_code)
        page = page(login).view!!
        page.type(R.id.edt_phone, "13500000008")
        page.tap(R.id.send_msg_code)
        waitUntil { page.text(R.id.send_msg_code) == "60s后重新发送" }
        // Picks a code that surely differs from the issued type-2 code, exactly as in the
        // registration tests.
        page.type(R.id.edt_msg_code, "000000".takeIf { it != server.lastSmsCode("13500000008", 2) } ?: "111111")
        page.tap(R.id.btn_login)
        expectToast("验证码错误")

        // A used phone cannot register again.
        page.tap(R.id.login_psw_register)
        page = page(login).view!!
        page.type(R.id.edt_phone, "13500000008")
        page.tap(R.id.send_msg_code)
        waitUntil { server.lastSmsCode("13500000008", 1) != null && page.text(R.id.send_msg_code) == "60s后重新发送" }
        page.type(R.id.edt_msg_code, server.lastSmsCode("13500000008", 1))
        page.type(R.id.edt_msg_psw, "secret123")
        page.agree()
        page.tap(R.id.btn_login)
        // The server's own message is toasted when a used phone tries to register.
        expectToast("该手机号已注册")
        assertFalse(SessionStore.isLoggedIn())
        // After the refusal the screen stays open and the device stays signed out.
        assertFalse(login.isFinishing)
    }
}
