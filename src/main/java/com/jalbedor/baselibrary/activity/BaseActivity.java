/*
 * Gives subclass activities a fixed setup order (layout, views, data, listeners) and records
 * whether the page is in the foreground. Subclasses may override getName, which defaults to the
 * class's simple name, and isOpenAd, which defaults to true.
 */
package com.jalbedor.baselibrary.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 页面基类：设置 getLayout() 给出的布局，再依次调用 initView、initData、initListener。
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 页面是否在前台（onResume 到 onPause 之间）。
     */
    protected boolean isVisibleToUser;

    protected abstract int getLayout();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    /**
     * 页面名称，子类可覆盖。
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * 页面是否展示广告，子类可覆盖。
     */
    public boolean isOpenAd() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView so view lookups there find their views;
        // initListener runs last, once views and data exist.
        setContentView(getLayout());
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisibleToUser = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisibleToUser = false;
    }
}
