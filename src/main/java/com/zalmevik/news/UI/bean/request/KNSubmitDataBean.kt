package com.zalmevik.news.UI.bean.request

import java.io.Serializable

/**
 * email	String	邮箱
 * author_name	String	数商企业名称
 * author_id	String	数商id（注册时后台数据的id）
 * image_url	String	证件1图片地址
 * image_url2	String	证件2图片地址
 * mobile	String	手机号
 * code	String	验证码
 * seria_no	String	短信验证码流水序列号
 */
data class KNSubmitDataBean(
    val email:String,
    val type: Int = 1,
    val author_name:String,
    val author_id:String,
    val image_url:String,
    val image_url2:String?= null,
    val mobile:String,
    val code:String,
    val seria_no:String
) : Serializable
