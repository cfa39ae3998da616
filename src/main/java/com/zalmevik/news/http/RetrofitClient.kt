/*
 * Holds one lazily built Retrofit that parses with the lenient Gson converter and wraps calls with
 * the RxJava2 adapter.
 */
package com.zalmevik.news.http

import com.zalmevik.news.R
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.converter.LenientGsonConverterFactory
import com.zalmevik.news.util2.GsonUtils
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * The one Retrofit of the app. Its server is the setting news_base_url, which the system property
 * news.base_url overrides.
 */
class RetrofitClient private constructor() {

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl())
        .addConverterFactory(LenientGsonConverterFactory.create(GsonUtils.gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    companion object {
        // by lazy is synchronized by default, so concurrent first calls still build one client.
        // baseUrl is read only at that moment, so a later change to the property has no effect.
        private val client by lazy { RetrofitClient() }

        fun getInstance(): RetrofitClient = client

        // Retrofit rejects a base URL that does not end in a slash, so both the property and the
        // string resource must end with /.
        fun baseUrl(): String =
            System.getProperty("news.base_url") ?: MineApplication.instance.getString(R.string.news_base_url)
    }
}
