package com.zalmevik.news.UI.bean.request

import java.io.Serializable

/**
 * mobile	String	手机号
 * password	String	密码
 */
data class LoginBean (
    val mobile:String, val password:String
) : Serializable
