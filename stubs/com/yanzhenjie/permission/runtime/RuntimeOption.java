// Stand-in for AndPermission's runtime option (what with(..).runtime() returns): permission(..) and setting().
package com.yanzhenjie.permission.runtime;

import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuntimeOption {
    private final AndPermission.Source source;

    public RuntimeOption(AndPermission.Source source) {
        this.source = source;
    }

    public PermissionRequest permission(String[]... groups) {
        List<String> permissions = new ArrayList<>();
        for (String[] group : groups) permissions.addAll(Arrays.asList(group));
        return new PermissionRequest(source, permissions);
    }

    public SettingRequest setting() {
        return new SettingRequest(source);
    }
}
