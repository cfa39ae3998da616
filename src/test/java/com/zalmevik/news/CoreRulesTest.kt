package com.zalmevik.news

import android.provider.Settings
import android.view.View
import com.zalmevik.news.AppTestSupport.passTime
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.bean.HomeBannerBean
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.load.LoadContract
import com.zalmevik.news.UI.main.cache.HomeCache
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.util2.CountdownTimer
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.AutoExtViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 4: the rules of the common classes that the jobs stand on. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun sessionIsSavedReadBackAndCleared() {
        assertFalse(SessionStore.isLoggedIn())
        val user = UserInfoBean("Li", "", "u7", "t7", "13100000002", 1)
        SessionStore.saveUserInfo(user)
        SessionStore.saveUserToken(user.lguser_token)
        assertEquals(user, SessionStore.getUserInfo())
        assertTrue(SessionStore.isLoggedIn())

        SessionStore.clearUserInfo()
        assertNull(SessionStore.getUserInfo())
        assertFalse(SessionStore.isLoggedIn())
    }

    @Test
    fun searchHistoryKeepsTheTenNewestFirstWithoutRepeats() {
        (1..12).forEach { SessionStore.addSearchHistory("q$it") }
        assertEquals((12 downTo 3).map { "q$it" }, SessionStore.getSearchHistory())

        SessionStore.addSearchHistory("q5")
        SessionStore.removeSearchHistory("q12")
        assertEquals(listOf("q5", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3"), SessionStore.getSearchHistory())

        SessionStore.removeSearchHistory()
        assertEquals(emptyList<String>(), SessionStore.getSearchHistory())
    }

    @Test
    fun countdownTicksEveryIntervalThenFinishesUnlessCancelled() {
        val ticks = mutableListOf<Long>()
        var finished = 0
        val timer = object : CountdownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) { ticks += millisUntilFinished }
            override fun onFinish() { finished++ }
        }
        timer.start()
        passTime(2500)
        assertEquals(listOf(3000L, 2000L, 1000L), ticks)
        assertEquals(0, finished)
        passTime(500)
        assertEquals(1, finished)

        ticks.clear()
        timer.start()
        passTime(1500)
        timer.cancel()
        passTime(3000)
        assertEquals(listOf(3000L, 2000L), ticks)
        assertEquals(1, finished)
    }

    @Test
    fun homeCacheReadsBackEachListUnderTheKeysTheHomeScreenUses() {
        val key = "home_new_tag"
        val menu = arrayListOf(ChannelEntity("要闻", "m1", null, "news", null))
        val video = arrayListOf(ChannelEntity("视频", "v1", null, "web", "http://localhost/v1"))
        val banners = arrayListOf(HomeBannerBean("b1", "Banner", "http://localhost/b1.png", "http://localhost/b1"))
        val feed = HomeBean(total = 3, current_page = 1)
        HomeCache(MineApplication.instance).apply {
            saveMenu(menu)
            saveVideoRecommend(video)
            saveBanners(key, banners)
            saveMenuList(key, feed)
        }

        // As after a restart: a new cache over the same store.
        val reopened = HomeCache(MineApplication.instance)
        assertEquals(menu, reopened.getMenu(key))
        assertEquals(video, reopened.getVideoRecommend(key))
        assertEquals(banners, reopened.getBanners(key))
        assertEquals(feed, reopened.getMenuList(key))

        reopened.clear()
        val emptied = HomeCache(MineApplication.instance)
        assertNull(emptied.getMenu(key))
        assertNull(emptied.getBanners(key))
        assertNull(emptied.getMenuList(key))
    }

    @Test
    fun aReplyAfterTheScreenIsGoneReachesNoView() {
        server
        // A device has an id, which every request carries (as AppTestSupport.launch sets it).
        Settings.Secure.putString(MineApplication.instance.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        val calls = mutableListOf<String>()
        val presenter = presenterOfAGoneScreen(calls)
        repeat(50) { if (presenter.view != null) { System.gc(); Thread.sleep(20) } }
        assertNull(presenter.view)

        presenter.requestToken()
        // The token is still stored; no screen is told.
        waitUntil { SessionStore.getTokenBase64().startsWith("Token ") }
        assertEquals(emptyList<String>(), calls)
    }

    /** A splash presenter whose view nobody else holds any more. */
    private fun presenterOfAGoneScreen(calls: MutableList<String>) =
        LoadContract.LoadPresenter(object : LoadContract.LoadView {
            override fun onDataError(message: String?) { calls += "error" }
            override fun onDataLoaded() { calls += "loaded" }
            override fun isComplete() = true
        })

    @Test
    fun historyChipsMeasureTheRowsTheyAreLaidOutIn() {
        val app = MineApplication.instance
        val chips = AutoExtViewGroup(app, null)
        val long = View(app).apply { minimumWidth = 300; minimumHeight = 40 }
        val short = View(app).apply { minimumWidth = 50; minimumHeight = 40 }
        chips.addView(long)
        chips.addView(short)
        chips.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0)
        chips.layout(0, 0, 200, chips.measuredHeight)
        // The over-wide first chip fills row 0, the next one goes to row 1, and the height ends there.
        assertEquals(0, long.top)
        assertEquals(chips.measuredHeight, short.bottom)
    }
}
