package com.zalmevik.news.UI.bean.request

import java.io.Serializable

/**
 * mobile	String	手机号
 * code	String	验证码
 * seria_no	String	短信验证码流水序列号
 */
data class LoginSmsBean (
    val mobile:String, val code:String, val seria_no:String
) : Serializable
