/*
 * Bottom-anchored share sheet that reports which platform the user tapped. Each platform button
 * calls shareListener.selectPlatform with one of the companion constants, while cancel dismisses
 * through DialogHelper. show stretches the window to the full screen width and pins it to the
 * bottom, after the base show has built the window.
 */
package com.zalmevik.news.UI.dialog

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.util.DialogHelper

class ShareDialog(context: Context) : AppCompatDialog(context, R.style.BottomDialog) {

    var shareListener: ShareTypeListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)

        // 取消
        findViewById<TextView>(R.id.dialog_share_clean)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DialogHelper.dismissDialogSafely(this@ShareDialog)
            }
        })

        // 微信
        findViewById<TextView>(R.id.share_weixin)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Choosing a platform leaves the dialog open, and nothing happens if no listener
                // has been set.
                shareListener?.selectPlatform(SHARE_WEIXIN)
            }
        })

        // 朋友圈
        findViewById<TextView>(R.id.share_pengyouquan)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                shareListener?.selectPlatform(SHARE_FRIEND_CIRCLE)
            }
        })

        // QQ
        findViewById<TextView>(R.id.share_qq)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                shareListener?.selectPlatform(SHARE_QQ)
            }
        })

    }

    override fun show() {
        super.show()

        // This runs after super.show because the decor view is attached there and may have no
        // layout params before that.
        var params = window?.decorView?.layoutParams
        params?.width = context.resources.displayMetrics.widthPixels
        // If the decor view has no params, both the width change and the bottom gravity are
        // skipped.
        if (params == null) return
        // Reassigning the params applies the new width, for example 1080 px on a screen 1080
        // pixels wide.
        window?.decorView?.layoutParams = params

        window?.setGravity(Gravity.BOTTOM)
    }


    companion object {
        /**
         * These values are the indexes passed to selectPlatform.
         */
        const val SHARE_WEIXIN = 0  // 微信
        const val SHARE_FRIEND_CIRCLE = 1  // 朋友圈
        const val SHARE_QQ = 2  // QQ
    }

    /**
     * The caller implements this to receive 0, 1 or 2 for the chosen platform.
     */
    interface ShareTypeListener {
        fun selectPlatform(index: Int)
    }

}
