/*
 * Sets fullscreen and stable layout flags on the decor view and clears the status bar colour, so
 * activity content starts underneath the bar.
 */
package com.jalbedor.login.ui.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * 沉浸式状态栏：内容画到状态栏下面（页面自己留出状态栏高度）。
 */
public class StatusBarUtilSDK {
    public static void addActionBar(Activity activity) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
