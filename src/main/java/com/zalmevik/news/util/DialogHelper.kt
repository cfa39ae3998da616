/*
 * Dismisses a dialog only while it is showing. If its context wraps an Activity, that activity
 * must also still be alive. A context that is not a ContextWrapper fails the cast, and that
 * exception is printed, not thrown. The top-level function forwards to the object.
 */
package com.zalmevik.news.util

import android.app.Activity
import android.content.ContextWrapper
import android.support.v7.app.AppCompatDialog

object DialogHelper {

     fun dismissDialogSafely(dialog: AppCompatDialog?) {
        try {
            if (dialog != null && dialog.isShowing) {
                val context = dialog.context
                val contextWrapper = context as ContextWrapper
                val baseContext = contextWrapper.baseContext
                if (baseContext is Activity) {
                    if (LifecycleChecker.isActivityAlive(baseContext)) {
                        dialog.dismiss()
                    }
                } else {
                    dialog.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}

fun dismissDialogSafely(dialog: AppCompatDialog?) = DialogHelper.dismissDialogSafely(dialog)
