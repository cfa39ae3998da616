/*
 * Click listener whose onClick does nothing; one shared instance serves every caller.
 */
package com.zalmevik.news.UI.login.password

import android.view.View

class EmptyClickListener: View.OnClickListener {

    companion object {
        val instance = EmptyClickListener()
    }

    override fun onClick(v: View?) {

    }
}
