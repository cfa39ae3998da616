/*
 * Customizes Glide's builder at startup, keeping the parent's default options and then enabling
 * verbose logging.
 */
package com.quadario.common.ThreePkg;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // VERBOSE is Android's most detailed log level.
        builder.setLogLevel(android.util.Log.VERBOSE);
    }
}
