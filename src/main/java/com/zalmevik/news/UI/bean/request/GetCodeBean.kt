/*
 * Pairs a mobile number with an integer type in one serializable data object.
 */
package com.zalmevik.news.UI.bean.request

import java.io.Serializable

data class GetCodeBean(val mobile:String, val type:Int) : Serializable
