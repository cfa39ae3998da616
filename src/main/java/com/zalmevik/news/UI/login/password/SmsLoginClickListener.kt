/*
 * One listener object is reused for every view. It holds no state, so sharing the single companion
 * instance is enough.
 */
package com.zalmevik.news.UI.login.password

import android.view.View
import com.zalmevik.news.util2.BusEvent

/**
 * A shared stateless listener; each click posts event 1000 with 1.
 */
class SmsLoginClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        BusEvent.post(1000, 1)
    }

    companion object {
        val instance = SmsLoginClickListener()
    }
}
