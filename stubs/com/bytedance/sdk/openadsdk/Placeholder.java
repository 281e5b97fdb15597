package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Part of the CSJ ad SDK stand-in (see TTAdSdk): the placeholder views its ads show. */
class Placeholder {

    static TextView word(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(18);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(24, 12, 24, 12);
        return tv;
    }

    /** A grey strip at least minHeight px high: 广告 (click) and × (dislike). */
    static LinearLayout strip(Context context, int minHeight, Runnable onClick, Runnable onDislike) {
        LinearLayout view = new LinearLayout(context);
        view.setBackgroundColor(Color.LTGRAY);
        view.setMinimumHeight(minHeight);
        TextView ad = word(context, "广告");
        ad.setOnClickListener(v -> onClick.run());
        view.addView(ad, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        TextView dislike = word(context, "×");
        dislike.setOnClickListener(v -> onDislike.run());
        view.addView(dislike);
        return view;
    }

    /** A full-screen dialog: 广告 in the middle (click), 关闭 at the top right (close). */
    static Dialog fullScreen(Activity act, Runnable onClick, Runnable onClose) {
        Dialog dialog = new Dialog(act, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(Color.LTGRAY);
        TextView ad = word(act, "广告");
        ad.setOnClickListener(v -> onClick.run());
        root.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = word(act, "关闭");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> onClose.run());
        dialog.show();
        return dialog;
    }
}
