/*
 * Drives the home tab against the test server. It launches to the main screen, takes
 * HomeFragment's RecyclerView, and reads the MultiTypeAdapter's items to check the banner, the two
 * menu rows, the title row and the paged feed. Synthetic touches and scrolls drive pull-to-refresh
 * and load-more on the list's parent layout, and the test reads that layout's visible status texts
 * to know when a load is running. Started screens are read from the main activity's shadow rather
 * than launched. The offline tests remove the active network before launching, so the app falls
 * back on what it stored earlier.
 */
package com.zalmevik.news

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import com.zalmevik.news.AppTestSupport.call
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.visibleText
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.detail.NewsWebActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.cache.HomeFragment
import com.zalmevik.news.UI.newsList.NewsListActivity
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.http.NewsApi
import me.drakeet.multitype.MultiTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    /**
     * A getter, so the lazy server is started only when a test reads it.
     */
    private val server get() = AppTestSupport.server


    @Test
    fun homeRefreshesItsRowsPagesTheFeedAndOpensWhatARowNames() {
        val main = launchToMain()
        val rv = homeList(main)
        waitUntil { feed(rv).size == 10 }
        // One 50-item page from the server gives the full ordered list of titles, which each paged
        // state of the feed is compared against.
        val all = call<HomeBean> { NewsApi.instance.fetchHomeFeed(1, 50, it) }!!.page_data!!.map { it.title }
        val rows = rows(rv)
        // The first four rows are fixed: the banner, the six-channel menu, the second menu, and
        // the feed title row.
        assertEquals(listOf("地热供暖季启动", "清洁能源博览会", "地热行业白皮书"), (rows[0] as HomeBean).banner!!.map { it.banner_title })
        assertEquals(listOf("要闻", "政策", "技术", "项目", "视频", "人物"), (rows[1] as HomeBean).tabMenu!!.map { it.menu_name })
        assertEquals(listOf("政策", "技术", "地热地图", "行业白皮书"), (rows[2] as HomeBean).tabMenu!!.map { it.menu_name })
        assertTrue(rows[3] is HomeBean.HomeNewsTitleData)
        assertEquals(all.take(10), feed(rv).map { it.title })

        // A pull down at the top refreshes; page 1 replaces the feed rather than repeating it.
        val first = feed(rv)[0]
        // A downward drag from y 100 to y 500 on the refresh layout, with the list at the top.
        pull(refreshLayout(rv), 100f, 500f)
        assertTrue(visibleText(refreshLayout(rv)).contains("正在刷新..."))
        // The identity check (!==) confirms that the first row is a new object from the reload and
        // not the old row left in place.
        waitUntil { !visibleText(refreshLayout(rv)).contains("正在刷新...") && feed(rv)[0] !== first }
        assertEquals(all.take(10), feed(rv).map { it.title })

        // Reaching the end loads the next page, until a page comes back empty.
        for (size in listOf(20, 26, 26)) {
            scrollToEnd(rv)
            assertTrue(visibleText(refreshLayout(rv)).contains("正在加载..."))
            waitUntil { !visibleText(refreshLayout(rv)).contains("正在加载...") }
            assertEquals(all.take(size), feed(rv).map { it.title })
        }
        scrollToEnd(rv)
        // After the empty page, reaching the end no longer starts a load.
        assertFalse(visibleText(refreshLayout(rv)).contains("正在加载..."))
        assertEquals(26, feed(rv).size)

        // A feed row opens the news page with its item.
        holder(rv, 4).itemView.performClick()
        val news = shadowOf(main).nextStartedActivity
        assertEquals(NewsWebActivity::class.java.name, news.component!!.className)
        assertEquals(feed(rv)[0], news.getSerializableExtra("news_detail"))

        // A banner opens its link.
        bannerPage(holder(rv, 0), "地热供暖季启动").performClick()
        val banner = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, banner.component!!.className)
        assertEquals(server.baseUrl() + "pages/banner-b1.html", banner.getStringExtra("url"))

        // A "news" channel opens its list, any other cell its web address.
        holder(holder(rv, 1).itemView as RecyclerView, 0).itemView.performClick()
        val channel = shadowOf(main).nextStartedActivity
        assertEquals(NewsListActivity::class.java.name, channel.component!!.className)
        assertEquals("m1", (channel.getSerializableExtra("ChannelEntity") as ChannelEntity).menu_id)
        // The third cell of the second menu row has no channel list, so it opens its web address.
        holder(holder(rv, 2).itemView.findViewById(R.id.home_video_recommend_recycler), 2).itemView.performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals(server.baseUrl() + "pages/map.html", web.getStringExtra("url"))
    }

    @Test
    fun offlineHomeShowsWhatTheLastRunKept() {
        val online = launchToMain()
        val first = homeList(online)
        // The wait also requires the three header rows to be filled, so that the run has stored
        // them along with the feed.
        waitUntil { feed(first).size == 10 && rows(first).take(3).all { (it as HomeBean).banner != null || it.tabMenu != null } }
        val kept = feed(first).map { it.title }
        online.finish()

        // Removing the active network takes effect for the launch that follows.
        offline()
        val rv = homeList(launchToMain())
        waitUntil { feed(rv).isNotEmpty() }
        val rows = rows(rv)
        assertEquals(3, (rows[0] as HomeBean).banner!!.size)
        assertEquals(listOf("要闻", "政策", "技术", "项目", "视频", "人物"), (rows[1] as HomeBean).tabMenu!!.map { it.menu_name })
        assertEquals(listOf("政策", "技术", "地热地图", "行业白皮书"), (rows[2] as HomeBean).tabMenu!!.map { it.menu_name })
        assertEquals(kept, feed(rv).map { it.title })
    }

    @Test
    fun offlineHomeWithNothingKeptSaysSo() {
        offline()
        val main = launchToMain()
        val rv = homeList(main)
        // With nothing stored and no network, the only sign is this toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "暂无新闻" }
        assertTrue(feed(rv).isEmpty())
        // The menu row shows eight inert placeholders.
        val menu = holder(rv, 1).itemView as RecyclerView
        // The menu row falls back to eight placeholder cells.
        assertEquals(8, menu.adapter!!.itemCount)
        val cell = holder(menu, 0).itemView
        assertEquals("地热资讯", cell.findViewById<TextView>(R.id.home_tab_menu_sub_text).text.toString())
        cell.performClick()
        // A placeholder cell starts no screen.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    private fun offline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    private fun homeList(main: MainActivity): RecyclerView {
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        return home.view!!.findViewById(R.id.mRecyclerView)
    }

    /**
     * The list's parent is the refresh layout that shows the loading and refreshing texts.
     */
    private fun refreshLayout(rv: RecyclerView) = rv.parent as View

    private fun rows(rv: RecyclerView): List<Any?> = (rv.adapter as MultiTypeAdapter).items

    private fun feed(rv: RecyclerView) = rows(rv).filterIsInstance<HomeBean.PageData>()

    private fun holder(rv: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // Scrolling and then laying out binds a holder at that position; the !! fails if the
        // position still has none.
        rv.scrollToPosition(position)
        layOut(rv)
        return rv.findViewHolderForAdapterPosition(position)!!
    }

    private fun layOut(rv: RecyclerView) {
        // The list is measured and laid out as a 1080×1920 screen, so that scrolls and holder
        // lookups work against real bounds.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
    }

    private fun scrollToEnd(rv: RecyclerView) {
        layOut(rv)
        // A scroll far larger than any content reaches the last row, which starts load-more.
        rv.scrollBy(0, 1_000_000)
    }

    private fun bannerPage(holder: RecyclerView.ViewHolder, title: String): View {
        // The banner's first child is taken as its ViewPager, whose children are the page views.
        val pager = holder.itemView.findViewById<BGABanner>(R.id.item_home_banner).getChildAt(0) as ViewPager
        return (0 until pager.childCount).map { pager.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.sub_home_banner_text).text == title }
    }

    private fun pull(layout: View, fromY: Float, toY: Float) {
        // All three events share one down time, so they form a single gesture, with the move 50 ms
        // and the lift 100 ms after the press.
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, toY, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, toY, 0))
    }
}
