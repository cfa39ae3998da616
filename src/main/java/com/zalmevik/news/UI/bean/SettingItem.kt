/*
 * A Serializable settings entry with a title, an Int icon and a type code matching one of the four
 * constants; tips is mutable and defaults to "".
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

/**
 * 描述：个人中心设置类
 */
data class SettingItem(val title: String, val icon: Int, val type: Int, var tips: String? = "") :
    Serializable {
    companion object {
        const val TYPE_ABOUT = 0
        const val TYPE_PASSWORD = 1
        const val TYPE_CLEAR = 2
        const val TYPE_VERSION = 3
    }
}
