package com.zalmevik.news.helper

import android.app.Activity
import android.app.Application
import com.umeng.analytics.MobclickAgent

/**
 * Start-up of the outside services: init at process start, startApp once the user has accepted
 * the privacy terms (analytics may record from then on).
 */
object IntentHelper {

    private var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun startApp(activity: Activity) {
        MobclickAgent.onResume(activity)
    }
}
