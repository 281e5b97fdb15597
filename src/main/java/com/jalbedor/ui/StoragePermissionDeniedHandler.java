/*
 * Handles a denied storage request started from MainFragment. It drops the fragment's parked
 * receive step, then offers the app's settings page or shows a toast, and logs the denial.
 */
package com.jalbedor.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.lib.okpermission.PermissionLauncher;

import java.util.List;

class StoragePermissionDeniedHandler implements PermissionLauncher.PermissionFail {
    final MainFragment fragment;

    StoragePermissionDeniedHandler(final MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDenied(List<String> rejectPermissionList) {
        // Cleared first, so a later grant in settings cannot resume the receive chain through
        // onResume.
        fragment.pendingPermissionAction = null;
        if (fragment.getActivity() == null) {
            return;
        }

        // 检查是否应该显示权限说明（如果用户之前拒绝过但没有选择"不再询问"）
        boolean shouldShowRationale = false;
        // If no rejected permission wants a rationale, the denial counts as permanent and the
        // settings dialog is offered; otherwise only a toast is shown.
        for (String perm : rejectPermissionList) {
            if (fragment.shouldShowRequestPermissionRationale(perm)) {
                shouldShowRationale = true;
                break;
            }
        }

        if (!shouldShowRationale) {
            // 用户选择了"不再询问"，引导到系统设置页面
            new AlertDialog.Builder(fragment.getContext(), R.style.AlertDialogTheme)
                    .setTitle("需要存储权限")
                    .setMessage("您已拒绝存储权限并选择不再询问。请在系统设置中手动授予存储访问权限以接收文件。")
                    .setPositiveButton("去设置", (d, w) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", fragment.getActivity().getPackageName(), null));
                            fragment.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(fragment.getActivity(), "无法打开设置页面", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            Toast.makeText(fragment.getActivity(), "存储权限被拒绝，无法接收文件", Toast.LENGTH_LONG).show();
        }
        // Logged after either branch; the activity was checked for null above.
        Track.event(fragment.getActivity(), "permission_storage_denied");
    }
}
