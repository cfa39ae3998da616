/*
 * Serializable user profile whose name property is filled from the lguser_nickname JSON key
 * through the Gson SerializedName annotation.
 */
package com.zalmevik.news.UI.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserInfoBean(
    @SerializedName("lguser_nickname")
    var name: String,
    var lguser_avatar: String,
    val lguser_id: String,
    val lguser_token: String,
    val lguser_mobile: String,
    val sex: Int
) : Serializable
