/*
 * Holds a single file string as a serializable data object with value-based equality.
 */
package com.zalmevik.news.UI.bean.request

import java.io.Serializable

data class AvatarSendBean(val file:String) : Serializable
