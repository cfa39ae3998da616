/*
 * Serializable registration request carrying mobile, code, password and a type that defaults to
 * TYPE_PSW, with an optional nested Extra holding third-party profile fields.
 */
package com.zalmevik.news.UI.bean.request

import java.io.Serializable

data class RegisterBean(
    var mobile: String? = null,
    var code: String? = null,
    var password: String? = null,
    var seria_no: String? = null,
    var type: Int = TYPE_PSW,
    var extra: Extra? = null
) : Serializable {
    data class Extra(
        var unioinId: String? = null,
        var openid: String? = null,
        var iconurl: String? = null,
        var screen_name: String? = null,
        var gender: String? = null
    ) : Serializable

    companion object {
        /**
         * Values for type: 0, the default, is the password kind, while 1 and 2 mark WeChat and QQ.
         */
        const val TYPE_PSW = 0;
        const val TYPE_WEIXIN = 1;
        const val TYPE_QQ = 2;
    }
}
