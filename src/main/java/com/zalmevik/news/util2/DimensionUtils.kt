/*
 * Converts dp to rounded pixels with the system density. For example, 10 dp at density 2.75 gives
 * 27.5 + 0.5, which is 28.
 */
package com.zalmevik.news.util2

import android.content.res.Resources

object DimensionUtils {

    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
