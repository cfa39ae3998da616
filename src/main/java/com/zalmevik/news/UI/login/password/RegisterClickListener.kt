/*
 * Shared click listener posting the same BusEvent message as onThirdPartyLoginSuccess's first
 * post.
 */
package com.zalmevik.news.UI.login.password

import android.view.View
import com.zalmevik.news.util2.BusEvent

class RegisterClickListener:View.OnClickListener {
    override fun onClick(v: View?) {
        BusEvent.post(1000, 3)
    }

    companion object {
        val instance = RegisterClickListener()
    }

}
