/*
 * Drives the 我的 tab of the main screen under Robolectric, starting each test from launchToMain and
 * reaching the fragment through openMine. The header's session is changed through SessionStore and
 * BusEvent codes 1001, 1003 and 1005. The main looper is then idled so the fragment's handlers
 * have run before any view is read. Settings rows are reached by adapter position through row,
 * which lays the list out first so view holders exist. Config values changed on the shared test
 * server are set back in finally blocks, and DownloadsProvider answers the download lookups the
 * update flow makes.
 */
package com.zalmevik.news

import android.Manifest
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.signIn
import com.zalmevik.news.AppTestSupport.start
import com.zalmevik.news.AppTestSupport.visibleText
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.about.AboutActivity
import com.zalmevik.news.UI.dialog.CacheClearDialog
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.cache.HomeCache
import com.zalmevik.news.UI.main.mine.MineFragment
import com.zalmevik.news.UI.resetPsw.ResetPasswordActivity
import com.zalmevik.news.UI.userEditor.UserEditorActivity
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.service.UpdateAppService
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.TabLayoutView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The 我的 tab (MineFragment), from the app's start. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {

    /**
     * A getter with no backing field, so every use asks Robolectric for the application of the
     * test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun headerShowsTheSessionAndOpensLoginOrTheEditor() {
        val main = launchToMain()
        val mine = openMine(main)
        assertEquals("", text(mine, R.id.user_name))
        // createdFromResId records which resource the drawable was built from, so the default head
        // is checked without comparing bitmaps.
        assertEquals(R.drawable.me_head_default, shadowOf(avatar(mine).drawable).createdFromResId)
        header(mine).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Signing in posts 1001: the header shows the nickname and loads the avatar.
        val user = signIn("13400000901")
        assertEquals(user.name, text(mine, R.id.user_name))
        // The avatar loads asynchronously, so the test polls until the drawable no longer comes
        // from the default resource.
        waitUntil { shadowOf(avatar(mine).drawable).createdFromResId != R.drawable.me_head_default }
        header(mine).performClick()
        assertEquals(UserEditorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Without a nickname the mobile is shown.
        SessionStore.saveUserInfo(user.copy(name = ""))
        // Changing the stored user alone does not redraw the header; the 1001 post makes the
        // fragment read the session again, and idling delivers it before the name is checked.
        BusEvent.post(1001)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("13400000901", text(mine, R.id.user_name))

        // 1003 (the server's 401): the session is dropped and login opens.
        BusEvent.post(1003)
        shadowOf(Looper.getMainLooper()).idle()
        // After 1003 the session must be gone from the store and the header blank, and login must
        // be the next started activity.
        assertFalse(SessionStore.isLoggedIn())
        assertEquals("", text(mine, R.id.user_name))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun signOutClearsTheSessionAndHidesTheButton() {
        val main = launchToMain()
        val mine = openMine(main)
        // The button is hidden while signed out and shown once signIn has posted its session
        // event.
        val exit = mine.view!!.findViewById<TextView>(R.id.mine_exit_login)
        assertEquals(View.GONE, exit.visibility)
        signIn("13400000902")
        assertEquals(View.VISIBLE, exit.visibility)

        // The toast and the 1001 the button posts are handled on the main looper, hence the idle
        // before any check.
        exit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
        assertFalse(SessionStore.isLoggedIn())
        assertNull(SessionStore.getUserInfo())
        assertEquals("", text(mine, R.id.user_name)) // the 1001 the button posts
        assertEquals(View.GONE, exit.visibility)
    }

    @Test
    fun aboutOpensTheConfigPageAndResetPasswordNeedsASession() {
        val main = launchToMain()
        val mine = openMine(main)
        // The config's url_about is expected to point at this page on the test server.
        val about = server.baseUrl() + "pages/about.html"

        // Row 0 is the about entry; with the config stored at start the page opens at once, so
        // nextStartedActivity is set without waiting.
        row(mine, 0).performClick()
        assertStarted(main, WebActivity::class.java.name, about)

        // With no stored config it is fetched first.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit()
        // Clearing the config preferences file leaves SessionStore with no config, which forces
        // the next click to fetch one first.
        assertNull(SessionStore.getConfig())
        row(mine, 0).performClick()
        var next: Intent? = null
        // The fetch is asynchronous, so the test polls and keeps the first non-null started intent
        // in next.
        waitUntil { next = shadowOf(main).nextStartedActivity; next != null }
        assertEquals(about, next!!.getStringExtra("url"))
        assertEquals(about, SessionStore.getConfig()?.url_about)

        // Row 1 is reset password: signed out it leads to login, and only after signIn does the
        // same click open ResetPasswordActivity.
        row(mine, 1).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        signIn("13400000903")
        row(mine, 1).performClick()
        assertEquals(ResetPasswordActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun clearCacheEmptiesTheCachesAfterTheDialog() {
        // 2 × 1024 × 1024 = 2,097,152 bytes in the cache dir push the counted size into megabytes,
        // so the tip ends in MB.
        File(app.cacheDir, "pictures.bin").writeBytes(ByteArray(2 * 1024 * 1024))
        val main = launchToMain()
        // The Home tab writes its banner to this preferences file; waiting for the key makes sure
        // the clear has something to remove.
        val homeCache = app.getSharedPreferences("auth_model_new", Context.MODE_PRIVATE)
        waitUntil { homeCache.contains("cacheBannerhome_new_tag") } // what the Home tab keeps
        val menus = HomeCache.getInstance(app)
        // Both Home menu caches must be filled under the empty key before the tab is opened, so
        // the later null checks prove the clear emptied them.
        waitUntil { menus.getMenu("") != null && menus.getVideoRecommend("") != null }
        val mine = openMine(main)
        assertTrue(tips(mine, 2).endsWith("MB"))

        // 1005 (the tab shown again) recounts.
        File(app.cacheDir, "pictures.bin").delete()
        // With the 2 MiB file gone and a 4096-byte file added, the recount drops to kilobytes but
        // not to 0KB.
        File(app.cacheDir, "small.bin").writeBytes(ByteArray(4096))
        BusEvent.post(1005)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tips(mine, 2).endsWith("KB"))
        assertNotEquals("0KB", tips(mine, 2))

        row(mine, 2).performClick()
        // The row's click shows a CacheClearDialog, taken here as the latest dialog.
        val dialog = ShadowDialog.getLatestDialog() as CacheClearDialog
        assertTrue(visibleText(dialog.window!!.decorView).contains("确定清除所有缓存吗？"))
        dialog.findViewById<View>(R.id.dialog_inquiry_confirm)!!.performClick()
        // Confirming runs on the main looper; after the idle the dialog must be closed and the
        // toast shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("正在清除", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        assertFalse(File(app.cacheDir, "small.bin").exists())
        // Clearing reaches the cache dir files, the Home preferences and both HomeCache entries,
        // and the tip then reads 0KB.
        assertTrue(homeCache.all.isEmpty())
        assertNull(menus.getMenu(""))
        assertNull(menus.getVideoRecommend(""))
        assertEquals("0KB", tips(mine, 2))
    }

    @Test
    fun versionRowChecksTheServerAndInstallsOnlyAMatchingUpdate() {
        // As on a device, the public folders (Download) lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val main = launchToMain()
        val mine = openMine(main)
        // Row 3 is the version row.
        assertEquals("1.0", tips(mine, 3))
        row(mine, 3).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "当前版本已是最新" }
        // With the server's android_verson_code at 1 nothing is newer: only the toast appears and
        // no service is started.
        assertNull(shadowOf(app).nextStartedService)

        // Raising the server's code to 2 makes the check find an update; finally sets it back so
        // later tests still see 1.
        server.setConfigValue("android_verson_code", "2")
        try {
            row(mine, 3).performClick()
            // The check runs in the background, so the test waits for the permission request it
            // leads to.
            waitUntil { shadowOf(main).lastRequestedPermission != null }
        } finally {
            server.setConfigValue("android_verson_code", "1")
        }
        // Storage permission is asked for; the user grants it.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Drains the queued permission screen so a later nextStartedActivity cannot return it in
        // place of the installer.
        shadowOf(main).nextStartedActivity // the system's permission screen
        // Robolectric does not answer the request itself: the grant is recorded first, then the
        // callback gets PERMISSION_GRANTED for every asked permission.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
        // Granted storage lets the flow start UpdateAppService with this intent, which is reused
        // to run the service below.
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(UpdateAppService::class.java.name, serviceIntent.component!!.className)

        // The service enqueues the server's package with the download manager.
        Robolectric.buildService(UpdateAppService::class.java, serviceIntent).create().startCommand(0, 1)
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        waitUntil { shadowOf(downloads).requestCount > 0 }
        // The shadow offers no list of ids, so ids 0 to 10,000 are scanned and the highest one
        // holding a request, the newest, is taken.
        val id = (0L..10_000L).last { shadowOf(downloads).getRequest(it) != null }
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        val packageUrl = request.uri.toString()
        assertTrue(packageUrl, packageUrl.startsWith(server.baseUrl()) && packageUrl.endsWith(".apk"))

        // The system's part: the download is written to its destination and announced.
        val file = File(request.destination.path!!)
        // The destination folder may not exist yet, so it is created before the package bytes read
        // from packageUrl are written.
        file.parentFile!!.mkdirs()
        file.writeBytes(URL(packageUrl).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Ties the download id to the file, which DownloadsProvider returns as the _data of that
        // id.
        DownloadsProvider.files[id] = file
        // Registers DownloadsProvider under the downloads authority, so the app's queries for the
        // download reach it.
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "downloads")
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)

        // The server's package is not signed like the app: it is not installed.
        app.sendBroadcast(complete)
        shadowOf(Looper.getMainLooper()).idle()
        // The archive's signatures do not match the app's, so no installer activity is started.
        assertNull(shadowOf(app).nextStartedActivity)

        // That download's receiver is gone: a second announcement installs nothing either.
        val signature = Signature("c0ffee")
        // The installed package and the downloaded archive are given the same signature, so the
        // signature check would now pass.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        @Suppress("DEPRECATION")
        installed.signatures = arrayOf(signature)
        shadowOf(app.packageManager).setPackageArchiveInfo(file.absolutePath,
                PackageInfo().apply { packageName = app.packageName; @Suppress("DEPRECATION") signatures = arrayOf(signature) })
        app.sendBroadcast(complete)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        // A package signed like the app, downloaded anew, goes to the installer through the FileProvider.
        val requests = shadowOf(downloads).requestCount
        // A fresh service run enqueues a second download; requests, the count taken before, lets
        // the wait see the new one.
        Robolectric.buildService(UpdateAppService::class.java, serviceIntent).create().startCommand(0, 1)
        waitUntil { shadowOf(downloads).requestCount > requests }
        val again = (0L..10_000L).last { shadowOf(downloads).getRequest(it) != null }
        shadowOf(shadowOf(downloads).getRequest(again)).status = DownloadManager.STATUS_SUCCESSFUL
        // The same file, now carrying the matching signature set above, is tied to the new id.
        DownloadsProvider.files[again] = file
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, again))
        shadowOf(Looper.getMainLooper()).idle()
        // The installer intent carries a content URI under the app's FileProvider authority, not a
        // file path, with the APK MIME type.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.zalmevik.news.fileprovider", install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith(file.name))
    }

    @Test
    fun refusedStoragePermissionOffersTheSettingsThenWaits48Hours() {
        val main = launchToMain()
        val mine = openMine(main)
        // With the code at 2 every version click goes on to the storage request; finally restores
        // 1.
        server.setConfigValue("android_verson_code", "2")
        try {
            // Refused for good: a dialog offers the app's settings page.
            refuseStorage(main) { row(mine, 3).performClick() }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Drains nextStartedActivityForResult until the app's details settings intent appears;
            // first throws if the queue runs dry without one.
            val settings = generateSequence { shadowOf(main).nextStartedActivityForResult }
                    .first { it.intent.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
            // Masking with 0xffff keeps only the low 16 bits of the request code, so any bits set
            // above them are ignored.
            assertEquals(0x21, settings.requestCode and 0xffff)

            // Declining the settings too: no new request for 48 hours.
            refuseStorage(main) { row(mine, 3).performClick() }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Kept so the check below can prove by identity that the third click made no new
            // request.
            val asked = shadowOf(main).lastRequestedPermission
            row(mine, 3).performClick()
            // A click within 48 hours of declining shows this toast instead of asking again.
            waitUntil { ShadowToast.getTextOfLatestToast() == "请勿频繁申请权限，48小时后在尝试" }
            assertTrue(asked === shadowOf(main).lastRequestedPermission)
            assertNull(shadowOf(app).nextStartedService)
        } finally {
            server.setConfigValue("android_verson_code", "1")
        }
    }

    @Test
    fun aboutActivityShowsItsLayout() {
        val main = launchToMain()
        // start opens AboutActivity directly from an explicit intent, with main as its context.
        val about = start(Intent(main, AboutActivity::class.java))
        assertTrue(visibleText(about.window.decorView).contains("关于我们"))
    }

    /** The system's downloads provider, as far as the installer step reads it: the file path (_data). */
    class DownloadsProvider : ContentProvider() {
        /**
         * Kept in the companion object, so entries outlive a test; a reused id overwrites the
         * earlier file.
         */
        companion object { val files = HashMap<Long, File>() }
        override fun onCreate() = true
        /**
         * Reads the id from the URI's last path segment and returns one _data row for a known id,
         * or an empty cursor; projection, selection and order are ignored.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(arrayOf("_data"))
            files[uri.lastPathSegment!!.toLong()]?.let { cursor.addRow(arrayOf(it.absolutePath)) }
            return cursor
        }
        /**
         * The other operations change nothing and return null or 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private fun openMine(main: MainActivity): MineFragment {
        // Child 3 of the tab bar is 我的; the idle runs the fragment transaction before the manager
        // is searched.
        main.findViewById<TabLayoutView>(R.id.tabview).getChildAt(3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Other tabs' fragments sit hidden in the same manager, so only the visible MineFragment
        // is taken.
        return main.supportFragmentManager.fragments.first { it is MineFragment && it.isVisible } as MineFragment
    }

    /** Taps, waits for the storage request and answers it with a refusal. */
    private fun refuseStorage(main: MainActivity, tap: () -> Unit) {
        // The wait below ends only on a request object different from this one, so a repeat
        // request with the same permissions still counts.
        val before = shadowOf(main).lastRequestedPermission
        tap()
        waitUntil { shadowOf(main).lastRequestedPermission.let { it != null && it !== before } }
        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(main).nextStartedActivity // the system's permission screen
        // Answers every asked permission with PERMISSION_DENIED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun header(mine: MineFragment): View = mine.view!!.findViewById(R.id.mine_header_layout)

    private fun avatar(mine: MineFragment): ImageView = mine.view!!.findViewById(R.id.user_avatar)

    private fun text(mine: MineFragment, id: Int) = mine.view!!.findViewById<TextView>(id).text.toString()

    private fun row(mine: MineFragment, position: Int): View {
        val recycler = mine.view!!.findViewById<RecyclerView>(R.id.recycler)
        // Measuring and laying out at 1080×1920 binds the visible rows; without it
        // findViewHolderForAdapterPosition returns null and the !! throws.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 1920)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads the tips text of the row at position, such as the cache size or the version.
     */
    private fun tips(mine: MineFragment, position: Int) = row(mine, position).findViewById<TextView>(R.id.tips).text.toString()

    private fun assertStarted(main: MainActivity, className: String, url: String) {
        val next = shadowOf(main).nextStartedActivity
        assertEquals(className, next.component!!.className)
        assertEquals(url, next.getStringExtra("url"))
    }
}
