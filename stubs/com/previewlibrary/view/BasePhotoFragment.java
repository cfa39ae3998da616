// Stand-in for ZoomPreviewPicture's page fragment (com.previewlibrary.view.BasePhotoFragment): one
// picture of the preview. Subclasses inflate their own layout (onCreateView) with the ids
// photoView (an ImageView) and loading (a progress view); onViewCreated binds them and loads the
// picture through the loader installed in ZoomMediaLoader.
package com.previewlibrary.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.previewlibrary.ZoomMediaLoader;
import com.previewlibrary.enitity.IThumbViewInfo;
import com.previewlibrary.loader.MySimpleTarget;
import com.zalmevik.news.R;

public class BasePhotoFragment extends Fragment {

    public static final String KEY_SINGLE_FLING = "preview_single_fling";
    private static final String KEY_ITEM = "preview_item";

    /** The picture view of this page (id photoView), bound in onViewCreated. */
    protected ImageView imageView;
    private View loading;

    /** Creates the user fragment class for one picture. */
    public static BasePhotoFragment newInstance(Class<?> fragmentClass, IThumbViewInfo item, boolean singleFling) {
        BasePhotoFragment fragment;
        try {
            fragment = (BasePhotoFragment) (fragmentClass != null ? fragmentClass.newInstance() : new BasePhotoFragment());
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + fragmentClass, e);
        }
        Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, item);
        args.putBoolean(KEY_SINGLE_FLING, singleFling);
        fragment.setArguments(args);
        return fragment;
    }

    /** The picture this page shows. */
    public IThumbViewInfo getBeanViewInfo() {
        return getArguments() == null ? null : (IThumbViewInfo) getArguments().getParcelable(KEY_ITEM);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These ids come from the app's own layout: this stub inflates nothing itself, so a
        // subclass must supply onCreateView, while the library's fragment inflates its own photo
        // layout.
        imageView = view.findViewById(R.id.photoView);
        loading = view.findViewById(R.id.loading);
        if (getArguments() != null && getArguments().getBoolean(KEY_SINGLE_FLING)) {
            // A confirmed single tap (not the end of a long press) closes the preview.
            final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return true;
                }
            });
            imageView.setClickable(true);
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return false;
                }
            });
        }
        IThumbViewInfo info = getBeanViewInfo();
        ZoomMediaLoader.getInstance().getLoader().displayImage(this, info == null ? null : info.getUrl(), imageView,
                new MySimpleTarget() {
                    @Override
                    public void onResourceReady() {
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
