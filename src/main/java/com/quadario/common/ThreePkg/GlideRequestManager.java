/*
 * Request manager whose load builders are GlideRequestBuilder instances and whose stored default
 * options are always GlideRequestOptions. as(...) creates each builder directly. The asBitmap,
 * asGif, asDrawable and load(String) overrides only cast what the parent returns, relying on the
 * parent building them through as(...).
 */
package com.quadario.common.ThreePkg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/***
 * 自定义的 RequestManager，加载请求返回 GlideRequestBuilder
 */

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle,
            RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        // Passes this manager and its context so the builder's requests are tied to this manager's
        // lifecycle.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<GifDrawable> asGif() {
        return (GlideRequestBuilder<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(
            String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    // 保证设置的选项总是 GlideRequestOptions 类型
    @Override
    protected void setRequestOptions( RequestOptions requestOptions) {
        // Non-Glide options are copied onto a fresh GlideRequestOptions via apply, so later option
        // calls on the stored value keep the narrowed type.
        if (requestOptions instanceof GlideRequestOptions) {
            super.setRequestOptions( requestOptions);
        } else {
            super.setRequestOptions( new GlideRequestOptions().apply(requestOptions));
        }
    }
}
