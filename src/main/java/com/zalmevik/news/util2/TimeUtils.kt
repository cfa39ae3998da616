/*
 * Turns a past timestamp into a relative label in Chinese.
 */
package com.zalmevik.news.util2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    /** "刚刚", "N分钟前", "N小时前", "N天前", then the date. */
    fun formatTime(ms: Long): String {
        val passed = System.currentTimeMillis() - ms
        return when {
            // A timestamp in the future gives a negative difference and lands in this first
            // branch.
            passed < 60_000 -> "刚刚"
            // Integer division floors the count: 150000 ms passed gives 2, not 2.5.
            passed < 3_600_000 -> "${passed / 60_000}分钟前"
            passed < 86_400_000 -> "${passed / 3_600_000}小时前"
            passed < 7 * 86_400_000L -> "${passed / 86_400_000}天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms))
        }
    }
}
