/*
 * Reacts to the platform's close-system-dialogs broadcast. When the reason given is the home key,
 * it finishes every activity that ActivityStack tracks.
 */
package com.zalmevik.news.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quadario.common.mvpBase.ActivityStack

class InnerReceiver : BroadcastReceiver() {
    /**
     * These are the extra's name and the two values the when below compares the reason against.
     */
    private val SYSTEM_DIALOG_REASON_KEY = "reason"
    private val SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"
    private val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"


    /**
     * The action check comes first, so any other intent that reaches this receiver is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Only the "homekey" reason acts. A missing reason or "recentapps" does nothing.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
            val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
            if (reason != null)
                when (reason) {
                    SYSTEM_DIALOG_REASON_RECENT_APPS -> {
                    }
                    // Finishes every Activity on the stack, not just the top one.
                    SYSTEM_DIALOG_REASON_HOME_KEY ->
                        // 按下 Home 键时关闭所有 Activity
                        ActivityStack.finishAll()

                }
        }
    }
}
