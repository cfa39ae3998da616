/*
 * Checks two replies the network layer handles without any screen's help: a rejected user token
 * ends the session and opens login, and an expired access token is replaced. Each test opens a tab
 * whose fragment sends a request, then waits for SessionStore to change.
 */
package com.zalmevik.news

import android.os.Looper
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.signIn
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.util2.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The two server replies the network layer acts on by itself (the start is in StartupTest). */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Test
    fun aSignedInCallWithAnInvalidUserTokenEndsTheSessionAndOpensLogin() {
        val main = launchToMain()
        clickTab(main, 3) // 我的, which listens for event 1003
        signIn("13100000001")
        // The server no longer knows the session (e.g. it ended on another device).
        SessionStore.saveUserToken("13100000001-ended")

        clickTab(main, 2) // 地热号 asks the signed-in-only /knhStatus
        // The request and its handling are asynchronous, so the test polls the session.
        waitUntil { !SessionStore.isLoggedIn() }
        assertNull(SessionStore.getUserInfo())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun anExpiredAccessTokenIsReplacedByANewOne() {
        val main = launchToMain()
        val before = SessionStore.getTokenBase64()
        assertTrue(before.startsWith("Token "))
        server.expireTokens()

        clickTab(main, 1) // 热点 asks /hotNews, which now gets 402
        // Only a change is awaited; the new token must still start with Token and differ from the
        // old one.
        waitUntil { SessionStore.getTokenBase64() != before }
        assertTrue(SessionStore.getTokenBase64().startsWith("Token "))
        assertNotEquals(before, SessionStore.getTokenBase64())
    }

    private fun clickTab(main: MainActivity, index: Int) {
        // The idle runs the tab's transaction and lets its fragment send its request.
        main.findViewById<com.zalmevik.news.weight.TabLayoutView>(R.id.tabview).getChildAt(index).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
