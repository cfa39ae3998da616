// Stand-in for Umeng's share image (com.umeng.socialize.media.UMImage): holds the picture's url.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
