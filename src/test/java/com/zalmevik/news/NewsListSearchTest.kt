/*
 * Exercises the news list that a Home channel cell opens and the search screen reached from the
 * Home search box. Expected titles are fetched straight from NewsApi through call, so the screens
 * are compared with the server's own data. holder scrolls to a position and lays a RecyclerView
 * out at 1080×1920 so the view holder there exists. pull feeds a three-event touch gesture to the
 * refresh layout. Search history is read from the chip views inside R.id.search_history, in
 * display order.
 */
package com.zalmevik.news

import android.content.Intent
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zalmevik.news.AppTestSupport.call
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.start
import com.zalmevik.news.AppTestSupport.visibleText
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.detail.NewsWebActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.cache.HomeFragment
import com.zalmevik.news.UI.newsList.NewsListActivity
import com.zalmevik.news.UI.search.SearchActivity
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.weight.EmptyRecyclerView
import me.drakeet.multitype.MultiTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewsListSearchTest {

    @Test
    fun channelCellOpensItsNewsListWhichRefreshesLoadsMoreAndOpensARow() {
        val main = launchToMain()
        val list = openChannel(main, 0) as NewsListActivity
        assertTrue(visibleText(list.window.decorView).contains("要闻"))
        val rv = list.findViewById<EmptyRecyclerView>(R.id.mRecyclerView)
        // Page 1 of channel m1, ten per page, is what the list must show.
        val m1 = call<HomeBean> { NewsApi.instance.fetchNewsList("m1", 1, 10, it) }!!.page_data!!.map { it.title }
        waitUntil { titles(rv) == m1 }
        // The pull gestures go to the RecyclerView's parent, the layout that handles refresh and
        // load more.
        val layout = rv.parent as View

        // A pull down reloads page 1 in place.
        val first = (rv.adapter as MultiTypeAdapter).items[0]
        pull(layout, 100f, 500f)
        // A reload replaces the items with new objects, so the identity check shows page 1 was
        // fetched again even though the titles stay the same.
        waitUntil { !visibleText(layout).contains("正在刷新...") && (rv.adapter as MultiTypeAdapter).items[0] !== first }
        assertEquals(m1, titles(rv))

        // A pull up at the end asks for page 2, which is empty: nothing more is asked for.
        holder(rv, m1.size - 1)
        pull(layout, 500f, 100f)
        assertTrue(visibleText(layout).contains("正在加载..."))
        waitUntil { !visibleText(layout).contains("正在加载...") }
        // A second pull up shows no loading text, since the empty page 2 ended paging.
        pull(layout, 500f, 100f)
        assertFalse(visibleText(layout).contains("正在加载..."))
        assertEquals(m1, titles(rv))

        holder(rv, 0).itemView.performClick()
        val news = shadowOf(list).nextStartedActivity
        assertEquals(NewsWebActivity::class.java.name, news.component!!.className)
        // The tapped row's PageData is passed whole as the serializable news_detail extra.
        assertEquals(m1[0], (news.getSerializableExtra("news_detail") as HomeBean.PageData).title)
    }

    @Test
    fun channelWithoutNewsShowsTheEmptyStateAndABadExtraCloses() {
        val main = launchToMain()
        // Cell 5 is a channel the server holds no news for.
        val list = openChannel(main, 5)
        assertTrue(visibleText(list.window.decorView).contains("人物"))
        val rv = list.findViewById<EmptyRecyclerView>(R.id.mRecyclerView)
        // The loading layout hides once the request is answered; only then is the empty state
        // checked.
        waitUntil { list.findViewById<View>(R.id.loading_layout).visibility == View.GONE }
        assertTrue(rv.isEmptyShown())
        assertEquals("暂无数据哦~", rv.emptyMessage)

        // A plain String in the ChannelEntity extra cannot be read as a channel, so the activity
        // toasts and finishes.
        val bad = start(Intent(main, NewsListActivity::class.java).putExtra("ChannelEntity", "m1"))
        assertEquals("数据异常无法解析", ShadowToast.getTextOfLatestToast())
        assertTrue(bad.isFinishing)
    }

    @Test
    fun searchListsMatchesKeepsHistoryChipsAndCancelCloses() {
        val search = openSearch()
        val box = search.findViewById<EditText>(R.id.search_edit)
        val button = search.findViewById<TextView>(R.id.search_clear)
        val results = search.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The server's matches for the key; the test needs at least one so the list comparison
        // means something.
        val expected = call<List<HomeBean.PageData>> { NewsApi.instance.fetchPageDataByKey("供暖", it) }!!.map { it.title }
        assertTrue(expected.isNotEmpty())

        box.setText("供暖")
        assertEquals("搜索", button.text.toString())
        // With text in the box the button reads 搜索 and searches.
        button.performClick()
        waitUntil { results.visibility == View.VISIBLE }
        assertEquals(expected, titles(results))
        assertEquals(listOf("供暖"), chips(search))

        // Enter searches too; the newest key comes first.
        box.setText("政策")
        // Enter is sent as a down and an up event, as a keyboard would.
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitUntil { chips(search) == listOf("政策", "供暖") }
        assertTrue(titles(results).all { it.contains("政策") })

        // A chip searches again and moves to the front.
        chip(search, "供暖").findViewById<View>(R.id.search_history_text).performClick()
        // Tapping an older chip searches its key again, fills the box with it and moves it to the
        // front.
        waitUntil { chips(search) == listOf("供暖", "政策") }
        assertEquals("供暖", box.text.toString())
        assertEquals(expected, titles(results))

        // Its ✕ removes one chip, the clear-all button every chip.
        chip(search, "政策").findViewById<View>(R.id.search_history_clear).performClick()
        // The ✕ removes only its own chip, leaving the order of the rest.
        assertEquals(listOf("供暖"), chips(search))

        // A key that no title holds lists nothing.
        box.setText("火星基地")
        // Keys that match nothing are still stored, so the chip appears while the list stays
        // empty.
        button.performClick()
        waitUntil { chips(search) == listOf("火星基地", "供暖") }
        assertEquals(emptyList<String>(), titles(results))
        search.findViewById<View>(R.id.search_clear_history).performClick()
        assertEquals(emptyList<String>(), chips(search))

        // An empty box hides the results and its button reads 取消, which closes.
        box.setText("")
        // Emptying the box hides the results at once, with no request.
        assertEquals(View.GONE, results.visibility)
        assertEquals("取消", button.text.toString())
        button.performClick()
        assertTrue(search.isFinishing)
    }

    private fun openChannel(main: MainActivity, cell: Int): android.app.Activity {
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        val rv = home.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Waits until item 1 of the Home list, the channel grid, has its tabMenu from the server.
        waitUntil { ((rv.adapter as MultiTypeAdapter).items[1] as HomeBean).tabMenu != null }
        // Item 1 is itself a RecyclerView; its cell-th holder is tapped, and follow returns the
        // activity main started.
        holder(holder(rv, 1).itemView as RecyclerView, cell).itemView.performClick()
        return follow(main)!!
    }

    private fun openSearch(): SearchActivity {
        val main = launchToMain()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        home.view!!.findViewById<View>(R.id.search_text).performClick()
        return follow(main) as SearchActivity
    }

    private fun titles(rv: RecyclerView) =
            (rv.adapter as MultiTypeAdapter).items.filterIsInstance<HomeBean.PageData>().map { it.title }

    private fun chipViews(search: SearchActivity): List<View> {
        val group = search.findViewById<android.view.ViewGroup>(R.id.search_history)
        return (0 until group.childCount).map { group.getChildAt(it) }
    }

    private fun chips(search: SearchActivity) =
            chipViews(search).map { it.findViewById<TextView>(R.id.search_history_text).text.toString() }

    private fun chip(search: SearchActivity, text: String) =
            chipViews(search).first { it.findViewById<TextView>(R.id.search_history_text).text.toString() == text }

    private fun holder(rv: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // Scrolling first puts the position inside the 1920-pixel layout, so its holder is bound.
        rv.scrollToPosition(position)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(position)!!
    }

    private fun pull(layout: View, fromY: Float, toY: Float) {
        // Down, move and up share one downTime t with event times 50 ms apart; a toY below fromY
        // drags upward.
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, toY, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, toY, 0))
    }
}
