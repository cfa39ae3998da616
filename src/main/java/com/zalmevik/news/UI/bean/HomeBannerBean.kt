/*
 * Serializable banner record with four non-null string fields: id, title, image and link.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

data class HomeBannerBean(
        val banner_id: String,
        val banner_title: String,
        val banner_image: String,
        val banner_url: String
) : Serializable {
    /**
     * Wraps every value in single quotes, which the default data-class form does not.
     */
    override fun toString(): String {
        return "HomeBannerBean(banner_id='$banner_id', banner_title='$banner_title', banner_image='$banner_image', banner_url='$banner_url')"
    }
}
