/*
 * Serializable record of a menu channel whose five fields are all nullable strings.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

data class ChannelEntity(
        val menu_name: String?,
        val menu_id: String?,
        val menu_icon: String?,
        val menu_type: String?,
        val menu_weburl: String?
) : Serializable {
    /**
     * Only name and id appear in the text form; a null prints as the word null inside the quotes.
     */
    override fun toString(): String {
        return "ChannelEntity(menu_name='$menu_name', menu_id='$menu_id')"
    }
}
