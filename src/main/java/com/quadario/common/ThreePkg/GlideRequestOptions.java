/*
 * Narrows Glide's RequestOptions so every overridden setter returns GlideRequestOptions, keeping
 * chained option calls on this type. Each method forwards to the parent and casts the result. The
 * cast holds because the parent returns this object or, for clone and auto-cloned options, a copy
 * with the same runtime class. GlideRequestManager converts any plain RequestOptions it receives
 * into this type, so options stored there can be chained without casts.
 */
package com.quadario.common.ThreePkg;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * 自定义的 RequestOptions
 * 返回本类型的 RequestOptions 方法需要在这个类中被复写
 */

@SuppressWarnings({"Override","CheckResult","unused"})
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        // Takes a drawable resource id that is shown while the load runs; ImageLoader also reuses
        // it as the error drawable in one method.
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public GlideRequestOptions error(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    public GlideRequestOptions clone() {
        // Produces an unlocked copy, so it can be changed even after lock() has been called on the
        // original.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        // Stores a typed option value keyed by the Option; setting the same Option again replaces
        // the earlier value.
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        // Chooses how the source is scaled down during decoding, before any transformation runs.
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public GlideRequestOptions timeout(int timeout) {
        return (GlideRequestOptions) super.timeout(timeout);
    }

    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    @Override
    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    @Override
    public GlideRequestOptions circleCrop() {
        // Crops to a centered circle; calling it after centerCrop replaces that transformation
        // rather than stacking both.
        return (GlideRequestOptions) super.circleCrop();
    }

    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> override) {
        // Copies only the fields set in override onto this object, so an empty options object
        // leaves everything unchanged.
        return (GlideRequestOptions) super.apply(override);
    }

    // lock() and autoClone() follow the same rule as the others. Any parent method returning
    // this type must be overridden here too, or chains drop back to RequestOptions.
    @Override
    public GlideRequestOptions lock() {
        // Marks these options read-only; a later setter throws IllegalStateException unless
        // autoClone is in effect.
        return (GlideRequestOptions) super.lock();
    }

    @Override
    public GlideRequestOptions autoClone() {
        // Locks the options and makes each later setter act on a fresh clone, so shared defaults
        // stay unchanged.
        return (GlideRequestOptions) super.autoClone();
    }
}
