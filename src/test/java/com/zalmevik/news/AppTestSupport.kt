/*
 * Provides the shared harness for the Robolectric tests: a local NewsServer started once per JVM,
 * with the app's base URL property pointed at it, and a reset of process-wide statics so that each
 * launch behaves like a fresh process. Activities are started through Robolectric's builder and
 * followed by reading the intent that the previous screen started. waitUntil and call bring
 * asynchronous network replies back to the test thread by idling the main looper between checks.
 * launch touches the server before anything else, so the base URL is set before the app reads it,
 * and signIn expects a launched app.
 */
package com.zalmevik.news

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.bean.request.RegisterBean
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.cache.HomeCache
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.PrivacyDialog
import android.support.v4.content.FileProvider
import newsserver.NewsServer
import org.greenrobot.eventbus.EventBus
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the tests share: one server stand-in per test JVM, which the app's setting points at, and
 * the host's part of running the app (launching, following started activities, idling).
 */
object AppTestSupport {

    /**
     * Lazy, so the server starts only when a test first needs it and only once per JVM. Port 0
     * lets the system pick a free port, and the URL property is set in the same step that starts
     * the server.
     */
    val server: NewsServer by lazy {
        NewsServer.start(0).also { System.setProperty("news.base_url", it.baseUrl()) }
    }

    /** Idles the main looper until the condition holds; replies arrive from network threads. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is fixed once at the start: with the default 10_000, the loop fails about
        // ten seconds after the call, throwing IllegalStateException from check.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs any callbacks that network threads posted to the main thread, so a
            // condition that depends on them can become true; a condition that already holds
            // returns after one idle pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // The short sleep gives background threads time to post their replies before the next
            // idle.
            Thread.sleep(10)
        }
    }

    /** Lets the main looper's clock run on, firing timers that fall due. */
    fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A new process, as far as the app's process-wide state goes: Robolectric gives each test a new
     * Application but keeps statics, and leaves earlier tests' screens alive on the JVM's one bus.
     */
    fun newProcess() {
        val bus = EventBus.getDefault()
        // EventBus holds its registrations in a private map keyed by subscriber; reading that map
        // by reflection yields every object still registered, including screens left from earlier
        // tests.
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (subscribers.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
        // Nulling the static singleton field makes the next HomeCache access build a new instance
        // for this test's Application.
        HomeCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the storage roots it read first, while each test has its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Starts the manifest's launch intent in a new process, as the launcher does. */
    fun launch(): Activity {
        // Reading the lazy property starts the server and sets the base URL before the app's first
        // request.
        server
        // The reset comes before the start, so the new activities register on an empty bus.
        newProcess()
        val app = RuntimeEnvironment.getApplication()
        // A device has an id, which every request carries; Robolectric's settings start without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        // The non-null assertion requires the manifest to declare a launcher activity for the
        // package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    /** From the launch to the main screen, with the privacy terms accepted on the consent dialog. */
    fun launchToMain(): MainActivity {
        val splash = launch()
        var main: Activity? = null
        // Each pass moves the clock on 500 ms so that the splash screen's timers fire, then checks
        // whether the splash started a screen; main becomes the first screen it started.
        waitUntil { passTime(500); main = follow(splash); main != null }
        (ShadowDialog.getLatestDialog() as? PrivacyDialog)?.findViewById<View>(R.id.bt_confirm)?.performClick()
        // Idling after the click lets the dialog's confirm handling run before the test uses the
        // main screen.
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails with ClassCastException if the splash led anywhere other than
        // MainActivity.
        return main as MainActivity
    }

    /** Runs one NewsApi request and returns its result, failing on an error reply. */
    fun <T> call(request: (NewsApi.Callback<T>) -> Unit): T? {
        // Stays null until one of the callbacks fires, which is the signal that waitUntil polls
        // for.
        var result: Result<T?>? = null
        request(object : NewsApi.Callback<T> {
            override fun onSuccess(t: T?) { result = Result.success(t) }
            override fun onError(e: KNNetThrowable) { result = Result.failure(e) }
        })
        waitUntil { result != null }
        // getOrThrow rethrows the KNNetThrowable passed to onError, so an error reply fails the
        // test at this point.
        return result!!.getOrThrow()
    }

    /**
     * A user registered with the server (code read from its log, as the SMS would bring it) and
     * signed in as the password login does. Needs the token, so call it after the launch.
     */
    fun signIn(phone: String, password: String = "secret123"): UserInfoBean {
        // runCatching absorbs a failed code send or registration, so calling signIn again with the
        // same phone still goes on to the login.
        runCatching { // a user registered before only signs in
            val sms = call<SmsCodeBean> { NewsApi.instance.sendSmsCode(phone, 1, it) }
            call<UserInfoBean> {
                // The code is the one the server last issued for this phone with purpose 1, paired
                // with the seria_no from the send reply.
                NewsApi.instance.register(RegisterBean(phone, server.lastSmsCode(phone, 1), password, sms?.seria_no), it)
            }
        }
        val user = call<UserInfoBean> { NewsApi.instance.loginWithPassword(phone, password, it) }!!
        // Storing the user and token and then posting event 1001 mirrors the login screen, so
        // screens subscribed to that event reload; the idle delivers the event.
        SessionStore.saveUserInfo(user)
        SessionStore.saveUserToken(user.lguser_token)
        BusEvent.post(1001)
        shadowOf(Looper.getMainLooper()).idle()
        return user
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        // The intent must carry an explicit component; the cast to Class<Activity> is unchecked,
        // hence the suppression.
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Starts the activity that [from] asked for last, or returns null when it asked for none. */
    fun follow(from: Activity): Activity? {
        // Robolectric removes the intent from its queue when it is read, so a second follow for
        // the same start returns null.
        val next = shadowOf(from).nextStartedActivity ?: return null
        return start(next)
    }

    /** The text of every shown TextView under [view]. */
    fun visibleText(view: View): List<String> = when {
        // A hidden view drops its whole subtree, even when that subtree holds TextViews.
        !view.isShown -> emptyList()
        // Blank texts are dropped, so empty labels never appear in the list.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
