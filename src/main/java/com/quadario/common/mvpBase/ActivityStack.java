/*
 * A static list of live activities, so finishAll can close every one at once, as InnerReceiver
 * does on the home key.
 */
package com.quadario.common.mvpBase;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are open now, in the order they were created.
 */
public class ActivityStack {

    private static final List<Activity> activities = new ArrayList<>();

    /**
     * Adding the same activity twice stores two entries, and removeActivity then drops only the
     * first of them.
     */
    public static void putActivity(Activity activity, Class<?> cls) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Loops over a copy, so a removeActivity call made while an activity finishes cannot
        // change the list being iterated.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) activity.finish();
        }
        activities.clear();
    }
}
