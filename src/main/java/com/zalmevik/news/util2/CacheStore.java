package com.zalmevik.news.util2;

import android.content.Context;

/**
 * A named store of strings that outlives the process, kept through EasySP.
 */
public class CacheStore {

    private final com.white.easysp.a preferences;

    private CacheStore(Context context, String name) {
        preferences = com.white.easysp.a.a(context, name);
    }

    public static CacheStore getInstance(Context context, String name) {
        return new CacheStore(context, name);
    }

    public void put(String key, String value) {
        preferences.a(key, value);
    }

    public String get(String key) {
        return preferences.b(key, null);
    }

    public void clear() {
        preferences.a();
    }
}
