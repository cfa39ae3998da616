// Stand-in for Umeng's platform sign-in entry (com.umeng.socialize.UMShareAPI): getPlatformInfo
// answers as a platform does after the user approves, with one fixed local account per platform.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Calls onStart, then onComplete(platform, 0, data) with the local account of that platform. */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        String name = platform.name().toLowerCase(Locale.ROOT);
        Map<String, String> data = new HashMap<>();
        data.put("unionid", "local-" + name + "-unionid");
        data.put("openid", "local-" + name + "-openid");
        data.put("iconurl", "");
        data.put("screen_name", "local-" + name + "-user");
        data.put("gender", "男");
        // Both callbacks run before this method returns. Umeng calls back only after the user has
        // approved in the platform's app.
        listener.onStart(platform);
        listener.onComplete(platform, 0, data);
    }

    /** Answers are given at once, so no platform screen ever returns a result here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
