// Stand-in for EasySP (the app names the class com.white.easysp.a): a thin wrapper over one SharedPreferences file.
// a(Context, name) = init; b(key, def) = getString; a(key, String) = putString; a(key, long) = putLong;
// a(key, boolean) = putBoolean; a(key) = getBoolean (default false); b(key) = remove; a() = clear.
package com.white.easysp;

import android.content.Context;
import android.content.SharedPreferences;

public class a {
    private final SharedPreferences sp;

    private a(SharedPreferences sp) {
        this.sp = sp;
    }

    public static a a(Context context, String name) {
        return new a(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String b(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public a a(String key, String value) {
        sp.edit().putString(key, value).commit();
        return this;
    }

    public a a(String key, long value) {
        sp.edit().putLong(key, value).commit();
        return this;
    }

    public a a(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
        return this;
    }

    public boolean a(String key) {
        return sp.getBoolean(key, false);
    }

    public a b(String key) {
        sp.edit().remove(key).commit();
        return this;
    }

    public a a() {
        sp.edit().clear().commit();
        return this;
    }
}
