/*
 * Serializable video news item in which only the title is required and the other fields are
 * nullable, plus a companion helper that returns one fixed sample item as JSON.
 */
package com.zalmevik.news.UI.bean

import com.zalmevik.news.util2.GsonUtils

import java.io.Serializable

/**
 * 视频新闻
 * */

data class VideoNewsInfo(
    val title: String,
    val videoDuration: Long?,
    val publishTime: Long?,

    val commentsCount: Long?,
    val viewCount: String?,
    val articleAuthor: String?,

    val articleTitle: String?,
    val imageUrl: String?,
    val videoUrl: String?
) : Serializable {

    companion object {

        /**
         * JvmStatic lets Java code call VideoNewsInfo.addData() directly instead of going through
         * Companion.
         */
        @JvmStatic
        fun addData(): String {
            // Every call serializes the same hard-coded item, with viewCount and articleAuthor set
            // to empty strings rather than null.
            return GsonUtils.toJson(
                VideoNewsInfo(
                    "视频标题",
                    10000L,
                    1561543146171L,

                    100000L,
                    "",
                    "",

                    "视频标题2",
                    "http://img2.imgtn.bdimg.com/it/u=1718395925,3485808025&fm=26&gp=0.jpg",
                    "https://v.qq.com/x/page/o08578gacow.html"

                )
            )
        }
    }
}
