/*
 * Wraps an EasySP store picked by name. Each getInstance call builds a new wrapper through
 * EasySP.init rather than reusing an earlier one.
 */
package com.zalmevik.news.util2;

import android.content.Context;
import com.white.easysp.EasySP;

/**
 * A named store of strings that outlives the process, kept through EasySP.
 */
public class CacheStore {

    private final EasySP preferences;

    private CacheStore(Context context, String name) {
        preferences = EasySP.init(context, name);
    }

    public static CacheStore getInstance(Context context, String name) {
        return new CacheStore(context, name);
    }

    public void put(String key, String value) {
        preferences.putString(key, value);
    }

    public String get(String key) {
        // A key never written, or removed by clear, reads back as null.
        return preferences.getString(key, null);
    }

    public void clear() {
        preferences.clear();
    }
}
