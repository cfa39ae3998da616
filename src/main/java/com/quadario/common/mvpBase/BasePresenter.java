/*
 * The presenter keeps its view weakly and builds its model once through createModel, and it shares
 * the application's executors.
 */
package com.quadario.common.mvpBase;

import com.quadario.common.utils.AppExecutors;

import java.lang.ref.WeakReference;

/**
 * Holds its view weakly, so a closed screen is not kept alive by a pending request, and makes its
 * model once.
 */
public class BasePresenter<V> {

    private final WeakReference<V> viewRef;
    protected final BaseModel model;
    protected final AppExecutors executors = BaseApplication.executors;

    public BasePresenter(V view) {
        viewRef = new WeakReference<>(view);
        // This runs inside the base constructor, so an override of createModel runs before the
        // subclass's own fields are initialized and must not read them.
        model = createModel();
    }

    /**
     * Returns null by default, so model stays null unless a subclass overrides this method.
     */
    protected BaseModel createModel() {
        return null;
    }

    /** The view, or null once it has gone away. */
    public V getView() {
        return viewRef.get();
    }
}
