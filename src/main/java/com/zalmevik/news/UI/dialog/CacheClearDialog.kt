/*
 * Bottom-styled dialog that asks whether to clear all caches. The caller supplies the confirm
 * action through setConfirmListener. The cancel button dismisses the dialog through DialogHelper.
 * The listener is bound both when the layout is built and again on every show.
 */
package com.zalmevik.news.UI.dialog

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.View
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.util.DialogHelper

/**
 * 清除缓存确认
 */
class CacheClearDialog(context: Context) : AppCompatDialog(context, R.style.BottomDialog) {

    private var confirmListener: View.OnClickListener? = null

    fun setConfirmListener(listener: View.OnClickListener?) {
        this.confirmListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_inquiry)

        findViewById<TextView>(R.id.dialog_inquiry_content)?.text = "确定清除所有缓存吗？"
        // The confirm click does not dismiss the dialog itself; whatever the supplied listener
        // does is the whole effect, and a null listener leaves the button inert.
        findViewById<TextView>(R.id.dialog_inquiry_confirm)?.setOnClickListener(confirmListener)
        findViewById<TextView>(R.id.dialog_inquiry_clean)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DialogHelper.dismissDialogSafely(this@CacheClearDialog)
            }
        })

    }

    override fun show() {
        super.show()
        // Rebinding after every show lets a listener set or replaced after the dialog was first
        // created take effect.
        findViewById<TextView>(R.id.dialog_inquiry_confirm)?.setOnClickListener(confirmListener)
    }

}
