/*
 * Posts bus event 1000 with argument 3 on each click, ignoring which view was tapped.
 */
package com.zalmevik.news.UI.login.smslogin

import android.view.View
import com.zalmevik.news.util2.BusEvent

internal object RegisterClickListener: View.OnClickListener{
    override fun onClick(v: View?) {
        BusEvent.post(1000, 3)
    }
}
