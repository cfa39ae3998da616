package com.zalmevik.news

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import com.github.barteksc.pdfviewer.PDFView
import com.quadario.common.utils.TextHelper
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launch
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.passTime
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.signIn
import com.zalmevik.news.AppTestSupport.start
import com.zalmevik.news.AppTestSupport.visibleText
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.bean.PreviewImageBean
import com.zalmevik.news.UI.detail.NewsWebActivity
import com.zalmevik.news.UI.dialog.ShareDialog
import com.zalmevik.news.UI.load.LoadActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.cache.HomeFragment
import com.zalmevik.news.UI.preview.PhotoPreviewFragment
import com.zalmevik.news.UI.preview.PreviewActivity
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.util2.CacheUtils
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.TabLayoutView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import wendu.webviewjavascriptbridge.WVJBWebView
import java.io.File

/** Web pages, PDF links, the news page with its bridge and sharing, the photo preview. */
@RunWith(RobolectricTestRunner::class)
class WebDetailPreviewTest {

    /**
     * A getter, so each read gives the Application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun webPageLoadsKeepsAShortTitleAndRoutesLinks() {
        val main = launchToMain()
        // The fourth tab; idling the main looper runs the posted fragment switch so that only its
        // fragment is visible.
        main.findViewById<TabLayoutView>(R.id.tabview).getChildAt(3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val mine = main.supportFragmentManager.fragments.first { it.isVisible }
        val rows = mine.view!!.findViewById<RecyclerView>(R.id.recycler)
        // A measure spec of 0 is UNSPECIFIED with size 0; the layout into a 1080x1920 frame then
        // binds the first rows.
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 1920)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // 关于我们
        // follow gives the activity main started, so the cast fails at once if the row opened
        // anything else.
        val web = follow(main) as WebActivity
        val webView = web.findViewById<WVJBWebView>(R.id.web_view)
        val about = server.baseUrl() + "pages/about.html"
        assertEquals(about, shadowOf(webView).lastLoadedUrl)
        assertEquals("关于我们", centerTitle(web))

        // The page's own title, cut to 6 characters.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "关于地热加平台与团队")
        // A 10-character title is cut to its first 6 characters plus "...", while the 4-character
        // title below is shown whole.
        assertEquals("关于地热加平...", centerTitle(web))
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "关于我们")
        assertEquals("关于我们", centerTitle(web))
        // Finishing the page is what hides the loading overlay.
        shadowOf(webView).webViewClient.onPageFinished(webView, about)
        assertEquals(View.GONE, web.findViewById<View>(R.id.loading_layout).visibility)

        val client = shadowOf(webView).webViewClient
        // Ordinary links load in the page; the app schemes of absent apps too.
        assertFalse(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "pages/user.html"))
        // With no app installed for this scheme, the link stays in the page and no intent is
        // started, as the null check below shows.
        assertFalse(client.shouldOverrideUrlLoading(webView, "taobao://item.taobao.com/item.htm?id=1"))
        assertNull(shadowOf(web).nextStartedActivity)
        // An installed Taobao or Alipay takes its link.
        for (pkg in listOf("com.taobao.taobao", "com.eg.android.AlipayGphone")) {
            // Registers both packages with the shadow package manager, so the app's
            // installed-check finds them.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "taobao://item.taobao.com/item.htm?id=1"))
        // nextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the call just before it.
        assertEquals("taobao://item.taobao.com/item.htm?id=1", shadowOf(web).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=1"))
        assertEquals("alipays://platformapi/startApp?appId=1", shadowOf(web).nextStartedActivity.dataString)
        // The app's own scheme is handed to the system and the page stays.
        assertTrue(client.shouldOverrideUrlLoading(webView, "zalmevik://news/1"))
        assertFalse(web.isFinishing)
        // A weixin or .apk link is handed over and the page closes.
        assertTrue(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "download/app_release.apk"))
        assertTrue(web.isFinishing)
    }

    @Test
    fun welcomePageWalksBackThroughItsHistoryThenOpensMain() {
        launchToMain() // stores the config the next start's splash shows
        // A second launch in the same test, whose splash shows the stored config.
        val splash = launch() as LoadActivity
        splash.findViewById<View>(R.id.iv_splash).performClick()
        val web = follow(splash) as WebActivity
        val webView = web.findViewById<WVJBWebView>(R.id.web_view)
        val welcome = server.baseUrl() + "pages/welcome.html"
        assertEquals(welcome, shadowOf(webView).lastLoadedUrl)
        // The user follows a link in the page.
        shadowOf(webView).pushEntryToHistory(welcome)
        shadowOf(webView).pushEntryToHistory(server.baseUrl() + "pages/user.html")

        web.onBackPressed()
        assertEquals(welcome, webView.url)
        assertFalse(web.isFinishing)
        // With only welcome.html left there is nothing to go back to, so back starts the main
        // screen and finishes.
        web.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)
        assertTrue(web.isFinishing)
    }

    @Test
    fun pdfBannerIsDownloadedAndShownInThePdfView() {
        val main = launchToMain()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        val list = home.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Item 0 of the feed is a HomeBean whose banner is filled only after a reply.
        waitUntil { ((list.adapter as MultiTypeAdapter).items[0] as HomeBean).banner != null }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Relies on the banner's first child being its ViewPager.
        val pager = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<BGABanner>(R.id.item_home_banner).getChildAt(0) as ViewPager
        // Jumps to the third page without animation; the pager keeps only the pages next to the
        // current one as children, and the measure and layout below give them a size.
        pager.setCurrentItem(2, false)
        pager.measure(0, 0)
        pager.layout(0, 0, 1080, 400)
        (0 until pager.childCount).map { pager.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.sub_home_banner_text).text == "地热行业白皮书" }.performClick()
        val web = follow(main) as WebActivity
        val url = server.baseUrl() + "docs/whitepaper.pdf"
        // url is the activity's own value, not the WebView's, which the PDF path leaves hidden.
        assertEquals(url, web.url)

        val pdfView = web.findViewById<PDFView>(R.id.pdfView)
        assertEquals(View.VISIBLE, pdfView.visibility)
        assertEquals(View.GONE, web.findViewById<View>(R.id.web_view).visibility)
        // Load complete hides the loading overlay.
        waitUntil { web.findViewById<View>(R.id.loading_layout).visibility == View.GONE }
        // The downloaded PDF is cached under the name TextHelper.getFileName gives for the url and
        // must not be empty.
        assertTrue(File(CacheUtils.getCacheDir(web), TextHelper.getFileName(url)).length() > 0)
    }

    @Test
    fun aPdfLinkThatIsNoPdfEndsInAPageErrorThatAlsoHidesTheOverlay() {
        val main = launchToMain()
        val web = start(Intent(main, WebActivity::class.java).putExtra("url", server.baseUrl() + "pages/about.html?as=pdf")) as WebActivity
        // The only check is that this wait succeeds; waitUntil fails the test if the overlay
        // stays.
        waitUntil { web.findViewById<View>(R.id.loading_layout).visibility == View.GONE }
    }

    @Test
    fun newsPageCarriesTheTokenSharesAndOpensThePreviewFromTheBridge() {
        val main = launchToMain()
        // Signing in supplies the lguser_token that the news url below must carry.
        val user = signIn("13400000911")
        val news = openNews(main)
        val item = homeItem(main)
        val webView = news.findViewById<WVJBWebView>(R.id.web_view)
        val loaded = shadowOf(webView).lastLoadedUrl
        // The news id selects the page, and the token and click_type ride along as query
        // parameters.
        assertEquals(server.baseUrl() + "news/${item.id}.html?lgtoken=${user.lguser_token}&click_type=android", loaded)
        assertEquals(item.title, centerTitle(news))

        // Share: WeChat, Moments and QQ through the share service, with link, title and picture.
        ShadowLog.clear()
        news.findViewById<View>(R.id.right_text).performClick()
        val dialog = ShadowDialog.getLatestDialog() as ShareDialog
        for (id in listOf(R.id.share_weixin, R.id.share_pengyouquan, R.id.share_qq)) {
            // Sharing may close the dialog, so the share button reopens it before each target.
            if (!dialog.isShowing) news.findViewById<View>(R.id.right_text).performClick()
            (ShadowDialog.getLatestDialog() as ShareDialog).findViewById<View>(id)!!.performClick()
            // Runs the posted share result so its toast exists.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
        }
        val shares = ShadowLog.getLogsForTag("UMShare").map { it.msg }
        // Each log line is cut between "share to " and the next colon, so "share to QQ: url=..."
        // gives "QQ".
        assertEquals(listOf("WEIXIN", "WEIXIN_CIRCLE", "QQ"), shares.map { it.substringAfter("share to ").substringBefore(":") })
        assertTrue(shares.all { it.contains("url=$loaded") && it.contains("title=${item.title}") && it.contains("image=${item.image}") })

        // The page's script asks for the preview of its second picture.
        val second = server.baseUrl() + "images/preview-2.png"
        // current is the second of two urls, so the preview should open at index 1.
        bridgeCall(webView, "previewImage", """{"current":"$second","urls":["${item.image}","$second"]}""")
        val preview = shadowOf(news).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        // The preview gets the whole list in order, plus the index of the picture asked for.
        val pictures = preview.getParcelableArrayListExtra<PreviewImageBean>("preview_data")!!
        assertEquals(listOf(item.image, second), pictures.map { it.url })
        assertEquals(1, preview.getIntExtra("preview_index", -1))

        // Title and links follow the web page's rules; a weixin link closes the page.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "地热供暖季正式启动")
        assertEquals("地热供暖季正...", centerTitle(news))
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, server.baseUrl() + "news/x.html"))
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "weixin://dl/business"))
        assertTrue(news.isFinishing)
    }

    @Test
    fun aDownloadNoAppCanOpenLeavesTheNewsPageOpen() {
        val news = openNews(launchToMain())
        shadowOf(app).checkActivities(true) // an unresolved intent throws, as on a device
        shadowOf(news.findViewById<WVJBWebView>(R.id.web_view)).downloadListener
                .onDownloadStart(server.baseUrl() + "docs/whitepaper.pdf", "", "", "application/pdf", 1)
        assertNull(shadowOf(news).nextStartedActivity)
        assertFalse(news.isFinishing)
    }

    @Test
    fun previewPagesThroughThePicturesAndSavesOneOnALongPress() {
        val main = launchToMain()
        val news = openNews(main)
        val item = homeItem(main)
        val second = server.baseUrl() + "images/preview-2.png"
        bridgeCall(news.findViewById(R.id.web_view), "previewImage", """{"current":"$second","urls":["${item.image}","$second"]}""")
        val preview = follow(news) as PreviewActivity
        // Searched from the window's root, since the preview pager has no id used here.
        val pager = findPager(preview.window.decorView)!!
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        // Idling lets the pager create the fragment for page 0, which the search below needs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pager.currentItem)
        val page = preview.supportFragmentManager.fragments.filterIsInstance<PhotoPreviewFragment>()
                .first { (it.beanViewInfo as PreviewImageBean).url == item.image }

        // A long press on the photo opens a menu dialog, and its save entry is tapped; the menu
        // must list that entry first.
        val save = {
            page.view!!.findViewById<View>(R.id.photoView).performLongClick()
            val menu = ShadowDialog.getLatestDialog()
            assertTrue(visibleText(menu.window!!.decorView).contains("保存图片"))
            findText(menu.window!!.decorView, "保存图片")!!.performClick()
        }
        // Where the file can't be written, nothing is said to be saved.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Saved names are JPEG_down plus one digit, as the last assertion checks, so directories
        // holding all ten names leave no file to create.
        val blocked = (0..9).map { File(pictures, "JPEG_down$it.jpg").apply { mkdirs() } }
        save()
        // runCatching swallows the wait's failure after 3000, so the null check that follows
        // decides the case.
        runCatching { waitUntil(3000) { ShadowToast.getTextOfLatestToast() != null } }
        assertNull(ShadowToast.getTextOfLatestToast())
        // With the names freed, the next save can write and reports the saved file's path in a
        // toast.
        blocked.forEach { it.delete() }
        save()
        waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith(".jpg") == true }
        // The toast text is the file's full path, so its parent and name can be checked.
        val saved = File(ShadowToast.getTextOfLatestToast())
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath, saved.parent)
        assertTrue(saved.name.matches(Regex("JPEG_down[0-9]\\.jpg")))
        assertTrue(saved.length() > 0)
    }

    private fun centerTitle(activity: Activity) = activity.findViewById<TextView>(R.id.center_title).text.toString()

    private fun homeList(main: MainActivity): RecyclerView {
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        return home.view!!.findViewById(R.id.mRecyclerView)
    }

    /**
     * The tests compare this item with the page openNews opens, so they expect the first feed item
     * to be the row tapped there.
     */
    private fun homeItem(main: MainActivity) =
            (homeList(main).adapter as MultiTypeAdapter).items.filterIsInstance<HomeBean.PageData>().first()

    /** The first feed row of the Home tab, tapped. */
    private fun openNews(main: MainActivity): NewsWebActivity {
        val list = homeList(main)
        waitUntil { (list.adapter as MultiTypeAdapter).items.any { it is HomeBean.PageData } }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // scrollToPosition takes effect only on the next layout, hence the second layout call
        // before the holder at position 4 is looked up.
        list.scrollToPosition(4)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        return follow(main) as NewsWebActivity
    }

    /** What the page's script does: window.WebViewJavascriptBridge.callHandler(name, data). */
    private fun bridgeCall(webView: WVJBWebView, name: String, json: String) {
        // The bridge registers a Java object under this name; its call method is looked up by
        // reflection and made accessible, with an empty callback id.
        val bridge = shadowOf(webView).getJavascriptInterface("WVJBInterface")
        bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java)
                .apply { isAccessible = true }.invoke(bridge, name, json, "")
        // Bridge handlers run through the main looper, so it is idled before the test reads their
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first in child order; the first ViewPager found wins, and null means there is none
     * under view.
     */
    private fun findPager(view: View): ViewPager? = when (view) {
        is ViewPager -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findPager(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Exact match only: a TextView whose text is a styled CharSequence never equals the String,
     * and the first match in depth-first order is returned.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
