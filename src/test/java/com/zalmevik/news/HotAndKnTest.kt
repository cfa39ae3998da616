/*
 * Tests the 热点 tab's news and follow pages, the 地热号 tab's button and account list, and the KN
 * detail screen against the test server. Helpers switch tabs by clicking TabLayoutView children,
 * find fragments by type, and move a SmartRefreshLayout with synthetic finger drags. They read its
 * private refreshing and noMoreData flags by reflection to tell when a load has finished.
 * Preconditions such as KN accounts are created through NewsApi calls. withReviewDone has the
 * server approve applications at once and restores the 60-second review afterwards, because the
 * server and its data last for the whole JVM. Events 1001, 1008 and 1009 are posted by the helpers
 * or the app, and the tests wait for the screens to react.
 */
package com.zalmevik.news

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zalmevik.news.AppTestSupport.call
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.signIn
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.bean.AvatarUrlBean
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.bean.KNBean
import com.zalmevik.news.UI.bean.KNListBean
import com.zalmevik.news.UI.bean.DefaultInfoBean
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.request.KNSubmitDataBean
import com.zalmevik.news.UI.detail.NewsWebActivity
import com.zalmevik.news.UI.knDetail.KNDetailActivity
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.hot.HotFragment
import com.zalmevik.news.UI.main.hotlist.HotListFragment
import com.zalmevik.news.UI.main.kn.HotNumberFragment
import com.zalmevik.news.UI.registerKN.KNRegisterActivity
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.EmptyRecyclerView
import com.zalmevik.news.weight.TabLayoutView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 热点 tab's two news pages, the 地热号 tab and the KN account detail. */
@RunWith(RobolectricTestRunner::class)
class HotAndKnTest {

    @Test
    fun hotNewsPageListsNewsInPagesAndRowsOpenTheNews() {
        val main = launchToMain()
        val page = hotPage(main, 0)
        val list = page.view!!.findViewById<EmptyRecyclerView>(R.id.mRecyclerView)
        val refresh = page.view!!.findViewById<SmartRefreshLayout>(R.id.xrefreshview)
        // The first page holds 10 rows.
        waitUntil { count(list) == 10 }

        // The seed holds 24 hot news: pages of 10 and 4 are appended; an empty page marks the end.
        drag(refresh, -300f)
        waitUntil { count(list) == 20 }
        drag(refresh, -300f)
        waitUntil { count(list) == 24 }
        // All 24 titles are distinct, so the appended pages do not repeat rows.
        assertEquals(24, (0 until 24).map { title(row(list, it)) }.toSet().size)
        drag(refresh, -300f)
        // The third load-more returns an empty page, which sets noMoreData and leaves the count at
        // 24.
        waitUntil { flag(refresh, "noMoreData") }
        assertEquals(24, count(list))

        // A pull down starts again at page 1.
        drag(refresh, 300f)
        waitUntil { count(list) == 10 }

        row(list, 0).performClick()
        val news = follow(main)
        assertTrue(news is NewsWebActivity)
        // The news screen's extra carries the same item whose title row 0 shows.
        assertEquals(title(row(list, 0)), (news!!.intent.getSerializableExtra("news_detail") as HomeBean.PageData).title)
    }

    @Test
    fun followPageNeedsSignInAndListsTheFollowedAccountsNews() {
        val main = launchToMain()
        // Tab index 1 is 热点.
        tab(main, 1)
        val hot = fragment<HotFragment>(main)
        val tab1 = hot.view!!.findViewById<TextView>(R.id.tab1)
        val tab2 = hot.view!!.findViewById<TextView>(R.id.tab2)
        val pager = hot.view!!.findViewById<ViewPager>(R.id.pager)

        // Signed out: choosing 关注 keeps 资讯 and asks for a sign-in; a swipe snaps back.
        tab2.performClick()
        assertTrue(follow(main) is LoginActivity)
        assertTrue(tab1.isSelected)
        // Setting the pager to page 1 directly, as a swipe would, is reverted to 0 and opens the
        // login again.
        pager.currentItem = 1
        assertEquals(0, pager.currentItem)
        assertTrue(follow(main) is LoginActivity)

        // signIn posts event 1001, after which choosing 关注 is allowed.
        signIn("13300001001")
        tab2.performClick()
        assertEquals(1, pager.currentItem)
        assertTrue(tab2.isSelected && !tab1.isSelected)
        val page = hotPage(main, 1)
        val list = page.view!!.findViewById<EmptyRecyclerView>(R.id.mRecyclerView)
        val refresh = page.view!!.findViewById<SmartRefreshLayout>(R.id.xrefreshview)

        // Nothing followed yet: the page shows its empty state.
        drag(refresh, 300f)
        waitUntil { !isRefreshing(refresh) }
        assertEquals(0, count(list))
        // EmptyRecyclerView reports its own empty state and message when the adapter holds no
        // rows.
        assertTrue(list.isEmptyShown())
        assertEquals("暂无数据哦~", list.emptyMessage)

        // Once an account is followed, a refresh lists its news.
        call<String> { NewsApi.instance.followKnh("k2", it) }
        drag(refresh, 300f)
        // Account k2 has 6 news items; the detail test below relies on the same count.
        waitUntil { count(list) == 6 }
        assertFalse(list.isEmptyShown())
        row(list, 0).performClick()
        assertTrue(follow(main) is NewsWebActivity)

        // A sign-in (event 1001) loads the page again, whatever it held: another user, who follows
        // none, gets the empty state; the first user gets the account's news back without a pull.
        signIn("13300001005")
        waitUntil { count(list) == 0 }
        assertTrue(list.isEmptyShown())
        signIn("13300001001")
        waitUntil { count(list) == 6 }
    }

    @Test
    fun knButtonFollowsTheAccountStatus() {
        val main = launchToMain()
        // Tab index 2 is 地热号.
        tab(main, 2)
        val kn = fragment<HotNumberFragment>(main)
        val button = kn.view!!.findViewById<View>(R.id.kn_fragment_register)
        val label = kn.view!!.findViewById<TextView>(R.id.tv_text)
        val refresh = kn.view!!.findViewById<SmartRefreshLayout>(R.id.xrefreshview)

        // Signed out, the button asks for a sign-in.
        button.performClick()
        assertTrue(follow(main) is LoginActivity)

        // Signing in (event 1001) re-checks the status: no account yet.
        val phone = "13300001002"
        signIn(phone)
        waitUntil { label.text == "申请地热号" }
        button.performClick()
        assertTrue(follow(main) is KNRegisterActivity)

        // An application under review: the button does nothing.
        applyForKn(phone, "status@kn-test.local", "状态测试号")
        BusEvent.post(1008) // as the registration form posts it after the submission
        waitUntil { label.text == "申请审核中" }
        button.performClick()
        // While the application is under review, a click starts no screen.
        assertNull(shadowOf(main).nextStartedActivity)

        // Approved: the button opens the write page of the config, fetching the config when the
        // stored one has no such page.
        withReviewDone {
            drag(refresh, 300f)
            waitUntil { label.text == "发布新闻" }
            button.performClick()
            val write = shadowOf(main).nextStartedActivity
            assertEquals(WebActivity::class.java.name, write.component!!.className)
            assertEquals(server.baseUrl() + "pages/knhwrite.html", write.getStringExtra("url"))

            // Clearing url_knhwrite in the stored config makes the click fetch the config from the
            // server first, so the start happens only after that reply.
            SessionStore.saveConfig(SessionStore.getConfig()!!.copy(url_knhwrite = ""))
            button.performClick()
            var fetched: Intent? = null
            // The started intent arrives asynchronously, so it is polled inside the wait; reading
            // it also removes it from Robolectric's queue.
            waitUntil { fetched = shadowOf(main).nextStartedActivity; fetched != null }
            assertEquals(server.baseUrl() + "pages/knhwrite.html", fetched!!.getStringExtra("url"))
        }
    }

    @Test
    fun knListPagesFollowsAndOpensTheAccount() {
        withReviewDone {
            val main = launchToMain()
            // Enough approved accounts for a second page (3 in the seed).
            for (i in 1..8) applyForKn("1330000110$i", "list$i@kn-test.local", "列表测试号$i")
            val phone = "13300001003"
            applyForKn(phone, "lister@kn-test.local", "列表主号")
            tab(main, 2)
            val kn = fragment<HotNumberFragment>(main)
            val list = kn.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
            val refresh = kn.view!!.findViewById<SmartRefreshLayout>(R.id.xrefreshview)
            waitUntil { count(list) == 10 }
            // The total comes from the server, because earlier tests in the same JVM may have
            // added accounts.
            val total = call<KNListBean> { NewsApi.instance.fetchKNList(1, 50, it) }!!.page_data.size
            assertTrue(total > 10)

            // One load-more is expected to bring the rest of the accounts.
            drag(refresh, -300f)
            waitUntil { count(list) == total }
            // Every account name shown is distinct, so the second page does not repeat the first.
            assertEquals(total, (0 until total).map { text(row(list, it), R.id.kn_item_name) }.toSet().size)

            // 去关注 follows the account: the row shows 已关注 and the server counts the follower.
            val first = row(list, 0)
            assertEquals("去关注", text(first, R.id.kn_item_button))
            first.findViewById<View>(R.id.kn_item_button).performClick()
            // Row 0 is account k1, as the server-side check below confirms.
            waitUntil { text(row(list, 0), R.id.kn_item_button) == "已关注" }
            val k1 = call<KNListBean> { NewsApi.instance.fetchKNList(1, 50, it) }!!
                .page_data.first { it.knhid == "k1" }
            assertTrue(k1.isAttention())

            // A row opens the account's detail with its bean.
            row(list, 1).performClick()
            val detail = follow(main)
            assertTrue(detail is KNDetailActivity)
            assertEquals("k2", (detail!!.intent.getSerializableExtra("KNBean") as KNBean).knhid)
            waitUntil { count(detail.findViewById(R.id.mRecyclerView)) == 6 }
        }
    }

    @Test
    fun knDetailShowsTheAccountAndItsFollowMarksTheListRow() {
        withReviewDone {
            val phone = "13300001004"
            val main = launchToMain()
            applyForKn(phone, "detail@kn-test.local", "详情测试号")
            tab(main, 2)
            val kn = fragment<HotNumberFragment>(main)
            val list = kn.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
            // At least 3 rows must exist, so that row 2, account k3, can be opened.
            waitUntil { count(list) >= 3 }
            row(list, 2).performClick()
            val detail = follow(main) as KNDetailActivity

            val seed = call<KNListBean> { NewsApi.instance.fetchKNList(1, 50, it) }!!
                .page_data.first { it.knhid == "k3" }
            assertEquals(seed.name, detail.findViewById<TextView>(R.id.kn_detail_name).text.toString())
            // The detail screen prefixes the seed's values with these labels.
            assertEquals("简介:" + seed.info, detail.findViewById<TextView>(R.id.kn_detail_info).text.toString())
            assertEquals("关注：" + seed.attention, detail.findViewById<TextView>(R.id.kn_detail_attention).text.toString())
            val button = detail.findViewById<TextView>(R.id.kn_detail_button)
            assertEquals("去关注", button.text.toString())

            // The account's 6 news in one page; load-more finds no more; a row opens the news.
            val news = detail.findViewById<EmptyRecyclerView>(R.id.mRecyclerView)
            val refresh = detail.findViewById<SmartRefreshLayout>(R.id.xrefreshview)
            waitUntil { count(news) == 6 }
            // The 6 news items fit in one page, so load-more comes back empty and sets noMoreData.
            drag(refresh, -300f)
            waitUntil { flag(refresh, "noMoreData") }
            assertEquals(6, count(news))
            row(news, 0).performClick()
            assertTrue(follow(detail) is NewsWebActivity)

            // Follow: the button turns to 已关注 and the list row of the KN tab follows (event 1009).
            button.performClick()
            waitUntil { button.text.toString() == "已关注" }
            // Once followed, the button is disabled.
            assertFalse(button.isEnabled)
            // The KN tab's row updates through event 1009, without a reload of the list.
            assertEquals("已关注", text(row(list, 2), R.id.kn_item_button))
        }
    }

    // ---- the app's own controls ----

    private fun tab(main: MainActivity, index: Int) {
        // The child index follows the tab order; the idle lets the fragment transaction finish
        // before the fragment is looked up.
        main.findViewById<TabLayoutView>(R.id.tabview).getChildAt(index).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() throws when none, or more than one, of the fragments has the type.
     */
    private inline fun <reified T> fragment(main: MainActivity): T =
        main.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** The 热点 page (0 资讯, 1 关注) as the tab's pager holds it. */
    private fun hotPage(main: MainActivity, index: Int): HotListFragment {
        // Switches to the 热点 tab only when its fragment is not yet added.
        if (main.supportFragmentManager.fragments.none { it is HotFragment }) tab(main, 1)
        val hot = fragment<HotFragment>(main)
        var page: HotListFragment? = null
        // The pager creates its page fragments on its own schedule, so the wait polls for the
        // fragment whose "type" argument matches and whose view exists.
        waitUntil {
            page = hot.childFragmentManager.fragments.filterIsInstance<HotListFragment>()
                .firstOrNull { it.arguments?.getInt("type") == index && it.view != null }
            page != null
        }
        return page!!
    }

    /**
     * A finger drag over the refresh layout: down pulls to refresh at the top of the list; up scrolls
     * to the end of the list first, as a reader does, and pulls to load more there.
     */
    private fun drag(layout: SmartRefreshLayout, dy: Float) {
        // The layout's first child is taken as the list.
        val list = layout.getChildAt(0) as RecyclerView
        // The list is scrolled to the top for a pull-down and to the end for a pull-up.
        list.scrollBy(0, if (dy > 0) -100_000 else 100_000)
        val t = SystemClock.uptimeMillis()
        // Pull-downs start near the top and pull-ups lower down: with dy -300 the finger goes 400
        // → 250 → 100.
        val y = if (dy > 0) 10f else 400f
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y + dy / 2,
                MotionEvent.ACTION_MOVE to y + dy, MotionEvent.ACTION_UP to y + dy)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, at, 0))
        }
    }

    private fun isRefreshing(layout: SmartRefreshLayout) = flag(layout, "refreshing")
    /**
     * Reads a private SmartRefreshLayout field by name, so the name must match one of its boolean
     * fields.
     */
    private fun flag(layout: SmartRefreshLayout, name: String) =
        SmartRefreshLayout::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(layout)

    /**
     * Counts 0 while the list has no adapter yet.
     */
    private fun count(list: RecyclerView) = list.adapter?.itemCount ?: 0

    /** The row at [index], with the list laid out tall enough to hold every row. */
    private fun row(list: RecyclerView, index: Int): View {
        val spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        // A 20000 px exact height gives every row a bound holder, so any index can be looked up.
        list.measure(spec, View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * News rows show their title in R.id.title, and video rows in R.id.video_title.
     */
    private fun title(row: View) = (row.findViewById<TextView>(R.id.title) ?: row.findViewById(R.id.video_title)).text.toString()

    // ---- preconditions: accounts the server holds ----

    /** Runs [block] with KN applications approved at once, as after the review time. */
    private fun withReviewDone(block: () -> Unit) {
        // A review time of 0 approves applications at once; the finally restores 60, so later
        // tests in the same JVM see the review again.
        server.setKnhReviewSeconds(0)
        try {
            block()
        } finally {
            server.setKnhReviewSeconds(60)
        }
    }

    /** A signed-in user applying for a personal KN account through the API (needs the launch). */
    private fun applyForKn(phone: String, email: String, name: String) {
        // The sign-in, along with its 1001 event, is skipped when this phone is already the stored
        // user.
        if (SessionStore.getUserInfo()?.lguser_mobile != phone) signIn(phone)
        call<DefaultInfoBean> { NewsApi.instance.sendEmailCode(email, 1, it) }
        // The email account is registered with the code the server last issued for that address.
        call<DefaultInfoBean> { NewsApi.instance.registerByEmail(email, server.lastEmailCode(email), "password1", it) }
        // The SMS code for purpose 2 is requested separately from the purpose 1 code used at
        // registration.
        val sms = call<SmsCodeBean> { NewsApi.instance.sendSmsCode(phone, 2, it) }!!
        // The uploaded image's URL fills both image fields of the submission.
        val image = call<AvatarUrlBean> { NewsApi.instance.updateAvatar("aGVsbG8=", it) }!!.info
        call<DefaultInfoBean> {
            NewsApi.instance.submitData(KNSubmitDataBean(email, 1, name, "110101199001011234", image, image,
                phone, server.lastSmsCode(phone, 2), sms.seria_no), it)
        }
    }
}
