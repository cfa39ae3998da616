/*
 * Serializable third-party login request pairing a type with a required, non-null
 * RegisterBean.Extra profile.
 */
package com.zalmevik.news.UI.bean.request

import java.io.Serializable

data class ThirdLogin(
    var type: Int,
    var extra: RegisterBean.Extra
) : Serializable
