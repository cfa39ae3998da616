// Stand-in for AndPermission's com.yanzhenjie.permission.runtime.Permission: the permission groups the app asks
// for and transformText, which turns permission names into short readable names.
package com.yanzhenjie.permission.runtime;

import android.Manifest;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class Permission {

    private Permission() {
    }

    public static final class Group {
        public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        public static final String[] CAMERA = {Manifest.permission.CAMERA};

        private Group() {
        }
    }

    /** Readable names of the given permissions, each name once, in order. */
    public static List<String> transformText(Context context, List<String> permissions) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            String name;
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                name = "存储";
            } else if (Manifest.permission.CAMERA.equals(permission)) {
                name = "相机";
            } else {
                // Other permissions get the text after their last dot, and these names are fixed,
                // unlike AndPermission, which reads readable names for every permission group from
                // its string resources.
                name = permission.substring(permission.lastIndexOf('.') + 1);
            }
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }
}
