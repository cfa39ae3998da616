/*
 * Hands back Glide's request manager for a context, cast to GlideRequestManager; the cast throws
 * ClassCastException if Glide returns another type.
 */
package com.quadario.common.ThreePkg;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * 获取当前上下文对应的 GlideRequestManager
 */

public final class GlideHelper {

    public static GlideRequestManager getRequestManager(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }
}
