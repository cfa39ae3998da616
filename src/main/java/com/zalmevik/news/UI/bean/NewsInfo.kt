/*
 * Holds one news item as a Serializable data class whose fields are all nullable.
 * `@SerializedName` maps JSON keys such as "publish_time", "hasvideo" and "newshtml" onto the
 * camelCase properties, for Gson. Flags such as isTop, hasVideo and articleHot are Int codes
 * rather than Boolean. The companion builds one fixed sample item and turns it into JSON through
 * GsonUtils.toJson.
 */
package com.zalmevik.news.UI.bean

import com.google.gson.annotations.SerializedName
import com.zalmevik.news.util2.GsonUtils
import java.io.Serializable

/**
 *  新闻实体类
 */
data class NewsInfo(
    //是否置顶
    @SerializedName("istop") val isTop: Int?,
    //文章评论数
    val commentsCount: Int?,
    //新闻id
    val newsId: String?,
    //文章作者
    val articleAuthor: String?,
    //新闻类型
    val cateName: String?,
    //文章标题
    val articleTitle: String?,
    //文章类型
    @SerializedName("article_type") val articleType : Int?,
    //是否有视频
    @SerializedName("hasvideo") val hasVideo: Int?,
    //是否是热文
    val articleHot: Int?,
    @SerializedName("publish_time") val publishTime: Long?,
    //图片地址
    @SerializedName("image_url") val imageUrl: String?,
    //文章来源
    val source: String?,
    //分享地址
    @SerializedName("newshtml") val otherShareUrl: String?,
    @SerializedName("wxshareurl") val wechatShareUrl: String?,
    //视频播放时长
    val videoDuration: Int?,
    //视频地址
    val videoUrl: String?,
    //文章浏览量
    val viewCount: String?,
    //文章地址
    val url: String?
) : Serializable {
    companion object {
        @JvmStatic
        fun addData(): String {
            // The arguments are positional in constructor order: 1 is isTop, 5 is commentsCount,
            // "1" is newsId, 10000 is publishTime, and videoUrl is the only null. Reordering the
            // constructor parameters would silently shift these values.
            return GsonUtils.toJson(
                NewsInfo(
                    1,
                    5,
                    "1",
                    "中国新闻",
                    "",
                    "标题",
                    1,
                    0,
                    0,
                    10000,
                    "http://img2.imgtn.bdimg.com/it/u=1718395925,3485808025&fm=26&gp=0.jpg",
                    "",
                    "",
                    "",
                    0,
                    null,
                    "",
                    "https://www.baidu.com"
                )
            )
        }
    }
}
