// Part of the AndPermission stand-in: a headless support Fragment that asks Android for permissions and hands
// the answer back to its PermissionRequest, then removes itself.
package com.yanzhenjie.permission.runtime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class RequestFragment extends Fragment {
    private static final int REQUEST_CODE = 0x2A51;

    private String[] permissions;
    private PermissionRequest request;

    static void request(FragmentActivity activity, String[] permissions, PermissionRequest request) {
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.request = request;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (request == null) {
            // Recreated after the process was restarted: the caller's callbacks are gone.
            remove();
            return;
        }
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        PermissionRequest pending = request;
        request = null;
        remove();
        if (pending != null) pending.report();
    }

    private void remove() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
