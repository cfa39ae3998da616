/*
 * Application base that keeps the running instance in a static field and offers one shared
 * AppExecutors. It also marks the app as backgrounded when the system reports that its UI is
 * hidden.
 */
package com.quadario.common.mvpBase;

import android.app.Application;
import android.content.res.Configuration;

import com.quadario.common.utils.AppExecutors;
import com.quadario.common.utils.Logger;

public abstract class BaseApplication extends Application {

    private static Application instance;
    public static final AppExecutors executors = new AppExecutors();
    public static boolean inBackground = false;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives once none of the app's UI is visible; other trim levels
        // leave the flag unchanged.
        if(level == TRIM_MEMORY_UI_HIDDEN){ // 进入后台
            Logger.error("进入后台了");
            inBackground = true;
        }
    }
}
