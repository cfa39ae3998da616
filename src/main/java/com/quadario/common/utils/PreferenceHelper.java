/*
 * Stores long values in a private SharedPreferences file named appConfig through a lazily created
 * singleton. Each write opens an editor and saves it through EditorCompat. EditorCompat uses the
 * asynchronous apply() when reflection finds it and otherwise falls back to the synchronous
 * commit().
 */
package com.quadario.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceHelper {

    private SharedPreferences preferences;
    private static PreferenceHelper instance;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
    }

    /**
     * The first call's context opens the preferences; later calls return the same instance and
     * ignore their argument.
     */
    public static PreferenceHelper getInstance(Context context) {
        if(instance == null){
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        EditorCompat.applyOrCommit(editor);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    private static class EditorCompat {

        /**
         * Looked up once, when EditorCompat is first used; it is null when Editor has no public
         * apply method.
         */
        private static final Method applyMethod = lookupApplyMethod();

        private static Method lookupApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException ignore) {}

            return null;
        }

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                // If available use the new apply() method
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignore) {
                // do nothing
            } catch (IllegalAccessException ignore) {
                // do nothing
            } catch (InvocationTargetException ignore) { // do nothing
            }

            // Reached when apply is unavailable or its invocation threw one of the caught
            // reflection exceptions, so the value is still written.
            editor.commit();
        }
    }
}
