/*
 * Holds one page of home-feed data: paging counters and optional lists of news items, banners and
 * tab menu entries, all Serializable. News item fields map to prefixed JSON keys through Gson's
 * SerializedName. transitionUrl rewrites url in place, so each call appends the parameters again.
 */
package com.zalmevik.news.UI.bean

import com.google.gson.annotations.SerializedName
import com.zalmevik.news.util2.SessionStore
import java.io.Serializable

data class HomeBean(
    val type: Int=1,
    val total: Int=0,
    val per_page: Int=0,
    val current_page: Int=0,
    val last_page: Int=0,
    val page_data: ArrayList<PageData>?=null,
    val banner: ArrayList<HomeBannerBean>?=null,
    val tabMenu: ArrayList<ChannelEntity>?=null
): Serializable{
    data class PageData (
        @SerializedName(value="news_id") val id: String,
        @SerializedName(value="news_title") val title: String,
        @SerializedName(value = "news_type") val type: Int,
        @SerializedName(value = "news_author") val name:String,
        @SerializedName(value = "news_addtime")val addtime: Long?=null,
        @SerializedName(value= "news_viewer")var viewer: Int? = 0,
        @SerializedName(value = "news_image")var image: String = "",
        @SerializedName(value = "news_url") var url:String?=""
    ): Serializable{
        /**
         * Adds lgtoken and click_type to url, joining with & if a query already exists and ?
         * otherwise; a null token gives an empty lgtoken and a null url stays null. Example:
         * a/b?x=1 becomes a/b?x=1&lgtoken=T&click_type=android.
         */
        fun transitionUrl() {
            val userToken = SessionStore.getUserToken() ?: ""
            url?.apply {
                if (contains("?")) {
                    url = "$url&lgtoken=$userToken&click_type=android"
                } else {
                    url = "$url?lgtoken=$userToken&click_type=android"
                }
            }
        }
    }

    data class HomeNewsTitleData(
        val title: String = "重要咨讯",
        val hint: String? = "查看更多",
        val url:String?
    ): Serializable

    override fun toString(): String {
        return "HomeBean(type=$type, total=$total, per_page=$per_page, current_page=$current_page, last_page=$last_page, page_data=$page_data, banner=$banner)"
    }
}
