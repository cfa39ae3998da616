/*
 * Groups email, code and password into one serializable data object with value-based equality.
 */
package com.zalmevik.news.UI.bean.request

import java.io.Serializable

data class KNRegisterBean (
    val email:String,
    val code:String,
    val password:String
) : Serializable
