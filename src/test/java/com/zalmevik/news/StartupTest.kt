/*
 * Launches the app and checks three things: the first activity is the splash screen, the running
 * Application is the app's own class, and the session store ends up holding a token starting with
 * "Token " and a config, which waitUntil retries until both hold.
 */
package com.zalmevik.news

import com.zalmevik.news.AppTestSupport.launch
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.load.LoadActivity
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.util2.SessionStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun launchIntentOpensTheSplashInsideTheApplicationAndFetchesTokenAndConfig() {
        val activity = launch()
        assertTrue(activity is LoadActivity)
        assertTrue(RuntimeEnvironment.getApplication() is MineApplication)
        waitUntil { SessionStore.getTokenBase64().startsWith("Token ") && SessionStore.getConfig() != null }
    }

}
