/*
 * Adapts the preview library's loader interface to Glide. Each load is tied to the fragment's
 * lifecycle, and the outcome is reported to the library's target.
 */
package com.zalmevik.news.http

import android.graphics.drawable.Drawable
import android.support.v4.app.Fragment
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.previewlibrary.loader.IZoomMediaLoader
import com.previewlibrary.loader.MySimpleTarget

/**
 * Loads the photo preview's pictures with Glide; MineApplication installs it in ZoomMediaLoader.
 */
class GlideZoomMediaLoader : IZoomMediaLoader {

    override fun displayImage(fragment: Fragment, path: String?, imageView: ImageView, target: MySimpleTarget) {
        // Glide.with(fragment) ties the request to the fragment, so the load is cleared when the
        // fragment is destroyed.
        Glide.with(fragment).load(path).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, t: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                target.onLoadFailed()
                // Returning false lets Glide still run its own failure handling on the ImageView,
                // such as an error placeholder. The target is only told about the failure.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, t: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                target.onResourceReady()
                // Returning false here too means Glide still sets the drawable into the ImageView
                // itself after the target has been told.
                return false
            }
        }).into(imageView)
    }
}
