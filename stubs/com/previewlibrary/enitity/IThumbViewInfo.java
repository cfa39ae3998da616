// Stand-in for ZoomPreviewPicture's picture entry (com.previewlibrary.enitity.IThumbViewInfo, the
// library's own spelling): one picture of the preview, handed to the preview screen in its intent.
package com.previewlibrary.enitity;

import android.graphics.Rect;
import android.os.Parcelable;

public interface IThumbViewInfo extends Parcelable {
    String getUrl();

    Rect getBounds();

    String getVideoUrl();
}
