/*
 * Declares the news backend's Retrofit endpoints as RxJava observables, and every call returns the
 * same NJResponse wrapper. With the usual RxJava call adapter, a request is sent only when its
 * observable is subscribed. Every method takes a header map that Retrofit adds to the request as
 * headers, so callers must build any auth or signing headers themselves. Paged lists take page and
 * size query values. Submissions serialize a request bean as the body, and getToken sends its
 * parameters as a query map.
 */
package com.zalmevik.news.http.remote.api

import com.zalmevik.news.UI.bean.NJResponse
import com.zalmevik.news.UI.bean.request.AvatarSendBean
import com.zalmevik.news.UI.bean.request.EmailCodeBean
import com.zalmevik.news.UI.bean.request.GetCodeBean
import com.zalmevik.news.UI.bean.request.KNRegisterBean
import com.zalmevik.news.UI.bean.request.KNSubmitDataBean
import com.zalmevik.news.UI.bean.request.LoginBean
import com.zalmevik.news.UI.bean.request.LoginSmsBean
import com.zalmevik.news.UI.bean.request.RegisterBean
import com.zalmevik.news.UI.bean.request.ThirdLogin
import com.zalmevik.news.UI.bean.request.UpPasswordBean
import com.zalmevik.news.UI.bean.request.UserInfoRequestBean
import io.reactivex.Observable
import java.util.HashMap
import java.util.TreeMap
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path segment the base URL carries. Retrofit rejects a null key or value in a header
 * map or query map with IllegalArgumentException. getToken takes a TreeMap, whose keys iterate in
 * sorted order, so its query parameters are appended in key order. For example, keys b and a are
 * sent as a then b. uploadAvatar and saveAvatarFile take the same AvatarSendBean and differ only
 * by path.
 */
interface NewsService {
    /**
     * 更新用户资料
     */
    @PUT("/api/v1/profile")
    fun updateProfile(
        @Body data: UserInfoRequestBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 更新用户密码
     */
    @PUT("/api/v1/password")
    fun updatePassword(
        @Body data: UpPasswordBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取 App 配置项
     */
    @GET("/api/v1/config")
    fun getConfig(
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 新闻列表
     */
    @GET("/api/v1/news")
    fun getNews(
        @Query("menu_id") menu_id: String,
        @Query("page") page: Int,
        @Query("size") size: Int,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 搜索新闻列表
     */
    @GET("/api/v1/searchNews")
    fun searchNews(
        @Query("key") key: String,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取快能号状态
     */
    @GET("/api/v1/knhStatus")
    fun getKnhStatus(
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 快能号注册
     */
    @POST("/api/v1/knhRegister")
    fun registerKnh(
        @Body data: KNRegisterBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 提交快能号数据
     */
    @POST("/api/v1/kuainenghao")
    fun submitKnhData(
        @Body data: KNSubmitDataBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 短信登录
     */
    @POST("/api/v1/loginSms")
    fun loginSms(
        @Body data: LoginSmsBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 用户登录
     */
    @POST("/api/v1/login")
    fun login(
        @Body data: LoginBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 第三方登录
     */
    @POST("/api/v1/thirdLogin")
    fun thirdLogin(
        @Body data: ThirdLogin,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 注册接口
     */
    @POST("/api/v1/register")
    fun register(
        @Body data: RegisterBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 邮箱验证码
     */
    @POST("/api/v1/emailCode")
    fun sendEmailCode(
        @Body data: EmailCodeBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>


    /**
     * 短信验证码
     */
    @POST("/api/v1/mobile")
    fun requestSmsCode(
        @Body data: GetCodeBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>


    /**
     * 上传头像（base64格式）
     */
    @POST("/api/v1/avatarbase64")
    fun uploadAvatar(
        @Body data: AvatarSendBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>


    /**
     * 保存文件（base64格式）
     */
    @POST("/api/v1/savefilebase64")
    fun saveAvatarFile(
        @Body data: AvatarSendBean,
        @HeaderMap head: java.util.HashMap<String, String>
    ): Observable<NJResponse>


    /**
     * 获取热门新闻列表
     */
    @GET("/api/v1/hotNews")
    fun getHotNews(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取关注新闻列表
     */
    @GET("/api/v1/followNews")
    fun getFollowNews(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取快能号新闻列表
     */
    @GET("/api/v1/knhNews")
    fun getKnhNews(
        @Query("knhid") knhid: String,
        @Query("page") page: Int,
        @Query("size") size: Int,
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取快能号是否关注
     */
    @GET("/api/v1/knhFollow")
    fun getKnhFollow(
        @Query("knhid") knhid: String,
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取 drj 新闻模块目录
     */
    @GET("/api/v1/v2drjMenu")
    fun getDrjMenu(
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 快能号列表
     */
    @GET("/api/v1/knhList")
    fun getKnhList(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取 sptj 菜单
     */
    @GET("/api/v1/sptjMenu")
    fun getSptjMenu(
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * drj 新闻列表
     */
    @GET("/api/v1/drjNews")
    fun getDrjNews(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * drj 广告图
     */
    @GET("/api/v1/drjBanner")
    fun getDrjBanner(
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>

    /**
     * 获取 token
     */
    @GET("/api/v1/token")
    fun getToken(
        @QueryMap hashMap: TreeMap<String, String>,
        @HeaderMap head: HashMap<String, String>
    ): Observable<NJResponse>


}
