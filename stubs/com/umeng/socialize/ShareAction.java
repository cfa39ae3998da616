// Stand-in for Umeng's share request (com.umeng.socialize.ShareAction): no platform app is
// involved; share() logs the platform, link, title and image it was handed and reports the share
// to the listener as done (onStart, then onResult).
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    /**
     * The activity is not kept, unlike Umeng's ShareAction, which holds it to open the chosen
     * platform's app.
     */
    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        Log.i("UMShare", "share to " + platform + ": url=" + web.getUrl() + " title=" + web.getTitle()
                + " image=" + (web.getThumbImage() == null ? null : web.getThumbImage().getUrl()));
        if (listener != null) {
            listener.onStart(platform);
            listener.onResult(platform);
        }
    }
}
