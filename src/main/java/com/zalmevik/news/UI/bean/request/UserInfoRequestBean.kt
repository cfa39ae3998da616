/*
 * Serializable user info request; Gson writes the name property under the JSON key "nickname".
 */
package com.zalmevik.news.UI.bean.request

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserInfoRequestBean(
    @SerializedName(value = "nickname")
    val name: String,
    val mobile: String
): Serializable
