/*
 * Runs the launch, then hops from screen to screen: each round passes 500 of time and asks follow
 * for an activity the current one started, and that activity becomes the new current screen. It
 * asserts nothing; its only output is the class names, the last screen's text and any dialog still
 * showing.
 */
package com.zalmevik.news

import android.app.Activity
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launch
import com.zalmevik.news.AppTestSupport.passTime
import com.zalmevik.news.AppTestSupport.visibleText
import com.zalmevik.news.AppTestSupport.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its host does (README: `mvn -B test -Dtest=StartApp`): the server stand-in on a
 * free port with the app's setting pointed at it, the launch intent, then every activity the app
 * starts in turn, and prints the visible text of the screen it lands on.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        var activity: Activity = launch()
        println("server stand-in: " + AppTestSupport.server.baseUrl())
        while (true) {
            println("screen: " + activity.javaClass.name)
            val current = activity
            var next: Activity? = null
            var polls = 0
            // Splash timers and replies need time and the main looper; stop when nothing new opens.
            waitUntil(15_000) { passTime(500); next = follow(current); next != null || ++polls > 20 }
            // Once more than 20 polls pass with nothing opened, next stays null and the loop ends
            // on that screen.
            activity = next ?: break
        }
        println("visible text: " + visibleText(activity.window.decorView))
        // getLatestDialog gives null when no dialog was ever created, and a dismissed one is
        // skipped.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: " + visibleText(it.window!!.decorView))
        }
    }
}
