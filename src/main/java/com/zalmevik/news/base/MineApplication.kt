/*
 * Sets up app-wide services when the process starts: logging, the image-preview loader, default
 * SmartRefreshLayout header and footer factories, the static instance, a receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS and IntentHelper. The two nested creators are what
 * SmartRefreshLayout calls when a layout needs a default header or footer.
 */
package com.zalmevik.news.base

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.zalmevik.news.helper.IntentHelper
import com.zalmevik.news.http.GlideZoomMediaLoader
import com.zalmevik.news.service.InnerReceiver
import com.previewlibrary.ZoomMediaLoader
import com.scwang.smartrefresh.header.a_2
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshFooter
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.quadario.common.mvpBase.BaseApplication
import com.quadario.common.utils.CommonUtils
import com.quadario.common.utils.Logger
import kotlin.properties.Delegates

class MineApplication : BaseApplication() {

    private val tag = "MineApplication"

    override  fun onCreate() {
        super.onCreate()
        Logger.configure(false, "newsapp")
        ZoomMediaLoader.getInstance().init(GlideZoomMediaLoader())
        // Set statically before any activity starts, so every SmartRefreshLayout without its own
        // header or footer gets these.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(RefreshHeaderCreator())
        SmartRefreshLayout.setDefaultRefreshFooterCreator(RefreshFooterCreator())
        instance = this
        // 注册监听home键、长按home键
        val innerReceiver = InnerReceiver()
        // This broadcast is sent when system dialogs are dismissed, such as on a Home or
        // recent-apps press; the receiver is registered on the application context.
        val intentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        registerReceiver(innerReceiver, intentFilter)
        IntentHelper.init(this)
    }

    internal class RefreshHeaderCreator : DefaultRefreshHeaderCreator {
        /**
         * Each call builds a new a_2 for the given context; the layout argument is unused.
         */
        override fun createRefreshHeader(context: Context, layout: RefreshLayout): RefreshHeader = a_2(context)
    }

    internal class RefreshFooterCreator : DefaultRefreshFooterCreator {
        override fun createRefreshFooter(context: Context, layout: RefreshLayout): RefreshFooter = ClassicsFooter(context)
    }

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws IllegalStateException from
         * Delegates.notNull.
         */
        var instance : MineApplication by Delegates.notNull()
        /**
         * Created once, when the companion object is first used, and shared by all callers.
         */
        val commonUtils : CommonUtils = CommonUtils()
    }
}
