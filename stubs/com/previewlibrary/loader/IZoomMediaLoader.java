// Stand-in for ZoomPreviewPicture's image loader interface (com.previewlibrary.loader.IZoomMediaLoader):
// the app installs one (http.GlideZoomMediaLoader) and the preview pages load through it.
package com.previewlibrary.loader;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

/**
 * The library's interface also declares GIF loading, onStop and clearMemory.
 */
public interface IZoomMediaLoader {
    /** Loads path into imageView for the given page and then calls target. */
    void displayImage(Fragment fragment, String path, ImageView imageView, MySimpleTarget target);
}
