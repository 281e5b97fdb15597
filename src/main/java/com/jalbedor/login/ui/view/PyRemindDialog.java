/*
 * Shows a prompt that cannot be cancelled, built fresh on each show call, so the user must press
 * one of its two buttons. Each button forwards to the listener present at click time, and with no
 * listener a button only closes the dialog.
 */
package com.jalbedor.login.ui.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 隐私协议确认弹窗：同意 → onSure，不同意 → onCancel。
 */
public class PyRemindDialog {
    private final Context context;
    private OnPyActionListener listener;

    public interface OnPyActionListener {
        void onSure();

        void onCancel();
    }

    public PyRemindDialog(Context context) {
        this.context = context;
    }

    public void setPyActionListener(OnPyActionListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("温馨提示")
                .setMessage("请阅读并同意《用户协议》和《隐私协议》后再登录")
                .setCancelable(false)
                .setPositiveButton("同意", (d, w) -> {
                    // The listener field is read when the button is pressed, so a listener set
                    // after show still receives the result.
                    if (listener != null) {
                        listener.onSure();
                    }
                })
                .setNegativeButton("不同意", (d, w) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
