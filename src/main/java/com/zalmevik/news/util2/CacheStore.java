package com.zalmevik.news.util2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named store of strings that outlives the process.
 */
public class CacheStore {

    private final SharedPreferences preferences;

    private CacheStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static CacheStore getInstance(Context context, String name) {
        return new CacheStore(context, name);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
