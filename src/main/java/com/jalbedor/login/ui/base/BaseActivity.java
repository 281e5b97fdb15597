/*
 * Fixes the setup order for subclass activities: set the layout from getLayoutId, then call
 * initViews with the saved state, then initData, then initListener.
 */
package com.jalbedor.login.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 登录库页面基类：设置布局，依次调用 initViews、initData、initListener。
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void initData();

    protected abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first so view lookups in initViews succeed.
        setContentView(getLayoutId());
        initViews(savedInstanceState);
        initData();
        initListener();
    }
}
