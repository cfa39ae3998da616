// Stand-in for AndPermission's setting page request (runtime().setting()): start(code) opens the app's
// details page in the system settings for a result with that request code.
package com.yanzhenjie.permission.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import com.yanzhenjie.permission.AndPermission;

public class SettingRequest {
    private final AndPermission.Source source;

    SettingRequest(AndPermission.Source source) {
        this.source = source;
    }

    public void start(int requestCode) {
        Context context = source.getContext();
        // This always opens Android's standard app details page, unlike AndPermission, which opens
        // the phone maker's own permission screen on some brands.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        Activity activity = source.getActivity();
        if (source.fragment != null) {
            source.fragment.startActivityForResult(intent, requestCode);
        } else if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
