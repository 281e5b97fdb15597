/*
 * Shows the page named by the "url" extra in a WebView and copies the page's own title into the
 * toolbar whenever the page reports it. The back icon closes the activity.
 */
package com.jalbedor.baselibrary.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;

/**
 * 通用网页：加载 extra "url"，标题取网页标题。
 */
public class CommonWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);
        final TextView title = findViewById(R.id.toolbar_title);
        WebView webView = findViewById(R.id.webview);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // being handed to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                title.setText(t);
            }
        });
        String url = getIntent().getStringExtra("url");
        // A missing or empty extra leaves the WebView blank, and the toolbar keeps whatever text
        // the layout gives it.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
