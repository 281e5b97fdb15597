/*
 * Shows a web page inside the app: the toolbar text comes from the "title_name" extra and the
 * WebView loads the "url" extra. Views are looked up in initViews before initData uses the
 * WebView, following the base class order.
 */
package com.jalbedor.login.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalbedor.R;
import com.jalbedor.login.ui.base.BaseActivity;

/**
 * 协议等网页：标题 title_name，地址 url。
 */
public class CommonWebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_webview;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        webView = findViewById(R.id.webview);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getStringExtra("title_name"));
    }

    @Override
    protected void initData() {
        // Keeps followed links inside this WebView instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no url extra the page stays empty, but the activity still opens and can be closed.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
