/*
 * A Serializable third-party login payload: type defaults to 0, the same value as TYPE_QQ, while
 * the five nullable fields have no defaults.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

/**
 * 描述：第三方登录
 */
data class ThirdLoginBean(
    // 通过type参数传输不同的第三方登录类型 0 QQ  1微信
    var type: Int = 0,
    // unionid
    var unioinId: String?,
    // openid
    var openid: String?,
    // iconurl
    var iconurl: String?,
    // 名称
    var screen_name: String?,
    // 性别
    var gender: String?
) : Serializable {
    companion object {
        const val TYPE_QQ = 0
        const val TYPE_WEIXIN = 1
        const val TYPE_PSW = 0
    }
}
