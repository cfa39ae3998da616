// Stand-in for ZoomPreviewPicture's load callback (com.previewlibrary.loader.MySimpleTarget): the
// loader reports here when the picture is shown or failed to load.
package com.previewlibrary.loader;

public interface MySimpleTarget {
    void onResourceReady();

    void onLoadFailed();
}
