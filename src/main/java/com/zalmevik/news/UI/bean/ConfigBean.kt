/*
 * Serializable bundle of configuration values, mostly URLs plus a version code and welcome text,
 * in which only the two tab web fields are non-null.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

data class ConfigBean(
        val url_user: String?,
        val url_privacy: String?,
        val url_about: String?,
        val url_knhwrite: String?,
        val android_verson_code: String?,
         val url_tabweb: String,
        val url_tabweb2: String,
        val url_welcome_img: String?,
        val txt_welcome_ver: String?,
        val url_welcome_web: String?

       ) : Serializable{

    /**
     * Lists all ten fields in declaration order without quotes, so a null field and the text null
     * look the same here.
     */
    override fun toString(): String {
        return "ConfigBean(url_user=$url_user, url_privacy=$url_privacy, url_about=$url_about, url_knhwrite=$url_knhwrite, android_verson_code=$android_verson_code, url_tabweb=$url_tabweb, url_tabweb2=$url_tabweb2, url_welcome_img=$url_welcome_img, txt_welcome_ver=$txt_welcome_ver, url_welcome_web=$url_welcome_web)"
    }
}
