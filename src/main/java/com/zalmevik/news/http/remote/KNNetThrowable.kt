/*
 * Wraps request failures in one throwable type that carries a display message, and reacts to auth
 * codes while it is being built. Code 401 posts bus event 1003, and code 402 requests a new token,
 * whose callback stores it through SessionStore.
 */
package com.zalmevik.news.http.remote

import android.text.TextUtils
import com.zalmevik.news.UI.bean.TokenBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.utils.ConnectionChecker
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException

class KNNetThrowable(errorCode: Int, errorMsg: String) : Throwable(errorMsg) {

    /**
     * This runs on every construction, so an instance made with 401 or 402 acts even if it is
     * never thrown; fromThrowable always passes -1 and so triggers neither.
     */
    init {
        when (errorCode) {
            401 -> {
                //未登录
                BusEvent.post(1003)
            }
            402 -> {
                //token已经过期
                refreshToken()
            }
        }
    }

    companion object {

        fun fromThrowable(e: Throwable?): KNNetThrowable {
            return when {
                e is SocketException || e is ConnectException || e is UnknownHostException -> KNNetThrowable(-1, "无法连接服务器,请检查网络")
                e is NullPointerException -> KNNetThrowable(-1, "返回内容为空")
                else -> {
                    // A null e, or an empty message, falls back to the generic text, so the
                    // resulting message is never null.
                    val s = if (TextUtils.isEmpty(e?.message)) "请求数据异常" else e?.message
                    KNNetThrowable(-1, s ?: "请求数据异常")
                }
            }
        }
    }

    fun refreshToken() {
        if (ConnectionChecker.isConnected(MineApplication.instance)) {
            NewsApi.instance.fetchToken(TokenRefreshCallback())
        }
    }


    class TokenRefreshCallback : NewsApi.Callback<TokenBean> {
        override fun onError(throwable: KNNetThrowable) {
        }

        override fun onSuccess(data: TokenBean?) {
            data?.apply {
                SessionStore.saveRefreshTokenTime(expires_time)
            }
            SessionStore.saveToken(data?.client?.appid, data?.access_token)
        }

    }


}
