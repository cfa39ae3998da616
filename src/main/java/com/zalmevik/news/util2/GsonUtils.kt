/*
 * Shares one default Gson instance for JSON conversion; a null object serializes to an empty
 * string, and any parse failure is swallowed and returns null.
 */
package com.zalmevik.news.util2

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

object GsonUtils {

    val gson: Gson = GsonBuilder().create()

    fun toJson(o: Any?): String {
        var json = ""
        if (o != null) {
            json = gson.toJson(o)
        }
        return json
    }

    fun <T> fromJson(json: String?, type: Type): T? {
        var t: T? = null
        try {
            t = gson.fromJson<T>(json, type)
        } catch (e: Exception) {
        }

        return t
    }

}
