/*
 * Exposes two fixed strings through getters; nothing in the object reassigns the private fields.
 */
package com.zalmevik.news.util2

object DownloadConfig {


    private var downloadUrl = "DOWNLOAD_URL"

    private var downloadTitle = "DOWNLOAD_TITLE"

    fun getDownloadUrl(): String {
        return downloadUrl
    }

    fun getDownloadTitle(): String {
        return downloadTitle

    }
}
