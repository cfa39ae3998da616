// Stand-in for AndPermission 2.0 (com.yanzhenjie.permission.AndPermission) over the support library:
// with(Fragment|Activity|Context).runtime() requests runtime permissions through the calling screen;
// hasAlwaysDeniedPermission tells whether the user has denied a permission and asked not to be asked again.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import com.yanzhenjie.permission.runtime.RuntimeOption;
import java.util.List;

public final class AndPermission {

    private AndPermission() {
    }

    /** The screen a request comes from: exactly one of fragment / activity is set when known. */
    public static final class Source {
        public final Fragment fragment;
        public final Activity activity;
        public final Context context;

        Source(Fragment fragment, Activity activity, Context context) {
            this.fragment = fragment;
            this.activity = activity;
            this.context = context;
        }

        /** The activity the request goes through (the fragment's, or the one the context wraps), or null. */
        public Activity getActivity() {
            return fragment != null ? fragment.getActivity() : activity;
        }

        public Context getContext() {
            return fragment != null ? fragment.getContext() : context;
        }
    }

    public static final class Option {
        private final Source source;

        Option(Source source) {
            this.source = source;
        }

        public RuntimeOption runtime() {
            return new RuntimeOption(source);
        }
    }

    public static Option with(Fragment fragment) {
        return new Option(new Source(fragment, null, fragment.getContext()));
    }

    public static Option with(Activity activity) {
        return new Option(new Source(null, activity, activity));
    }

    public static Option with(Context context) {
        return new Option(new Source(null, findActivity(context), context));
    }

    public static boolean hasAlwaysDeniedPermission(Fragment fragment, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED
                    && !fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
