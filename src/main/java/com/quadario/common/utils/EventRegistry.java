/*
 * A process-wide singleton that lists the activities on screen. It also holds a single loading
 * dialog, which it forgets once the dialog's owner activity unregisters.
 */
package com.quadario.common.utils;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are on screen, and the loading dialog shown over one of them, if any.
 */
public class EventRegistry {

    private static final EventRegistry instance = new EventRegistry();
    private final List<Activity> activities = new ArrayList<>();
    private Dialog loading;

    public static EventRegistry getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
        // Dropping the reference here means the registry no longer holds a dialog tied to an
        // activity that has left.
        if (loading != null && loading.getOwnerActivity() == activity) loading = null;
    }

    public void hideLoading() {
        // The field is cleared even when the dialog was already hidden, so a second call does
        // nothing.
        if (loading != null && loading.isShowing()) loading.dismiss();
        loading = null;
    }
}
