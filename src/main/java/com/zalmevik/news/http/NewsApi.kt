/*
 * Wraps each remote call of the news backend in a typed, callback-based method built on RxJava and
 * a Retrofit NewsService. Each public fetch or action method builds the matching service
 * Observable with common headers, then hands it to dispatchRequest together with a Gson TypeToken
 * type. dispatchRequest turns a non-200 response code into a KNNetThrowable, takes the response's
 * data field as text, parses it into the requested type and reports the result or the error to the
 * caller's Callback. fetchToken is the one request that sends signed query parameters from
 * buildSignedParams and leaves the authentication header out. Header values come from the stored
 * session tokens and the device's Android id.
 */
package com.zalmevik.news.http

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.http.remote.api.NewsService
import com.zalmevik.news.util2.GsonUtils
import com.zalmevik.news.util2.Md5Utils
import com.quadario.common.utils.DeviceUtils
import com.quadario.common.utils.TextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TreeMap

/**
 * The private constructor leaves the companion's instance as the only way to get a NewsApi, so the
 * Retrofit service is created once for the whole app.
 */
class NewsApi private constructor() {
    /**
     * T is contravariant, so a Callback of a supertype can be passed where a narrower result is
     * parsed. onSuccess takes a nullable T because the parsed value may be null.
     */
    interface Callback<in T> {
        fun onSuccess(t: T?)
        fun onError(e: KNNetThrowable)
    }

    /**
     * Created once per NewsApi, so every request method below shares this one NewsService.
     */
    private val service: NewsService =
            RetrofitClient.getInstance().retrofit.create(NewsService::class.java)

    companion object {
        // SYNCHRONIZED lazy makes the first access from any thread construct the object exactly
        // once, and every later read returns that same object.
        val instance: NewsApi by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            NewsApi()
        }
    }

    /**
     * Builds the sorted token request parameters and adds a lower-case MD5 "sign"
     * of their "key=value&..." form.
     */
    private fun buildSignedParams(): TreeMap<String, String> {
        // A TreeMap keeps keys in natural order, so the signing string always lists appid,
        // appsercet, nonce, timestamp in that order, however they were inserted.
        val treeMaps = TreeMap<String, String>()
        treeMaps["appid"] = "your-app-id"
        treeMaps["appsercet"] = "your-app-secret"
        // A fresh nonce per call makes two token requests within the same second produce different
        // signs.
        treeMaps["nonce"] = TextHelper.generateUuid()
        // Seconds, not milliseconds: for example 12345678 ms divided by 1000 gives "12345", with
        // the remainder dropped by integer division.
        treeMaps["timestamp"] = (System.currentTimeMillis() / 1000).toString()
        val sb = StringBuffer()
        for ((key, value) in treeMaps) {
            // The separator goes only between pairs, giving
            // "appid=A&appsercet=S&nonce=N&timestamp=T" with no leading or trailing "&".
            if (sb.isNotEmpty()) sb.append("&")
            sb.append(key).append("=").append(value)
        }
        // The hash is taken before "sign" is put into the map, so the sign never covers itself.
        val sign = Md5Utils.md5(sb.toString()).lowercase(Locale.getDefault())
        // The returned map holds five entries, the four signed ones plus sign, and is passed as
        // the token request's parameters.
        treeMaps["sign"] = sign
        return treeMaps
    }

    fun fetchConfig(callback: Callback<com.zalmevik.news.UI.bean.ConfigBean>) {
        // Every request method follows this shape: build the service call with buildHeaders(),
        // then pass an anonymous TypeToken subclass whose getType keeps the full generic type at
        // runtime for Gson.
        dispatchRequest(
            service.getConfig(buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.ConfigBean>() {}.type
        )
    }

    fun fetchChannels(callback: Callback<ArrayList<com.zalmevik.news.UI.bean.ChannelEntity>>) {
        // The TypeToken preserves the element type ArrayList<ChannelEntity>; a plain class literal
        // would lose it to erasure.
        dispatchRequest(
            service.getDrjMenu(buildHeaders()),
            callback,
            object : TypeToken<ArrayList<com.zalmevik.news.UI.bean.ChannelEntity>>() {}.type
        )
    }

    fun fetchChannelGroups(callback: Callback<ArrayList<com.zalmevik.news.UI.bean.ChannelEntity>>) {
        dispatchRequest(
            service.getSptjMenu(buildHeaders()),
            callback,
            object : TypeToken<ArrayList<com.zalmevik.news.UI.bean.ChannelEntity>>() {}.type
        )
    }

    fun fetchNewsList(
        newsId: String,
        page: Int,
        rows: Int,
        callback: Callback<com.zalmevik.news.UI.bean.HomeBean>
    ) {
        // newsId, page and rows go to the service unchanged; no range or emptiness check is done
        // here.
        dispatchRequest(
            service.getNews(newsId, page, rows, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.HomeBean>() {}.type
        )
    }

    fun fetchHomeFeed(page: Int, rows: Int, callback: Callback<com.zalmevik.news.UI.bean.HomeBean>) {
        dispatchRequest(
            service.getDrjNews(page, rows, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.HomeBean>() {}.type
        )
    }

    /**
     * The search result's data is parsed straight into a list of PageData, not into a HomeBean
     * wrapper like the other feed calls.
     */
    fun fetchPageDataByKey(key: String, callback: Callback<List<com.zalmevik.news.UI.bean.HomeBean.PageData>>) {
        dispatchRequest(
            service.searchNews(key, buildHeaders()),
            callback,
            object : TypeToken<List<com.zalmevik.news.UI.bean.HomeBean.PageData>>() {}.type
        )
    }

    fun fetchHotNews(page: Int, rows: Int, callback: Callback<com.zalmevik.news.UI.bean.HomeBean>) {
        dispatchRequest(
            service.getHotNews(page, rows, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.HomeBean>() {}.type
        )
    }

    fun fetchFollowNews(page: Int, rows: Int, callback: Callback<com.zalmevik.news.UI.bean.HomeBean>) {
        dispatchRequest(
            service.getFollowNews(page, rows, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.HomeBean>() {}.type
        )
    }

    fun fetchKnhFeed(
        knhId: String,
        page: Int,
        rows: Int,
        callback: Callback<com.zalmevik.news.UI.bean.HomeBean>
    ) {
        dispatchRequest(
            service.getKnhNews(knhId, page, rows, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.HomeBean>() {}.type
        )
    }

    fun fetchHomeBanners(callback: Callback<ArrayList<com.zalmevik.news.UI.bean.HomeBannerBean>>) {
        dispatchRequest(
            service.getDrjBanner(buildHeaders()),
            callback,
            object : TypeToken<ArrayList<com.zalmevik.news.UI.bean.HomeBannerBean>>() {}.type
        )
    }

    fun sendSmsCode(phone: String, codeType: Int, callback: Callback<com.zalmevik.news.UI.bean.SmsCodeBean>) {
        // The phone and codeType are wrapped in a GetCodeBean request body rather than sent as
        // separate parameters.
        dispatchRequest(
            service.requestSmsCode(
                com.zalmevik.news.UI.bean.request.GetCodeBean(
                    phone,
                    codeType
                ), buildHeaders()
            ),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.SmsCodeBean>() {}.type
        )
    }

    fun register(bean: com.zalmevik.news.UI.bean.request.RegisterBean, callback: Callback<com.zalmevik.news.UI.bean.UserInfoBean>) {
        dispatchRequest(
            service.register(bean, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.UserInfoBean>() {}.type
        )
    }

    fun loginWithPassword(phone: String, password: String, callback: Callback<com.zalmevik.news.UI.bean.UserInfoBean>) {
        // The credentials travel in a LoginBean body, and the reply is parsed as a UserInfoBean.
        dispatchRequest(
            service.login(com.zalmevik.news.UI.bean.request.LoginBean(phone, password), buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.UserInfoBean>() {}.type
        )
    }

    fun loginWithThirdParty(
        platform: Int,
        extra: com.zalmevik.news.UI.bean.request.RegisterBean.Extra,
        callback: Callback<com.zalmevik.news.UI.bean.UserInfoBean>
    ) {
        // The platform code and the Extra data are combined into a ThirdLogin body.
        dispatchRequest(
            service.thirdLogin(com.zalmevik.news.UI.bean.request.ThirdLogin(platform, extra), buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.UserInfoBean>() {}.type
        )
    }

    fun loginWithSmsCode(
        phone: String,
        code: String,
        seria_no: String,
        callback: Callback<com.zalmevik.news.UI.bean.UserInfoBean>
    ) {
        // seria_no is passed through with the phone and code into LoginSmsBean in that order.
        dispatchRequest(
            service.loginSms(
                com.zalmevik.news.UI.bean.request.LoginSmsBean(
                    phone,
                    code,
                    seria_no
                ), buildHeaders()
            ),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.UserInfoBean>() {}.type
        )
    }

    fun uploadAvatar(file: String, callback: Callback<com.zalmevik.news.UI.bean.AvatarUrlBean>) {
        // uploadAvatar and updateAvatar send the same AvatarSendBean body but call different
        // service endpoints.
        dispatchRequest(
            service.uploadAvatar(com.zalmevik.news.UI.bean.request.AvatarSendBean(file), buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.AvatarUrlBean>() {}.type
        )
    }

    fun updateAvatar(file: String, callback: Callback<com.zalmevik.news.UI.bean.AvatarUrlBean>) {
        dispatchRequest(
            service.saveAvatarFile(
                com.zalmevik.news.UI.bean.request.AvatarSendBean(file),
                buildHeaders()
            ),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.AvatarUrlBean>() {}.type
        )
    }

    fun updateUserInfo(phone: String, name: String, callback: Callback<com.zalmevik.news.UI.bean.UserInfoBean>) {
        // UserInfoRequestBean takes name before phone, the reverse of this method's parameter
        // order.
        dispatchRequest(
            service.updateProfile(com.zalmevik.news.UI.bean.request.UserInfoRequestBean(name, phone), buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.UserInfoBean>() {}.type
        )
    }

    /**
     * Because rePass has a default but callback comes after it, a caller leaving out rePass must
     * pass callback by name, for example changePassword(old, new, callback = cb).
     */
    fun changePassword(
        oldPsw: String,
        psw: String,
        rePass: String? = null,
        callback: Callback<String>
    ) {
        dispatchRequest(
            service.updatePassword(
                com.zalmevik.news.UI.bean.request.UpPasswordBean(oldPsw, psw, rePass),
                buildHeaders()
            ),
            callback,
            object : TypeToken<String>() {}.type
        )
    }

    fun sendEmailCode(email: String, type: Int, callback: Callback<com.zalmevik.news.UI.bean.DefaultInfoBean>) {
        dispatchRequest(
            service.sendEmailCode(
                com.zalmevik.news.UI.bean.request.EmailCodeBean(
                    email,
                    type
                ), buildHeaders()
            ),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.DefaultInfoBean>() {}.type
        )
    }

    fun registerByEmail(
        email: String,
        code: String,
        pas: String,
        callback: Callback<com.zalmevik.news.UI.bean.DefaultInfoBean>
    ) {
        dispatchRequest(
            service.registerKnh(com.zalmevik.news.UI.bean.request.KNRegisterBean(email, code, pas), buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.DefaultInfoBean>() {}.type
        )
    }

    fun fetchSessionStatus(callback: Callback<String>) {
        // The status reply is delivered as a String parsed from the data field's text.
        dispatchRequest(
            service.getKnhStatus(buildHeaders()),
            callback,
            object : TypeToken<String>() {}.type
        )
    }

    fun fetchKNList(page: Int, rows: Int, callback: Callback<com.zalmevik.news.UI.bean.KNListBean>) {
        dispatchRequest(
            service.getKnhList(page, rows, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.KNListBean>() {}.type
        )
    }

    fun followKnh(knhId: String, callback: Callback<String>) {
        // Same pattern as the others on one line: the follow result is parsed as a String.
        dispatchRequest(service.getKnhFollow(knhId, buildHeaders()), callback, object : TypeToken<String>() {}.type)
    }

    fun submitData(
        bean: com.zalmevik.news.UI.bean.request.KNSubmitDataBean,
        callback: Callback<com.zalmevik.news.UI.bean.DefaultInfoBean>
    ) {
        dispatchRequest(
            service.submitKnhData(bean, buildHeaders()),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.DefaultInfoBean>() {}.type
        )
    }

    fun fetchToken(callback: Callback<com.zalmevik.news.UI.bean.TokenBean>) {
        // fetchToken is the only caller of buildSignedParams and the only call that passes false
        // to buildHeaders, so no authentication header goes with the token request; a stored
        // loginusertoken is still sent.
        dispatchRequest(
            service.getToken(buildSignedParams(), buildHeaders(false)),
            callback,
            object : TypeToken<com.zalmevik.news.UI.bean.TokenBean>() {}.type
        )
    }

    /**
     * Common request headers; the "authentication" header is only sent when [includeAuth] is set.
     */
    private fun buildHeaders(includeAuth: Boolean = true): HashMap<String, String> =
        HashMap<String, String>().apply {
            // Every request carries these two headers, whatever the value of includeAuth.
            put("click_type", "android")
            // The Android id is read through the application instance, so this needs
            // MineApplication to have been created before any request is built.
            put("android", DeviceUtils.getAndroidId(com.zalmevik.news.base.MineApplication.instance))
            val token = com.zalmevik.news.util2.SessionStore.getTokenBase64()
            if (!TextUtils.isEmpty(token) && includeAuth) {
                // Both conditions must hold: a non-empty stored token and includeAuth true.
                put("authentication", token)
            }

            val loginusertoken = com.zalmevik.news.util2.SessionStore.getUserToken()
            // loginusertoken does not depend on includeAuth; it is added whenever a non-empty user
            // token is stored.
            if (!TextUtils.isEmpty(loginusertoken)) {
                put("loginusertoken", loginusertoken)
            }
            // Only whether the token is empty is logged, never its value.
            Log.i("token__", if (TextUtils.isEmpty(token)) "empty" else "set")
        }

    /**
     * Runs the request off the main thread, fails on a non-200 response code and
     * delivers the parsed "data" element or the error on the main thread.
     */
    private fun <T> dispatchRequest(
        source: Observable<com.zalmevik.news.UI.bean.NJResponse>,
        callback: Callback<T>,
        resultType: Type
    ): Disposable =
        source
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(Consumer<com.zalmevik.news.UI.bean.NJResponse> { response ->
                if (response.code != 200) {
                    // Because observeOn comes before doOnNext, this check, the mapping of data to
                    // text and both Callback methods run on the main thread, while the request
                    // itself is subscribed on Schedulers.io(). Throwing here ends the stream, and
                    // RxJava routes the exception to the error consumer below; a null message
                    // becomes "". A null data field is likewise mapped to an empty string before
                    // parsing, so only the data field's toString() text reaches GsonUtils.fromJson
                    // with resultType.
                    throw com.zalmevik.news.http.remote.KNNetThrowable(response.code, response.message ?: "")
                }
            })
            .map(Function<com.zalmevik.news.UI.bean.NJResponse, String> { response ->
                response.data?.toString().orEmpty()
            })
            .subscribe(
                Consumer<String> { responseBody ->
                    callback.onSuccess(GsonUtils.fromJson(responseBody, resultType))
                },
                Consumer<Throwable> { throwable ->
                    val error = throwable as? com.zalmevik.news.http.remote.KNNetThrowable
                        ?: com.zalmevik.news.http.remote.KNNetThrowable.fromThrowable(throwable)
                    // onError always receives a KNNetThrowable: one thrown for a non-200 code
                    // passes through, any other throwable is wrapped by KNNetThrowable.fromThrowable.
                    callback.onError(error)
                }
            )
}
