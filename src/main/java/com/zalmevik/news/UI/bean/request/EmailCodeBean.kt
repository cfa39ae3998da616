package com.zalmevik.news.UI.bean.request

import java.io.Serializable

/**
 * email	String	电子邮箱地址
 * type	Integer	1：注册；2：找回密码；
 */
data class EmailCodeBean(val email:String, val type:Int) : Serializable {
    /**
     * Constructor accepts any Int for type; only these two values are named.
     */
    companion object {
        const val TYPE_REGISTER = 1
        const val TYPE_PSW = 2
    }
}
