package com.syritec.qianyi.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syritec.qianyi.R;
import com.syritec.qianyi.adapter.ShareTabsAdapter;

/**
 * 首页：在图片、音乐、视频三个页签里选文件，分享时去连接对方设备。
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_STORAGE = 1001;
    private ShareTabsAdapter tabsAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_tabs);
        ViewPager viewPager = findViewById(R.id.view_pager);
        tabsAdapter = new ShareTabsAdapter(getSupportFragmentManager(), 0);
        viewPager.setAdapter(tabsAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * 页签的“开启权限”：申请存储权限，授予后各页签重新加载
     */
    public void getPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 页签检查的是写存储权限
        if (requestCode == REQUEST_STORAGE && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            tabsAdapter.reloadData();
        }
    }

    /**
     * 页签的“分享”：去雷达页连接对方设备
     */
    public void goWifiDirect() {
        startActivity(new Intent(this, WiFiDirectActivity.class));
    }
}
