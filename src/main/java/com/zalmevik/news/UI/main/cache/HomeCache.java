/*
 * Caches home-screen data as JSON strings in a CacheStore named "auth_model_new". The data is the
 * channel menu, video recommendations, banners and per-key HomeBean pages. Each save serializes
 * the data with GsonUtils, and each getter parses it back. The menu and recommendation lists are
 * also kept in memory, so their getters only read the store while the memory copy is null. Banner
 * and menu-list entries are keyed by suffix and are read from the store on every call. clear
 * resets both the store and the memory copies.
 */
package com.zalmevik.news.UI.main.cache;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.zalmevik.news.UI.bean.ChannelEntity;
import com.zalmevik.news.UI.bean.HomeBannerBean;
import com.zalmevik.news.UI.bean.HomeBean;
import com.zalmevik.news.util2.CacheStore;
import com.zalmevik.news.util2.GsonUtils;
import com.quadario.common.utils.Logger;
import com.quadario.common.utils.TextHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class HomeCache {

    /**
     * Shared instance, created lazily by getInstance and reused for every later call.
     */
    private static HomeCache instance;
    private CacheStore cacheStore;
    private ArrayList<ChannelEntity> channelList;
    private ArrayList<ChannelEntity> videoList;


    public HomeCache(Context context) {
        // The application context is used, so a cache built from an Activity does not keep that
        // Activity alive.
        cacheStore = CacheStore.getInstance(context.getApplicationContext(), "auth_model_new");
    }

    public static HomeCache getInstance(Context context) {
        if (instance == null) {
            synchronized (HomeCache.class) {
                if (instance == null) {
                    instance = new HomeCache(context);
                }
            }
        }
        return instance;
    }

    public void saveMenu(ArrayList<ChannelEntity> data) {
        // A null or empty list is ignored, so the previously cached menu stays in memory and in
        // the store.
        if (data != null && data.size() > 0) {
            channelList = data;
            String json=GsonUtils.INSTANCE.toJson(data);
            Logger.debug("\u7f13\u5b58Menu-\u300b"+json);
            cacheStore.put("cacheMenu", json);
        }
    }

    public void saveVideoRecommend(ArrayList<ChannelEntity> data) {
        if (data != null && data.size() > 0) {
            videoList = data;
            String json=GsonUtils.INSTANCE.toJson(data);
            Logger.debug("\u7f13\u5b58video recommend-\u300b"+json);
            cacheStore.put("cacheVideoRecommend", json);
        }
    }

    public void saveBanners(String key,ArrayList<HomeBannerBean> data) {
        if (data != null && data.size() > 0) {
            String json=GsonUtils.INSTANCE.toJson(data);
            Logger.debug("\u7f13\u5b58Banner-\u300b"+json);
            // The store key is the prefix plus the caller's key. For example, key "top" gives
            // "cacheBannertop", and a null key gives "cacheBannernull" by Java string
            // concatenation.
            cacheStore.put("cacheBanner"+key, json);
        }
    }

    public void saveMenuList(String key,HomeBean data) {
        Logger.debug("============setCacheMenuList==================");
        // Only null is skipped here; unlike the list savers, there is no size check.
        if (data != null) {
            Logger.debug("cacheMenuList"+key);
            String json=GsonUtils.INSTANCE.toJson(data);
            Logger.debug("\u7f13\u5b58MenuList-\u300b"+json);
            cacheStore.put("cacheMenuList"+key, json);
        }
        Logger.debug("============END==================");
    }

    public ArrayList<HomeBannerBean> getBanners(String key) {
        String value = cacheStore.get("cacheBanner"+key);
        // A missing or empty stored value makes this return null rather than an empty list.
        if (!TextHelper.isEmpty((Object) value)) {
            Type listType = new TypeToken<ArrayList<HomeBannerBean>>() {
            }.getType();
            ArrayList<HomeBannerBean> data = GsonUtils.INSTANCE.fromJson(value, listType);
            Logger.debug(String.valueOf(data));
            return data;
        }
        return null;
    }

    public ArrayList<ChannelEntity> getMenu(String key) {
        // Once loaded, the memory copy is returned for every later call, regardless of the key
        // passed in.
        if (channelList == null) {
            String value = cacheStore.get("cacheMenu");
            if (!TextHelper.isEmpty((Object) value)) {
                Type listType = new TypeToken<ArrayList<ChannelEntity>>() {
                }.getType();
                // If nothing was stored, channelList stays null, so the next call reads the store
                // again.
                channelList = GsonUtils.INSTANCE.fromJson(value, listType);
            }
        }
        Logger.debug(String.valueOf(channelList));
        return channelList;
    }

    public ArrayList<ChannelEntity>getVideoRecommend(String key) {
        if (videoList == null) {
            String value = cacheStore.get("cacheVideoRecommend");
            if (!TextHelper.isEmpty((Object) value)) {
                Type listType = new TypeToken<ArrayList<ChannelEntity>>() {
                }.getType();
                videoList = GsonUtils.INSTANCE.fromJson(value, listType);
            }
        }
        Logger.debug(String.valueOf(videoList));
        return videoList;
    }

    public HomeBean getMenuList(String key) {
        Logger.debug("============CacheMenuList==================");
        Logger.debug("cacheMenuList"+key);
        // There is no memory copy here, so every call reads the store and parses a new HomeBean.
        String value = cacheStore.get("cacheMenuList"+key);
        if (!TextHelper.isEmpty((Object) value)) {
            HomeBean list = GsonUtils.INSTANCE.fromJson(value, HomeBean.class);
            Logger.debug(String.valueOf(list));
            return list;
        }
        Logger.debug("============END==================");
        return null;
    }

    /**
     * Empties the whole store and forgets channelList and videoList, so getMenu and
     * getVideoRecommend hand back nothing until the menus are saved again.
     */
    public void clear() {
        cacheStore.clear();
        channelList = null;
        videoList = null;
    }
}
