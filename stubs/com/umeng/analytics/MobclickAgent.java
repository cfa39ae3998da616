// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent): page and resume events are
// only written to the log; nothing is recorded or sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static void record(String event) {
        Log.d("MobclickAgent", event);
    }

    public static void onPageStart(String page) {
        record("onPageStart:" + page);
    }

    public static void onPageEnd(String page) {
        record("onPageEnd:" + page);
    }

    public static void onResume(Context context) {
        record("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("onPause:" + context.getClass().getSimpleName());
    }
}
