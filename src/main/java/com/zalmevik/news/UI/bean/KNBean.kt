/*
 * Holds one parsed item, mapping the JSON key image to icon; follow is the only mutable field.
 */
package com.zalmevik.news.UI.bean

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class KNBean(
    val id: String?="",
    val name: String?="",
    @SerializedName(value = "image")val icon: String?="",
    val info: String?="",
    val attention: Int = 0,
    var follow: String = "",
    val knhid:String
) : Serializable{
    /**
     * True only when follow is neither empty nor "no"; "" and "no" give false, "yes" gives true.
     */
    fun isAttention()=follow!="no"&&!TextUtils.isEmpty(follow)
    override fun toString(): String {
        return "KNBean(id=$id, name=$name, icon=$icon, info=$info, attention=$attention, follow=$follow, knhid=$knhid)"
    }
}
