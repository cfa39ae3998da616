/*
 * Holds a token result as a Serializable value: access and refresh tokens, their two expiry times,
 * and an optional nested Client record.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

/**
 * 传递的 client 里面包含了 appsercet
 * */

data class TokenBean(
    val refresh_expires_time: Long,
    val expires_time: Long,

    val client: Client?,
    val refresh_token: String?,
    val access_token: String?
) : Serializable {

    /**
     * Client must also implement Serializable, because Java serialization of a TokenBean also
     * writes this field and would fail otherwise.
     */
    data class Client(
        val url: String?,
        val appid: String?,
        val appsercet: String?,
        val nonce: String?,
        val sign: String?,
        val timestamp: String?,
        val version: String?
    ) : Serializable
}
