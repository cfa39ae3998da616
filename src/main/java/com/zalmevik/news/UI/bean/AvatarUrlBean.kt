/*
 * Serializable value holder for one non-null info string, compared by value.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

data class AvatarUrlBean(
        val info: String
) : Serializable
