/*
 * Shows short messages as a plain toast or as a centered custom-layout toast. A null or empty
 * message shows nothing. With no context passed, the application instance is used, so callers
 * without an activity can still show a toast. The String? extension forwards to showToast.
 */
package com.zalmevik.news.util

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.zalmevik.news.R
import com.zalmevik.news.base.MineApplication

/**
 * 　　* Toast提示类
 *
 */

object ToastHelper {

    fun showToast(msg: String?, context: Context? = null, duration: Int = Toast.LENGTH_SHORT) {

        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(context?: MineApplication.instance, msg, duration).show()
        }
    }


    fun showImageToast(msg: String?, context: Context? = null, duration: Int = Toast.LENGTH_SHORT) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        // The same context choice is used both to inflate toast_img_text and to build the Toast.
        // The message goes into its toast_text view, and the toast is centered with no offset.
        val view = View.inflate(context?:MineApplication.instance, R.layout.toast_img_text, null)
        val toast = Toast(context?:MineApplication.instance)
        val textView = view.findViewById(R.id.toast_text) as TextView
        textView.text = msg
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = duration
        toast.view = view
        toast.show()
    }

}

fun String?.showToast(context: Context? = null, duration: Int = Toast.LENGTH_SHORT) = ToastHelper.showToast(this, context, duration)
