// Stand-in for EasySP: a thin wrapper over one SharedPreferences file.
package com.white.easysp;

import android.content.Context;
import android.content.SharedPreferences;

public class EasySP {
    private final SharedPreferences sp;

    private EasySP(SharedPreferences sp) {
        this.sp = sp;
    }

    public static EasySP init(Context context, String name) {
        return new EasySP(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public EasySP putString(String key, String value) {
        sp.edit().putString(key, value).commit();
        return this;
    }

    public EasySP putLong(String key, long value) {
        sp.edit().putLong(key, value).commit();
        return this;
    }

    public EasySP putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
        return this;
    }

    /** False when the key is not set. */
    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public EasySP remove(String key) {
        sp.edit().remove(key).commit();
        return this;
    }

    public EasySP clear() {
        sp.edit().clear().commit();
        return this;
    }
}
