/*
 * Serializable password-change request in which only the verification code may be null.
 */
package com.zalmevik.news.UI.bean.request

import java.io.Serializable

data class UpPasswordBean(
    val old_pwd: String,  //旧密码
    val new_pwd: String, //新密码
    val code: String? //更改密码的验证码
) : Serializable
