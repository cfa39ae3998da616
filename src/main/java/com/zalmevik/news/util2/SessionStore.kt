/*
 * Persists session state as key-value entries through EasySP, with MineApplication.instance as the
 * context, so that instance must exist before any call. The "search" file holds recent searches,
 * "user_info" the user bean and user token, "token" the app id, access token, refresh time and
 * combined token string, and "config" the config bean and first-launch flag. Objects and lists are
 * stored as Gson JSON and read back through GsonUtils, so unreadable JSON comes back as null or an
 * empty list.
 */
package com.zalmevik.news.util2

import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.base.MineApplication
import com.white.easysp.EasySP

object SessionStore {

    private val userInfoFile = "user_info"
    private val userInfoKey = "userInfo"
    private val userTokenKey = "user_token"
    private val isLoginKey = "isLogin"

    private val searchHistoryKey = "search_history"
    private val searchHistoryLength = 10

    private val searchFile = "search"

    @JvmStatic
    fun getSearchHistory(): ArrayList<String> {
        val searchHistorySp = EasySP.init(MineApplication.instance, searchFile)
        val str = searchHistorySp.getString(searchHistoryKey, "")
        val type = object : TypeToken<ArrayList<String>>() {

        }.type
        // A missing key reads as an empty string; that and malformed JSON both give null, replaced
        // by a fresh empty list that callers may mutate.
        val history: ArrayList<String>? = GsonUtils.fromJson(str, type)

        return history ?: arrayListOf()
    }

    @JvmStatic
    fun addSearchHistory(string: String?) {
        // Null or empty terms are ignored.
        if(!TextUtils.isEmpty(string)) {
            string?.let { newHistory ->
                val searchHistory = getSearchHistory()
                //若之前已有该历史记录，则删除
                searchHistory.remove(newHistory)
                //将新记录放在最前面
                searchHistory.add(0, newHistory)
                val json: String
                // Example: with ten entries stored, a new term makes eleven and subList keeps the
                // first ten, dropping the oldest at the end; re-adding an existing term only moves
                // it to the front, so the size stays the same.
                if(searchHistory.size > searchHistoryLength) {
                    json = GsonUtils.toJson(searchHistory.subList(0, searchHistoryLength))
                } else {
                    json = GsonUtils.toJson(searchHistory)
                }
                EasySP.init(MineApplication.instance, searchFile).putString(searchHistoryKey, json)
            }
        }
    }

    @JvmStatic
    fun removeSearchHistory(oldHistory: String? = null) {
        // A null or empty argument, including the default, removes the whole history key instead
        // of one entry.
        if(!TextUtils.isEmpty(oldHistory)) {
            oldHistory?.let {
                val searchHistory = getSearchHistory()
                //若之前已有该历史记录，则删除
                searchHistory.remove(oldHistory)
                EasySP.init(MineApplication.instance, searchFile).putString(searchHistoryKey, GsonUtils.toJson(searchHistory))
            }
        } else {
            EasySP.init(MineApplication.instance, searchFile).remove(searchHistoryKey)
        }
    }

    @JvmStatic
    fun isLoggedIn(): Boolean {
        // Login state depends only on the user token in the user_info file, not on the access
        // token in the token file.
        return !TextUtils.isEmpty(getUserToken())
    }

    @JvmStatic
    fun getUserInfo(): UserInfoBean? {
        var bean: UserInfoBean? = null
        val userInfoSp = EasySP.init(MineApplication.instance, userInfoFile)
        val str = userInfoSp.getString(userInfoKey, "")
        // Absent or empty JSON returns null without parsing.
        if(!TextUtils.isEmpty(str)) {
            val type = object : TypeToken<UserInfoBean>() {

            }.type
            bean = GsonUtils.fromJson(str, type)
        }
        return bean
    }

    @JvmStatic
    fun saveUserInfo(userInfo: UserInfoBean?) {
        // A null bean is ignored, so any stored user is kept.
        if(userInfo == null) {
            return
        }
        EasySP.init(MineApplication.instance, userInfoFile).putString(userInfoKey, GsonUtils.toJson(userInfo))
    }


    private val tokenFile = "token"
    private val tokenBase64Key = "token_base64"
    private val accessTokenKey = "access_token"
    private val refreshTokenTimeKey = "refresh_token_time"
    private val appIdKey = "app_id"

    @JvmStatic
    fun saveAccessToken(accessToken: String?) {
        if(TextUtils.isEmpty(accessToken)) {
            return
        }
        EasySP.init(MineApplication.instance, tokenFile).putString(accessTokenKey, accessToken)
    }

    @JvmStatic
    fun saveRefreshTokenTime(time: Long) {
        EasySP.init(MineApplication.instance, tokenFile).putLong(refreshTokenTimeKey, time)
    }

    @JvmStatic
    fun saveAppId(appId: String?) {
        if(TextUtils.isEmpty(appId)) {
            return
        }
        EasySP.init(MineApplication.instance, tokenFile).putString(appIdKey, appId)
    }

    @JvmStatic
    fun getTokenBase64(): String {
        // Returns an empty string until saveToken has stored a value.
        return EasySP.init(MineApplication.instance, tokenFile).getString(tokenBase64Key, "")
    }

    @JvmStatic
    fun saveToken(appId: String?, accessToken: String?) {
        // Both values must be non-empty or nothing is written, so app id, access token and the
        // combined string stay consistent.
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(accessToken)) {
            return
        }
        saveAppId(appId)
        saveAccessToken(accessToken)
        // Joins appId and accessToken with a colon and encodes the UTF-8 bytes without line
        // breaks; for example "a" and "b" give "a:b", stored as "Token YTpi".
        val tokenBase64 = "Token " + android.util.Base64.encodeToString((appId + ":" + accessToken).toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
        EasySP.init(MineApplication.instance, tokenFile).putString(tokenBase64Key, tokenBase64)
    }


    @JvmStatic
    fun getUserToken(): String {
        // Stored in the user_info file, so clearUserInfo also erases it and isLoggedIn then
        // returns false.
        return EasySP.init(MineApplication.instance, userInfoFile).getString(userTokenKey, "")
    }

    @JvmStatic
    fun saveUserToken(userToken: String?) {
        if(TextUtils.isEmpty(userToken)) {
            return
        }
        EasySP.init(MineApplication.instance, userInfoFile).putString(userTokenKey, userToken)
    }



    private val configFile = "config"
    private val configBeanKey = "config_bean"

    @JvmStatic
    fun getConfig(): ConfigBean? {
        var bean: ConfigBean? = null
        val configSp = EasySP.init(MineApplication.instance, configFile)
        val str = configSp.getString(configBeanKey, "")
        if(!TextUtils.isEmpty(str)) {
            val type = object : TypeToken<ConfigBean>() {

            }.type
            bean = GsonUtils.fromJson(str, type)
        }
        return bean
    }

    @JvmStatic
    fun saveConfig(config: ConfigBean?) {
        if(config == null) {
            return
        }
        EasySP.init(MineApplication.instance, configFile).putString(configBeanKey, GsonUtils.toJson(config))
    }


    @JvmStatic
    fun clearUserInfo() {
        // Only the user_info file is cleared; the token, config and search files keep their
        // entries.
        EasySP.init(MineApplication.instance, userInfoFile).clear()
    }


    private val firstLaunchKey = "isFrist"

    @JvmStatic
    fun isFirstLaunch(): Boolean  = EasySP.init(MineApplication.instance, configFile).getBoolean(firstLaunchKey)

    @JvmStatic
    fun setFirstLaunch(firstLaunch: Boolean) {
        EasySP.init(MineApplication.instance, configFile).putBoolean(firstLaunchKey,firstLaunch)
    }

}
