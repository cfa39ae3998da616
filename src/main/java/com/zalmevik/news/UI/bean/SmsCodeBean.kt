package com.zalmevik.news.UI.bean

import java.io.Serializable

/**
 * 描述：短信验证码返回
 */
data class SmsCodeBean(
    // 验证码
    var captcha: String,
    // 序列号
    var seria_no: String
) : Serializable
