/*
 * Home screen hosting the shared tab picker; it forwards permission requests and results to the
 * tab adapter and opens the device radar page when a tab asks to share.
 */
package com.syritec.qianyi.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.syritec.qianyi.R;
import com.syritec.qianyi.adapter.ShareTabsAdapter;

/**
 * 首页：在图片、音乐、视频三个页签里选文件，分享时去连接对方设备。
 */
public class MainActivity extends AppCompatActivity {
    private ShareTabsAdapter tabsAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_tabs);
        // Attached with mode 0, where the share page attaches with 1.
        tabsAdapter = ShareTabsAdapter.attach(this, 0);
    }

    /**
     * 页签的“开启权限”：申请存储权限，授予后各页签重新加载
     */
    public void getPermissions() {
        tabsAdapter.requestStorage(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the adapter after super, so the tabs reload once storage is granted.
        tabsAdapter.onRequestPermissionsResult(this, requestCode);
    }

    /**
     * 页签的“分享”：去雷达页连接对方设备
     */
    public void goWifiDirect() {
        startActivity(new Intent(this, WiFiDirectActivity.class));
    }
}
