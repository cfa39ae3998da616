// Stand-in for ZoomPreviewPicture's launcher (com.previewlibrary.GPreviewBuilder): collects the
// pictures and options in an intent and starts the preview activity (a GPreviewActivity) with it.
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import com.previewlibrary.enitity.IThumbViewInfo;
import com.previewlibrary.view.BasePhotoFragment;

import java.util.ArrayList;
import java.util.List;

public class GPreviewBuilder {

    static final String KEY_DATA = "preview_data";
    static final String KEY_INDEX = "preview_index";
    static final String KEY_FRAGMENT = "preview_fragment";
    static final String KEY_FULLSCREEN = "preview_fullscreen";

    /** How the current position is shown under the pictures. */
    public enum IndicatorType {
        Dot
    }

    private final Activity activity;
    private final Intent intent = new Intent();

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    /** The activity to start: GPreviewActivity or a subclass declared in the manifest. */
    public GPreviewBuilder to(Class<?> activityClass) {
        intent.setClass(activity, activityClass);
        return this;
    }

    /** The page fragment, created once per picture. */
    public GPreviewBuilder setUserFragment(Class<? extends BasePhotoFragment> fragmentClass) {
        intent.putExtra(KEY_FRAGMENT, fragmentClass);
        return this;
    }

    public <T extends IThumbViewInfo> GPreviewBuilder setData(List<T> data) {
        intent.putParcelableArrayListExtra(KEY_DATA, new ArrayList<IThumbViewInfo>(data));
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        intent.putExtra(KEY_INDEX, index);
        return this;
    }

    /** When true, a single tap on a picture closes the preview. */
    public GPreviewBuilder setSingleFling(boolean singleFling) {
        intent.putExtra(BasePhotoFragment.KEY_SINGLE_FLING, singleFling);
        return this;
    }

    /** When true, the preview hides the status bar. */
    public GPreviewBuilder setFullscreen(boolean fullscreen) {
        intent.putExtra(KEY_FULLSCREEN, fullscreen);
        return this;
    }

    /** The stand-in has no zoom-in animation, so every duration behaves as 0. */
    public GPreviewBuilder setDuration(int duration) {
        return this;
    }

    /** Dots are the only indicator the stand-in shows. */
    public GPreviewBuilder setType(IndicatorType type) {
        return this;
    }

    public void start() {
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
