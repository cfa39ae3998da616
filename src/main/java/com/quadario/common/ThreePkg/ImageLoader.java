/*
 * Wraps common Glide loads that put a trimmed URL into an ImageView. Each is guarded by
 * isContextValid, so no request starts for a missing or dying Activity. The three loaders differ
 * in placeholders, caching, animation and timeout.
 */
package com.quadario.common.ThreePkg;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 为Glide的实现类
 */

public class ImageLoader {


    public static void loadImage(Context context, String url, ImageView image) {
        // Stops before Glide.with, which throws for a destroyed Activity.
        if (!isContextValid(context)) {
            return;
        }
        // 主请求与缩略图请求加载同一地址
        GlideHelper.getRequestManager(context).load(TextUtils.isEmpty(url) ? url : url.trim())
                .fitCenter().thumbnail(0.1F).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(GlideHelper.getRequestManager(context).load(!TextUtils.isEmpty(url) ? url.trim() : url)
                        .fitCenter().thumbnail(0.1F).diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(image);
    }

    /***
     * 用于处理己加载错误的占位符 更多的定制可以用RequestBuilder
     */
    public static void loadImageWithPlaceholders(Context context, String url, ImageView image, int placeholder, int error) {
        if (!isContextValid(context)) {
            return;
        }

        // Trims only non-empty URLs, so a null url is passed as is instead of throwing on trim();
        // " a.png " becomes "a.png".
        GlideHelper.getRequestManager(context).load(!TextUtils.isEmpty(url) ? url.trim() : url)
                .dontAnimate().thumbnail(0.1F).placeholder(placeholder).error(error).into(image);
    }

    /***
     * 用于处理己加载错误共用和占位符的表示路径
     */
    public static void loadImageWithPlaceholder(Context context, String url, ImageView image, int placeholder) {
        if (!isContextValid(context)) {
            return;
        }
        // The placeholder doubles as the error image, and timeout(3000) caps the network fetch at
        // three seconds.
        GlideHelper.getRequestManager(context).load(!TextUtils.isEmpty(url) ? url.trim() : url)
                .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(placeholder).thumbnail(0.1F)
                .error(placeholder).timeout(3000).into(image);
    }



    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            // Activity.isDestroyed exists only from API 17, so older devices check just
            // isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !((Activity) context).isDestroyed() && !((Activity) context).isFinishing();
            } else {
                return !((Activity) context).isFinishing();
            }
        }
        // Non-Activity contexts such as the Application are always treated as valid.
        return true;
    }
}
