/*
 * Response envelope with a status code, an optional message and data left as a raw Gson
 * JsonElement, so its shape is not fixed here.
 */
package com.zalmevik.news.UI.bean

import com.google.gson.JsonElement
import java.io.Serializable

/**
 * 返回的结果集
 */
data class NJResponse(val code: Int, val message: String?, val data: JsonElement?): Serializable{

    override fun toString(): String {
        return "NJResponse(code=$code, message=$message, data=$data)"
    }
}
