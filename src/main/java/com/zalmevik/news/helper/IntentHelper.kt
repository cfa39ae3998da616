/*
 * Two start-up hooks called at fixed points in the app's life.
 */
package com.zalmevik.news.helper

import android.app.Activity
import android.app.Application

/**
 * Start-up of the outside services (analytics, share and platform sign-in): init at process start,
 * startApp once the user has accepted the privacy terms. Here those services are the plain
 * stand-ins in stubs/, which need no start-up, so neither step has work left to do.
 */
object IntentHelper {

    @JvmStatic
    fun init(application: Application) {
    }

    @JvmStatic
    fun startApp(activity: Activity) {
    }
}
