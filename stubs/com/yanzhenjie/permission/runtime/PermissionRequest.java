// Stand-in for AndPermission's runtime PermissionRequest: onGranted / onDenied / start().
// start() answers from the permissions the app holds; missing ones are asked of Android through a headless
// support Fragment added to the calling screen's activity. All granted -> onGranted(all), else onDenied(denied).
package com.yanzhenjie.permission.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {
    private final AndPermission.Source source;
    private final List<String> permissions;
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    PermissionRequest(AndPermission.Source source, List<String> permissions) {
        this.source = source;
        this.permissions = permissions;
    }

    public PermissionRequest onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public PermissionRequest onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    public void start() {
        List<String> missing = missing();
        if (missing.isEmpty()) {
            report();
            return;
        }
        Activity activity = source.getActivity();
        if (activity instanceof FragmentActivity) {
            RequestFragment.request((FragmentActivity) activity, missing.toArray(new String[0]), this);
        } else {
            // With no support FragmentActivity, as with an application context, nothing is asked
            // and missing permissions go to onDenied, unlike AndPermission, which asks through its
            // own activity from any context.
            report();
        }
    }

    /** Called once Android has answered (or at once when nothing is missing). */
    void report() {
        List<String> missing = missing();
        if (missing.isEmpty()) {
            if (granted != null) granted.onAction(new ArrayList<>(permissions));
        } else if (denied != null) {
            denied.onAction(missing);
        }
    }

    private List<String> missing() {
        Context context = source.getContext();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context == null || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
