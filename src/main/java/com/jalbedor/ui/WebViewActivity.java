/*
 * Shows a payment page in a WebView, picking how to load it from the "payType" extra, and lets
 * that page close the screen through a JavaScript bridge. Closing does not finish at once:
 * finish() is overridden to ask the server about the order's transaction by "orderId". Only the
 * async reply reaches payFinish, which hands the outcome back to a "memberVip" caller and then
 * truly finishes. XWebViewClient steers navigation, passing WeChat H5 pay URLs to WXH5PayHandler
 * and non-web schemes to other apps.
 */
package com.jalbedor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalbedor.R;
import com.syritec.qianyi.bean.PayResponBean;
import com.syritec.qianyi.utils.ApiReportedUtils;
import com.syritec.qianyi.utils.WXH5PayHandler;
import com.jalbedor.login.ui.base.BaseActivity;
import com.jalbedor.login.ui.common.Conts;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class WebViewActivity extends BaseActivity {
    private WebView webview_pay_menu;
    private H5PayInterface h5PayInterface;
    private String payUri;
    private String payType;
    private String orderId;
    private String type;
    /**
     * Counts launches of non-web URLs. It starts at -1, so the first such URL raises it to 0 and
     * opens an external app, and any later one finishes the screen instead.
     */
    private int payNumnber = -1;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        webview_pay_menu = findViewById(R.id.webview_pay_menu);
    }

    /**
     * Linear scan of parallel arrays that returns the value paired with the last key equal to key,
     * or null when none match. For keys {"a","b","a"} and values {"1","2","3"}, key "a" yields
     * "3". A null key element throws, as does a values array shorter than a matching index.
     */
    public static String findStr(CharSequence[] keys, CharSequence[] values, String key) {
        int length = keys.length;
        String result = null;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals(key)) {
                result = values[i].toString();
            }
        }
        return result;
    }

    /**
     * Same lookup as findStr: the last match wins, and the result is null when nothing matches.
     */
    public static String findStr1(CharSequence[] keys, CharSequence[] values, String key) {
        int length = keys.length;
        String result = null;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals(key)) {
                result = values[i].toString();
            }
        }
        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_projectwebview_layout;
    }

    @Override
    protected void initData() {
        // Any of these extras may be null; a missing or unknown payType leaves the WebView empty.
        payUri = getIntent().getStringExtra("payUri");
        payType = getIntent().getStringExtra("payType");
        orderId = getIntent().getStringExtra("orderId");
        type = getIntent().getStringExtra("type");
        WebSettings ws = webview_pay_menu.getSettings();
        // JavaScript must be on, because onPageFinished calls alipaysubmit() in the page and the
        // page calls back through the bridge.
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        ws.setDomStorageEnabled(true);
        webview_pay_menu.requestFocus();
        // js交互接口
        h5PayInterface = new H5PayInterface(this);
        // Page scripts reach H5PayInterface under this name; its CloseActivity starts the same
        // status query as finish().
        webview_pay_menu.addJavascriptInterface(h5PayInterface, "AndroidJavaUniScriptInterface");
        webview_pay_menu.setWebViewClient(new XWebViewClient());
        if ("wx".equals(payType)) {
            Map<String, String> extraHeaders = new HashMap();
            extraHeaders.put("referer", "https://pay.shop.example");
            webview_pay_menu.loadUrl(payUri, extraHeaders);
        } else if ("ali".equals(payType)) {
            webview_pay_menu.loadUrl(payUri);
        } else if ("alih5".equals(payType)) {
            // For "alih5", payUri holds markup rather than an address. It is wrapped by
            // createWebForm, UTF-8 encoded and passed as unpadded base64, with "base64" as the
            // encoding argument.
            webview_pay_menu.loadData(Base64.encodeToString(createWebForm().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
        }
    }

    @Override
    protected void initListener() {

    }

    public class XWebViewClient extends WebViewClient {
        private WXH5PayHandler mWXH5PayHandler;

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d("mrs", "============onReceivedError============");
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("mrs", "============onPageFinished============");
            // Runs alipaysubmit() after every page that finishes loading, not only the first one.
            view.loadUrl("javascript:alipaysubmit()");
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d("mrs", "============shouldOverrideUrlLoading1============");
            // The base class passes this request variant on to the String variant below, so both
            // routes share one set of rules.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("mrs", "============url============" + url);
            // Empty URLs, and ones Uri.parse cannot handle, are swallowed by returning true so
            // that the WebView never loads them.
            if (TextUtils.isEmpty(url)) {
                return true;
            }
            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uri == null) {
                return true;
            }

            // 如果既不是网址也不是网络路径，则试图通过第三方处理
            if (!URLUtil.isNetworkUrl(url)) {
                // For a non-web scheme, a WeChat launch URL goes to the handler only while a
                // WeChat pay flow is active. Any other scheme is sent to an external app.
                if (mWXH5PayHandler != null && mWXH5PayHandler.isWXLaunchUrl(url)) {
                    mWXH5PayHandler.launchWX(view, url);// 只尝试拉起微信，否则什么都不做
                } else {
                    try {
                        // Example: the first scheme URL sees -1, bumps the count to 0 and starts
                        // the intent. A second one sees 0 and calls finish(), which starts the
                        // status query.
                        if (payNumnber >= 0) {
                            WebViewActivity.this.finish();
                            return true;
                        } else {
                            payNumnber++;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // With the BROWSABLE category required and no component or selector, only
                        // activities that accept browsable links can receive the URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }


            // 如果是网址路径
            if (WXH5PayHandler.isWXH5Pay(url)) {// 本次操作是"唤起微信"
                // A fresh handler is made for each WeChat H5 pay URL, and the result of pay(url)
                // decides whether the WebView loads it.
                mWXH5PayHandler = new WXH5PayHandler();
                return mWXH5PayHandler.pay(url);

            } else if (mWXH5PayHandler != null) {
                // The handler lasts for one later web navigation: a redirect URL is settled by
                // redirect(), while anything else drops the handler and loads normally.
                if (mWXH5PayHandler.isRedirectUrl(url)) {
                    boolean result = mWXH5PayHandler.redirect();
                    mWXH5PayHandler = null;
                    return result;
                } else {
                    mWXH5PayHandler = null;
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            return super.shouldOverrideUrlLoading(view, url);

        }


    }

    @Override
    public void finish() {
        // Starts the status query instead of closing. payFinish calls super.finish() when the
        // reply or error arrives, so it must bypass this override.
        getQueryTran();
    }

    private void payFinish(boolean ispay) {
        // Only a "memberVip" caller gets a result intent with "isSuccess"; other callers finish
        // with no result set.
        if (type != null && type.equals("memberVip")) {
            Intent intent = new Intent(this, MemberVipActivity.class);
            intent.putExtra("isSuccess", ispay);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    public void getQueryTran() {
        Map<String, String> params = new HashMap<>();
        params.put("transno", orderId);
        // Sends orderId as "transno"; a network or HTTP failure counts as not paid.
        OkHttpUtils.get()
                .url(Conts.QUERYTRAN)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        payFinish(false);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d("mrs", "============onResponse===========" + response);
                        boolean isPay = false;
                        if (!TextUtils.isEmpty(response)) {
                            PayResponBean bean = null;
                            try {
                                bean = new Gson().fromJson(response, PayResponBean.class);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            // Paid only when the body parses, code is 200 and detail has a
                            // non-empty payDT; code 200 with an empty payDT gives false. A failing
                            // success report does not change the outcome.
                            if (bean != null && bean.getCode() == 200) {
                                if (bean.getDetail() != null && !TextUtils.isEmpty(bean.getDetail().getPayDT())) {
                                    isPay = true;
                                    try {
                                        ApiReportedUtils.H5PaySuccessDtcopuonUrl(WebViewActivity.this, orderId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        payFinish(isPay);
                    }
                });
    }

    public class H5PayInterface {
        private Context mContext;

        public H5PayInterface(Context context) {
            mContext = context;
        }

        /**
         * Page script calls this on the WebView's bridge thread, and it only starts the async
         * status query.
         */
        @JavascriptInterface
        public void CloseActivity() {
            getQueryTran();
        }
    }

    /**
     * 构造支付表单，直接提交表单
     */
    private String createWebForm() {
        // payUri is placed in the body unescaped, as raw HTML inside a UTF-8 page.
        return new StringBuffer()
                .append("<html>")
                .append("<head>")
                .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>")
                .append("</head>")
                .append("<body>")
                .append(payUri)
                .append("</body>")
                .append("</html>")
                .toString();
    }

}
