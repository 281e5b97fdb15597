/*
 * Builds a runtime permission request fluently: with() picks the host and request code, granted()
 * and denied() register callbacks, and request() runs it. Permissions already granted are filtered
 * out. If none remain, the success callback fires at once; otherwise a headless RequestFragment is
 * added to the host to ask the system and hand the result back through onResult. Each result
 * reaches at most one callback: success when nothing was refused, failure otherwise.
 */
package com.jalbedor.lib.okpermission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请：已全部授予时直接回调 granted；否则通过给定的 Activity/Fragment 申请，
 * 结果只回调 granted 或 denied（被拒绝的权限列表）。
 */
public class PermissionLauncher {

    public interface PermissionSuccess {
        void onGranted();
    }

    public interface PermissionFail {
        void onDenied(List<String> rejectPermissionList);
    }

    private FragmentActivity activity;
    private Fragment fragment;
    private int requestCode;
    private PermissionSuccess success;
    private PermissionFail fail;

    public PermissionLauncher with(FragmentActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        return this;
    }

    public PermissionLauncher with(Fragment fragment, int requestCode) {
        this.fragment = fragment;
        // The activity is taken from the fragment so permission checks have a context; the
        // fragment must already be attached, or this is null.
        this.activity = fragment.getActivity();
        this.requestCode = requestCode;
        return this;
    }

    public PermissionLauncher granted(PermissionSuccess success) {
        this.success = success;
        return this;
    }

    public PermissionLauncher denied(PermissionFail fail) {
        this.fail = fail;
        return this;
    }

    /**
     * titles、reasons 与 permissions 一一对应，用于说明用途
     */
    public void request(String[] permissions, String[] titles, String[] reasons) {
        // Only permissions not yet granted are requested; if every one is granted, onGranted runs
        // synchronously and no fragment is added.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (success != null) success.onGranted();
            return;
        }
        // A fragment host uses its child manager so the helper lives and dies with that fragment.
        FragmentManager fm = fragment != null ? fragment.getChildFragmentManager() : activity.getSupportFragmentManager();
        RequestFragment request = new RequestFragment();
        request.launcher = this;
        request.permissions = missing.toArray(new String[0]);
        // commitNow adds the helper synchronously; its tag carries the request code, for example
        // "okpermission_7".
        fm.beginTransaction().add(request, "okpermission_" + requestCode).commitNow();
    }

    void onResult(String[] permissions, int[] grantResults) {
        List<String> rejected = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A result array shorter than the permission list, as when an interrupted request
            // returns empty arrays, counts every unmatched permission as refused.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                rejected.add(permissions[i]);
            }
        }
        if (rejected.isEmpty()) {
            if (success != null) success.onGranted();
        } else if (fail != null) {
            fail.onDenied(rejected);
        }
    }

    /** 无界面的 Fragment，代为申请并接收结果 */
    public static class RequestFragment extends Fragment {
        /**
         * Set by request() before the fragment is added; after the system recreates the fragment
         * it is null, which onCreate checks.
         */
        PermissionLauncher launcher;
        String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (launcher == null) {
                // 重建后没有回调可交付
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Fragment request codes must fit in the low 16 bits, so higher bits are masked off;
            // for example 0x12345 becomes 0x2345.
            requestPermissions(permissions, launcher.requestCode & 0xFFFF);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // The helper removes itself before delivering the result, so a finished request leaves
            // no fragment behind; the state-loss commit lets this run even after the host has
            // saved its state.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            launcher.onResult(permissions, grantResults);
        }
    }
}
