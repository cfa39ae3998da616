/*
 * Runs the app from its launch screen through the privacy consent to the main screen's tabs and
 * the ways of leaving it. passTime moves the clock so the splash countdown can be checked second
 * by second, and follow returns the activity another activity started. Tab switches go through
 * clickTab, which idles the main looper so the fragment transaction has run before shownFragment
 * picks the single visible fragment in fl_content. Server config changed for one test is set back
 * in finally, as the server outlives each test.
 */
package com.zalmevik.news

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launch
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.passTime
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.visibleText
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.cache.HomeFragment
import com.zalmevik.news.UI.main.hot.HotFragment
import com.zalmevik.news.UI.main.kn.HotNumberFragment
import com.zalmevik.news.UI.main.mine.MineFragment
import com.zalmevik.news.UI.main.web.Tab2WebFragment
import com.zalmevik.news.UI.main.web.TabWebFragment
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.PrivacyDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The splash, the privacy consent, the main screen's tabs, and leaving the app. */
@RunWith(RobolectricTestRunner::class)
class SplashConsentTabsTest {

    // ------------------------------------------------------------------ splash

    @Test
    fun splashCountsDownOnceTheTokenIsInThenOpensMain() {
        val splash = launch()
        val skip = splash.findViewById<TextView>(R.id.load_skip)
        // The skip button appears only once the token request has been answered, which starts the
        // countdown.
        waitUntil { skip.visibility == View.VISIBLE }
        // Whole seconds left, truncated: 3s, or 2s when a frame has passed since the start.
        val first = skip.text.toString()
        assertTrue(first, first == "3s 跳过" || first == "2s 跳过")
        passTime(1000)
        // first[0] - 1 steps the leading digit down by one: 3s 跳过 becomes 2s 跳过 after 1000 ms.
        assertEquals("${first[0] - 1}s 跳过", skip.text.toString())
        passTime(2000)
        // Two more seconds run the countdown out, finishing the splash and starting MainActivity.
        assertTrue(splash.isFinishing)
        assertTrue(follow(splash) is MainActivity)
    }

    @Test
    fun skipOpensMainAtOnce() {
        val splash = launch()
        val skip = splash.findViewById<TextView>(R.id.load_skip)
        waitUntil { skip.visibility == View.VISIBLE }
        skip.performClick()
        assertTrue(splash.isFinishing)
        assertTrue(follow(splash) is MainActivity)
    }

    @Test
    fun aFailedTokenRequestStillCountsDownToMain() {
        // The server drops token requests; the splash must still show skip and reach main after
        // its three seconds.
        server.setDropping("token", true)
        try {
            val splash = launch()
            waitUntil { splash.findViewById<View>(R.id.load_skip).visibility == View.VISIBLE }
            passTime(3000)
            assertTrue(follow(splash) is MainActivity)
        } finally {
            server.setDropping("token", false)
        }
    }

    // ------------------------------------------------------------------ privacy consent

    @Test
    fun firstStartAsksForConsentWhichIsStoredAndNotAskedAgain() {
        val main = mainWithoutConsent()
        val dialog = ShadowDialog.getLatestDialog() as PrivacyDialog
        assertTrue(dialog.isShowing)

        // The policy link opens the config's privacy page.
        val message = dialog.findViewById<TextView>(R.id.message)
        (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }.onClick(message)
        // single fails unless the message holds exactly one link; clicking it opens WebActivity at
        // the config's privacy URL.
        val policy = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, policy.component!!.className)
        assertEquals(SessionStore.getConfig()!!.url_privacy, policy.getStringExtra("url"))

        dialog.findViewById<View>(R.id.bt_confirm).performClick()
        assertFalse(dialog.isShowing)
        // Here isFirstLaunch reads true once consent is given; the cancel test below sees false.
        assertTrue(SessionStore.isFirstLaunch())

        // The count of shown dialogs before the second launch lets the test prove no new consent
        // dialog appears.
        val shown = ShadowDialog.getShownDialogs().size
        val again = launchToMain()
        assertFalse(again.isFinishing)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun cancellingTheConsentLeaves() {
        val main = mainWithoutConsent()
        val dialog = ShadowDialog.getLatestDialog() as PrivacyDialog
        dialog.findViewById<View>(R.id.bt_cancel).performClick()
        assertFalse(dialog.isShowing)
        // Cancelling finishes the main screen and stores no consent.
        assertTrue(main.isFinishing)
        assertFalse(SessionStore.isFirstLaunch())
    }

    // ------------------------------------------------------------------ tabs

    @Test
    fun nativeTabsShowTheirFragmentsAndMinePostsEvent1005() {
        val main = launchToMain()
        assertEquals(listOf("首页", "热点", "地热号", "我的"), tabTitles(main))
        assertTrue(shownFragment(main) is HomeFragment)
        // The recorder sits on the default bus only around the tab clicks; finally unregisters it
        // so it does not linger into later tests.
        val events = EventRecorder().also { EventBus.getDefault().register(it) }
        try {
            clickTab(main, 1)
            assertTrue(shownFragment(main) is HotFragment)
            clickTab(main, 2)
            assertTrue(shownFragment(main) is HotNumberFragment)
            // 1005 must be posted only by the 我的 tab, not by the other tabs.
            assertFalse(1005 in events.codes)
            clickTab(main, 3)
            assertTrue(shownFragment(main) is MineFragment)
            assertTrue(1005 in events.codes)
        } finally {
            EventBus.getDefault().unregister(events)
        }
        clickTab(main, 0)
        assertTrue(shownFragment(main) is HomeFragment)
        // The four tab fragments share fl_content and are hidden and shown rather than replaced,
        // so going back to Home adds no fragment.
        assertEquals(4, main.supportFragmentManager.fragments.count { it.id == R.id.fl_content })
    }

    @Test
    fun aTabBadgeSitsOnItsIconAndARecreatedToolbarKeepsOneSpacer() {
        val main = launchToMain()
        val tab = tabview(main).getChildAt(0) as ViewGroup
        val item = tab.getChildAt(0)
        val badge = tab.getChildAt(1).apply { visibility = View.VISIBLE }
        // Measuring and laying out the tab again at its own size applies the now visible badge's
        // layout.
        tab.measure(View.MeasureSpec.makeMeasureSpec(tab.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tab.height, View.MeasureSpec.EXACTLY))
        tab.layout(tab.left, tab.top, tab.right, tab.bottom)
        assertEquals(badge.layoutParams.width, badge.width)
        // The badge keeps its set width, stays within the tab and starts inside the icon item's
        // horizontal span.
        assertTrue(badge.right <= tab.width && badge.left in item.left until item.right)

        clickTab(main, 2)
        val kn = shownFragment(main)
        val bar = kn.view!!.findViewById<ViewGroup>(R.id.toolbar_layout)
        val children = bar.childCount
        // Detaching and attaching runs the fragment's view creation again; the toolbar read before
        // must keep the same number of children.
        main.supportFragmentManager.beginTransaction().detach(kn).commitNow()
        main.supportFragmentManager.beginTransaction().attach(kn).commitNow()
        assertEquals(children, bar.childCount)
    }

    @Test
    fun belowVersion50TheWebTabsLoadTheirPages() {
        // A txt_welcome_ver below 50 switches the middle tabs to web pages; finally restores 60
        // even if the launch fails.
        server.setConfigValue("txt_welcome_ver", "40")
        val main = try {
            launchToMain()
        } finally {
            server.setConfigValue("txt_welcome_ver", "60")
        }
        val config = SessionStore.getConfig()!!
        assertEquals(listOf("首页", "会员", "云展", "我的"), tabTitles(main))
        clickTab(main, 1)
        val member = shownFragment(main) as Tab2WebFragment
        // Each web tab loads its own URL from the config into its WebView.
        assertEquals(config.url_tabweb2, shadowOf(member.view!!.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        clickTab(main, 2)
        val expo = shownFragment(main) as TabWebFragment
        assertEquals(config.url_tabweb, shadowOf(expo.view!!.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        clickTab(main, 3)
        assertTrue(shownFragment(main) is MineFragment)
    }

    // ------------------------------------------------------------------ leaving

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val main = launchToMain()
        // The first back only shows the toast and leaves the screen open.
        pressBack(main)
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // A second back within two seconds finishes the main screen.
        pressBack(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun homeKeyFinishesEveryOpenScreen() {
        val main = launchToMain()
        clickTab(main, 3)
        main.findViewById<View>(R.id.mine_header_layout).performClick()
        val login = follow(main) as LoginActivity
        // ACTION_CLOSE_SYSTEM_DIALOGS with reason homekey is the broadcast a Home key press sends;
        // every open screen, here main and login, must finish.
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey")
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
        assertTrue(login.isFinishing)
    }

    // ------------------------------------------------------------------ helpers

    class EventRecorder {
        /**
         * Codes in the order events arrived; nullable because the event's code is typed that way.
         */
        val codes = mutableListOf<Int?>()

        @Subscribe
        fun onEvent(event: BusEvent) {
            codes += event.code
        }
    }

    /** From the launch to the main screen, leaving the consent dialog open. */
    private fun mainWithoutConsent(): MainActivity {
        val splash = launch()
        var main: Activity? = null
        // Each poll moves the clock 500 ms so the splash can count down; follow returns null until
        // it has started the next screen.
        waitUntil { passTime(500); main = follow(splash); main != null }
        return main as MainActivity
    }

    private fun tabview(main: MainActivity) = main.findViewById<com.zalmevik.news.weight.TabLayoutView>(R.id.tabview)

    private fun tabTitles(main: MainActivity) = visibleText(tabview(main))

    private fun clickTab(main: MainActivity, index: Int) {
        tabview(main).getChildAt(index).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shownFragment(main: MainActivity): Fragment =
        main.supportFragmentManager.fragments.single { it.id == R.id.fl_content && !it.isHidden }

    private fun pressBack(main: MainActivity) {
        // Back is sent as a down and an up event, as the hardware key would.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
}
