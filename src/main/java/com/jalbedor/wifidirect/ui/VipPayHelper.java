/*
 * Sells a membership on top of a host Activity, from loading the plans through payment to updating
 * the stored VIP state. show() subscribes to EventBus and posts for the plan list, which it sorts
 * so yearly plans come first and shows in a non-cancelable dialog with WeChat or Alipay choices.
 * The pay button calls startPay, which either starts a login and marks the payment as pending, or
 * posts an order and opens the returned H5 link in WebViewActivity. Login success arrives through
 * EventBus or through onActivityResult, which the host must forward, and resumes the pending
 * payment. The WebView's result triggers a user-info refresh that writes VIP flags to shared
 * preferences.
 */
package com.jalbedor.wifidirect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.JsonParseException;
import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.bean.WechatPayResponse;
import com.jalbedor.login.ui.adapter.ByVipAdapter;
import com.jalbedor.login.ui.bean.AilPayResultBean;
import com.jalbedor.login.ui.bean.UserInfoBean;
import com.jalbedor.login.ui.bean.VipPrices;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.ui.UserLoginActivity;
import com.jalbedor.ui.WebViewActivity;
import com.jalbedor.utils.HttpParamUtils;
import com.jalbedor.utils.Logger;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipPayHelper {

    private static final String TAG = "VipPayHelper";
    /**
     * Request code for the payment WebView; onActivityResult answers it by refreshing the user
     * info.
     */
    private static final int REQ_PAY_WEBVIEW = 6002;
    /**
     * Request code used when startPay launches the login; its result never reopens the plan
     * dialog.
     */
    private static final int REQ_LOGIN_FOR_VIP = 5001;

    /**
     * Preferences key that goPay sets to true just before opening the payment page.
     */
    private static final String PAYMENT_PENDING = "payment_pending";
    /**
     * A second request code that onActivityResult also treats as a login result; with no payment
     * pending, it refetches the plans and shows the dialog again.
     */
    private static final int DEFAULT_LOGIN_REQUEST_CODE = 10010;

    /**
     * Callback for the host; startPay fires it once the user is logged in, before wxPay or aliPay
     * checks its parameters, so it can fire even when no order request goes out.
     */
    public interface Listener {
        void onPaidStarted(); // 即将发起支付时回调
    }

    /**
     * Used as the context for dialogs, preferences and the login launch, and as the caller of
     * startActivityForResult, so results land in the host's onActivityResult.
     */
    private final Activity activity;
    /**
     * Set to the first sorted plan on each fetch and on each dialog build, then changed by item
     * clicks; startPay reads it, including after a login return.
     */
    private VipPrices.Prices selectedPrice;
    /**
     * Reset to true each time a dialog is built, so the last payment choice does not carry over.
     */
    private boolean useWeChat = true;

    /**
     * True only from the moment startPay launches a login until a login result or event is
     * handled; while it is set, the dismiss listener keeps the EventBus subscription.
     */
    private boolean pendingPayAfterLogin = false;
    /**
     * Guards register and unregister, because registering the same subscriber with EventBus twice
     * throws.
     */
    private boolean eventBusRegistered = false;

    /**
     * Limits the dialog-show analytics event to once per dialog; it is cleared when the dialog is
     * dismissed with no payment pending, or when showing fails.
     */
    private boolean vipDialogLogged = false;

    // 价格缓存
    private List<VipPrices.Prices> priceList;

    /**
     * Optional; left null, startPay skips the notification.
     */
    private Listener listener;

    // 当前会员弹窗
    private AlertDialog dialog;

    /**
     * Subscribes to nothing yet; show() and startPay register on demand.
     */
    public VipPayHelper(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /** 外部调用：弹出会员支付弹窗 */
    public void show() {
        // Registering before the fetch lets login events that occur during the flow reach this
        // object; passing true allows the show event to be tracked.
        Logger.d(TAG, "show()");
        ensureEventBusRegistered();
        fetchPricesAndShowDialog(true);
    }

    /** 交给宿主在 onActivityResult 里调用（支持登录回调 & 支付回调） */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login results can come under this helper's code or under the default code, and both
        // share one path.
        boolean isLoginRequest = (requestCode == REQ_LOGIN_FOR_VIP || requestCode == DEFAULT_LOGIN_REQUEST_CODE);
        Logger.d(TAG, "onActivityResult req=" + requestCode + " res=" + resultCode
                + " isLoginResult=" + isLoginRequest
                + " pending=" + pendingPayAfterLogin
                + " loggedIn=" + SharedPUtils.getUserSuccess(activity));

        if (isLoginRequest) {
            // 登录回流
            if (SharedPUtils.getUserSuccess(activity)) {
                if (pendingPayAfterLogin) {
                    // 登录前用户点击过支付按钮 → 直接继续支付
                    pendingPayAfterLogin = false;
                    // Resumes with the plan and payment method chosen before the login, because
                    // those fields outlive the dismissed dialog.
                    startPay();
                } else if (requestCode != REQ_LOGIN_FOR_VIP) {
                    // 用户曾经打开过会员弹窗 → 登录后重新拉套餐并弹窗。
                    // This helper's own login request comes only from the pay button, and its login
                    // event has already resumed the payment, so its result opens no second dialog.
                    fetchPricesAndShowDialog(false);
                }
            } else {
                // The login was cancelled or failed, so the click that started it is dropped and
                // the subscription kept for it ends: the dialog is already gone.
                pendingPayAfterLogin = false;
                unregisterEventBus();
            }
            // A login result never falls through to the payment branch.
            return;
        }

        // ===== 支付回流：刷新用户信息 =====
        if (requestCode == REQ_PAY_WEBVIEW) {
            // Runs for any resultCode, so a cancelled payment page also triggers a refresh.
            refreshUserInfo();
        }
    }

    /** EventBus 监听（String 事件） */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(String event) {
        Logger.d(TAG, "onLoginEvent event=" + event + " pending=" + pendingPayAfterLogin + " loggedIn=" + SharedPUtils.getUserSuccess(activity));
        // Both the login and the bind event strings are compared exactly as spelled.
        if ("loginSucess".equals(event) || "bindSucess".equals(event)) {
            handleLoginSuccess();
        }
    }

    /** EventBus 监听 MessageEvent */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginMessage(MessageEvent event) {
        Logger.d(TAG, "onLoginMessage msg=" + (event != null ? event.getMessage() : "null")
                + " pending=" + pendingPayAfterLogin + " loggedIn=" + SharedPUtils.getUserSuccess(activity));
        // Only a MessageEvent whose message equals this exact login text counts; a null event is
        // ignored.
        if (event != null && "登录成功".equals(event.getMessage())) {
            handleLoginSuccess();
        }
    }

    // ===== 内部实现 =====

    /** 统一：登录成功后的处理（来自 EventBus） */
    private void handleLoginSuccess() {
        // An event that arrives before the preferences record the login is dropped and does
        // nothing.
        if (!SharedPUtils.getUserSuccess(activity)) return;

        // 登录成功事件埋点
        HashMap<String, String> loginParams = new HashMap<>();
        loginParams.put("from_page", "VipPayHelper");
        loginParams.put("from_action", "login_success_event");
        loginParams.put("biz_scene", "vip");
        // Tracked on every accepted login event, whether or not a payment was waiting.
        Track.event(activity, "login_success", loginParams);


        // A login can be reported twice, once by EventBus and once by onActivityResult. Clearing
        // the flag before startPay makes only the first report resume payment; onActivityResult
        // ignores the later result of this helper's own login request.
        if (pendingPayAfterLogin) {
            // 用户刚才真的点过支付 → 继续原来的流程
            pendingPayAfterLogin = false;
            // The else branch also runs when a login started elsewhere finishes while this helper
            // is subscribed, and reopens the dialog without the show event.
            startPay();
        } else {
            // 用户只是打开过会员弹窗 → 重新拉套餐并弹窗
            fetchPricesAndShowDialog(false);
        }
    }

    /** 拉取套餐并展示弹窗 */
    private void fetchPricesAndShowDialog(boolean isFirstTime) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appVersion", AppUtils.getAppVersionName());
        params.put("pkgname", AppUtils.getAppPackageName());

        Logger.d(TAG, "fetchPrices params: " + params);

        // Asynchronous post. Errors only show a toast; no dialog is shown then, and the
        // subscription made in show() stays until a later dismiss or payment.
        OkHttpUtils.post()
                .url("https://api.memberpay.example/pay/getprices")
                .params(HttpParamUtils.sanitize(params))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.e(TAG, "getprices error", e);
                        ToastUtils.showShort("获取套餐失败");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.d(TAG, "getprices response: " + response);
                        List<VipPrices.Prices> prices;
                        try {
                            // Any response code other than 200, or a null parse result, counts as
                            // no plans; a parse exception gets the same toast and ends here.
                            VipPrices vipPrices = GsonUtils.fromJson(response, VipPrices.class);
                            if (vipPrices != null && vipPrices.getCode() == 200) {
                                prices = vipPrices.getDetail();
                            } else {
                                prices = null;
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, "parse getprices failed", e);
                            ToastUtils.showShort("暂无可用套餐");
                            return;
                        }
                        if (prices == null || prices.isEmpty()) {
                            ToastUtils.showShort("暂无可用套餐");
                            return;
                        }
                        // 重排：年套餐优先
                        Collections.sort(prices, new Comparator<VipPrices.Prices>() {
                            @Override
                            public int compare(VipPrices.Prices o1, VipPrices.Prices o2) {
                                // A plan with a null name counts as not yearly.
                                boolean o1Year = o1.getGoodsName() != null && o1.getGoodsName().contains("年");
                                boolean o2Year = o2.getGoodsName() != null && o2.getGoodsName().contains("年");
                                if (o1Year && !o2Year) return -1;
                                if (!o1Year && o2Year) return 1;
                                return 0;
                            }
                        });

                        priceList = prices;
                        // The default selection becomes the first yearly plan when there is one,
                        // otherwise the first plan returned.
                        selectedPrice = prices.get(0);
                        // isFirstTime becomes the tracking flag, so dialogs reopened after a login
                        // do not log another show event.
                        showDialog(prices, isFirstTime); // 弹窗展示
                    }
                });
    }

    /** 弹窗：只负责 UI + 选择套餐 + 最终支付按钮点击（若未登录则立即登录） */
    private void showDialog(final List<VipPrices.Prices> prices, boolean shouldTrackDialogShow) {
        // Building a dialog on a finishing or destroyed Activity would fail with a window error,
        // so the flow stops here.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.w(TAG, "Cannot show dialog: activity is null, finishing, or destroyed");
            return;
        }

        // 额外的安全检查：确保activity可以显示对话框
        try {
            // Any exception thrown while querying the Activity's state also aborts the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                Logger.w(TAG, "Activity is destroyed, cannot show dialog");
                return;
            }
        } catch (Exception e) {
            Logger.w(TAG, "Error checking activity state", e);
            return;
        }

        LayoutInflater mInflater = LayoutInflater.from(activity);
        // With no parent root, the dialog's own window supplies the layout parameters for this
        // view.
        View mInflaterView = mInflater.inflate(R.layout.dialog_vip_pay, null, false);

        // Tracked only when the caller allows it and this dialog has not been logged yet.
        if (shouldTrackDialogShow && !vipDialogLogged) {
            HashMap<String, String> params = new HashMap<>();
            params.put("from_page", "VipPayHelper_dialog");
            params.put("biz_scene", "vip");
            Track.event(activity, "vip_pay_dialog_show", params);
            vipDialogLogged = true;
        }

        RecyclerView list = mInflaterView.findViewById(R.id.rv_prices);
        RadioButton rbWx = mInflaterView.findViewById(R.id.rb_wx);
        RadioButton rbAli = mInflaterView.findViewById(R.id.rb_ali);

        // 默认微信
        useWeChat = true;
        rbWx.setChecked(true);
        rbAli.setChecked(false);
        // The two buttons are updated by hand on each click so that only one is checked and
        // useWeChat matches it.
        rbWx.setOnClickListener(v -> {
            useWeChat = true;
            rbWx.setChecked(true);
            rbAli.setChecked(false);
        });
        rbAli.setOnClickListener(v -> {
            useWeChat = false;
            rbWx.setChecked(false);
            rbAli.setChecked(true);
        });

        final ByVipAdapter adapter;
        if (prices != null && !prices.isEmpty()) {
            // Resets the selection to index 0 so it matches the row highlighted below.
            selectedPrice = prices.get(0);
            adapter = new ByVipAdapter(activity, prices);
            adapter.setOnItemClickListener(new ByVipAdapter.OnItemClickListener() {
                @Override
                public void onClick(int position) {
                    // position indexes the same list that was handed to the adapter.
                    selectedPrice = prices.get(position);
                    adapter.setisClicks(true, position);
                }
            });
            LinearLayoutManager manager = new LinearLayoutManager(activity);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            list.setLayoutManager(manager);
            list.setAdapter(adapter);
            adapter.setisClicks(true, 0);
        } else {
            adapter = null; // 无套餐时不展示列表
        }

        // Not cancelable, so Back and taps outside do nothing; only the two buttons close it, and
        // each click also dismisses the dialog.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("会员提醒")
                .setView(mInflaterView)
                .setCancelable(false)
                .setPositiveButton("立即开通", (dialogInterface, i) -> {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("from_page", "VipPayHelper_dialog");
                    params.put("from_action", "btn_positive");
                    params.put("biz_scene", "vip");

                    // 1) 支付方式
                    params.put("pay_type", useWeChat ? "wx" : "ali");

                    // 2) 套餐名称
                    if (selectedPrice != null && !TextUtils.isEmpty(selectedPrice.getGoodsName())) {
                        // The plan name is tracked only when one is selected and its name is
                        // non-empty.
                        params.put("vip_plan", selectedPrice.getGoodsName());
                    }

                    Track.event(activity, "vip_pay_click", params);

                    // 点击支付时判断登录，未登录走登录流程
                    startPay();
                })
                .setNegativeButton("取消", null)
                .create();

        // 对话框关闭时注销 EventBus（等待登录时保留）
        dialog.setOnDismissListener(dialog -> {
            // Keeps the subscription while a login is in progress, so the login event can still
            // resume payment.
            if (pendingPayAfterLogin) {
                Logger.d(TAG, "dialog dismissed while waiting login, keep pending/eventBus");
                return;
            }
            vipDialogLogged = false;
            // Cancel, a finished payment response, or a click by a user who is already logged in
            // all reach this point; a second unregister does nothing.
            unregisterEventBus();
            Logger.d(TAG, "dialog dismissed, eventBus unregistered");
        });

        try {
            // show() throws BadTokenException when the Activity's window token is no longer valid,
            // which the catch below handles.
            dialog.show();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                int colorPrimary = activity.getResources().getColor(R.color.colorPrimary);
                int colorGray = activity.getResources().getColor(R.color.gray_deep);
                // getButton returns the buttons only after show(), which is why the colors are set
                // here.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorPrimary);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorGray);
            }
        } catch (WindowManager.BadTokenException e) {
            Logger.e(TAG, "Failed to show VIP dialog due to BadTokenException", e);
            vipDialogLogged = false;
            // Cleans up as a normal dismiss would, since the dismiss listener never runs for a
            // dialog that was not shown.
            unregisterEventBus();
        }
    }

    /** 真正发起支付（如果未登录 → 立即启动登录 Activity） */
    private void startPay() {
        // Guards resumed calls, such as one after a login, when no plan has been loaded.
        if (selectedPrice == null) {
            ToastUtils.showShort("套餐信息缺失");
            return;
        }

        if (!SharedPUtils.getUserSuccess(activity)) {
            // 点击支付时才未登录 → 标记 pending 并立即登录
            pendingPayAfterLogin = true;
            // Idempotent; it makes sure the login event can reach this object even if the
            // subscription was dropped earlier.
            ensureEventBusRegistered();
            Logger.d(TAG, "startPay -> not logged in, launch login, pendingPayAfterLogin=true");
            UserLoginActivity.login(activity, "", "", false, REQ_LOGIN_FOR_VIP);
            return;
        }

        // 已登录：直接走原来的支付逻辑
        Logger.d(TAG, "startPay -> logged in, useWeChat=" + useWeChat +
                " price=" + (selectedPrice != null ? selectedPrice.getGoodsName() : "null"));

        // 通知宿主：即将支付
        if (listener != null) listener.onPaidStarted();

        if (useWeChat) {
            wxPay(selectedPrice);
        } else {
            aliPay(selectedPrice);
        }

        // 支付流程已经启动，即使不会回调，也解除注册
        unregisterEventBus();
        Logger.d(TAG, "startPay -> pay invoked, eventBus unregistered");
    }

    /**
     * Reads the token from the stored login and stops with a toast when the goods id, name or
     * token is empty, before any request is sent.
     */
    private void wxPay(VipPrices.Prices price) {
        String goodsId = price.getGoodsId();
        String content = price.getGoodsName();
        String token = SharedPUtils.getUserLogin(activity).getToken();
        if (TextUtils.isEmpty(goodsId) || TextUtils.isEmpty(content) || TextUtils.isEmpty(token)) {
            ToastUtils.showShort("支付参数缺失");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("goodsId", goodsId);
        params.put("pkgname", AppUtils.getAppPackageName());
        params.put("goodsName", content);
        params.put("token", token);
        params.put("tradetype", "h5");
        params.put("remark", "");
        // The amount sent is the plan's current price, turned into a string with String.valueOf.
        params.put("money", String.valueOf(price.getPriceNow()));

        OkHttpUtils.post()
                .url("https://api.memberpay.example/pay/WXVIPPay")
                .params(HttpParamUtils.sanitize(params))
                .build()
                .execute(new PayCallback("wx"));
    }

    /**
     * Same parameters and checks as wxPay, sent to the Alipay wap endpoint with its own trade
     * type.
     */
    private void aliPay(VipPrices.Prices price) {
        String goodsId = price.getGoodsId();
        String content = price.getGoodsName();
        String token = SharedPUtils.getUserLogin(activity).getToken();
        if (TextUtils.isEmpty(goodsId) || TextUtils.isEmpty(content) || TextUtils.isEmpty(token)) {
            ToastUtils.showShort("支付参数缺失");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("goodsId", goodsId);
        params.put("pkgname", AppUtils.getAppPackageName());
        params.put("goodsName", content);
        params.put("token", token);
        params.put("tradetype", "H5");
        params.put("remark", "");
        params.put("money", String.valueOf(price.getPriceNow()));

        OkHttpUtils.post()
                .url("https://api.memberpay.example/pay/AliWapVIPPay")
                .params(HttpParamUtils.sanitize(params))
                .build()
                .execute(new PayCallback("alih5"));
    }

    /** 支付请求回调（H5 支付跳转，设置 payment_pending） */
    private class PayCallback extends StringCallback {
        private final String payType; // "wx" or "alih5"

        PayCallback(String payType) {
            this.payType = payType;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            ToastUtils.showShort("支付请求失败");
            if (dialog != null && dialog.isShowing()) {
                // A failed request closes the dialog, which also drops the EventBus subscription.
                dialog.dismiss();
            }
        }

        @Override
        public void onResponse(String response, int id) {
            // An empty body closes the dialog without trying to parse it.
            if (TextUtils.isEmpty(response)) {
                ToastUtils.showShort("支付响应为空");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            }

            try {
                if ("wx".equals(payType)) {
                    // ------------ 微信 H5 ------------
                    WechatPayResponse payResponse =
                            GsonUtils.fromJson(response, WechatPayResponse.class);
                    if (payResponse == null || payResponse.getDetail() == null) {
                        ToastUtils.showShort("支付数据异常");
                    } else {
                        // For WeChat, detail is itself a JSON string, parsed a second time to get
                        // the mobile web URL.
                        WechatPayResponse.Detail detail = GsonUtils.fromJson(
                                payResponse.getDetail(), WechatPayResponse.Detail.class);

                        String payUri = detail != null ? detail.getMweb_url() : null;
                        String tradeNo = payResponse != null ? payResponse.getTradeNo() : null;

                        // A return link built from the trade number is appended only when the URL
                        // is non-empty, a trade number exists and the URL has no redirect_url yet.
                        if (!TextUtils.isEmpty(payUri) && tradeNo != null && !payUri.contains("redirect_url")) {
                            payUri = payUri + "&redirect_url=https://pay.memberpay.example/order?orderid=" + tradeNo;
                        }

                        // 统一去打开 H5 WebView
                        goPay(payUri, tradeNo, "wx");
                    }
                } else {
                    // ------------ 支付宝 H5 ------------
                    AilPayResultBean aliResult =
                            GsonUtils.fromJson(response, AilPayResultBean.class);
                    // Needs code 200; otherwise it shows the server's message, or a fallback text
                    // when nothing could be parsed.
                    if (aliResult == null || aliResult.getCode() != 200) {
                        ToastUtils.showShort(aliResult != null ? aliResult.getMsg() : "支付失败");
                    } else {
                        String payUri = aliResult.getDetail();
                        String tradeNo = aliResult.getTradeNo();
                        goPay(payUri, tradeNo, "alih5");
                    }
                }
            } catch (JsonParseException e) {
                // A body that is not the expected JSON, such as a gateway's error page
                Logger.e(TAG, "parse pay response failed", e);
                ToastUtils.showShort("支付数据异常");
            }

            // The dialog closes after every response, whether it succeeded or failed.
            // Because the pending flag is already clear at this point, the dismiss also
            // unregisters EventBus.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /** 开启 WebView 进行支付（H5 Intent） */
        private void goPay(String payUri, String tradeNo, String type) {
            // An empty link shows a toast and leaves the pending-payment flag untouched.
            if (TextUtils.isEmpty(payUri)) {
                ToastUtils.showShort("支付链接无效");
                return;
            }
            // 标记支付挂起
            SPUtils.getInstance().put(PAYMENT_PENDING, true);

            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("payUri", payUri);
            intent.putExtra("payType", type);
            intent.putExtra("orderId", tradeNo);
            intent.putExtra("type", "memberVip");
            // The result comes back under REQ_PAY_WEBVIEW, which the host must forward to
            // onActivityResult.
            activity.startActivityForResult(intent, REQ_PAY_WEBVIEW);
        }
    }

    /**
     * The flag makes repeated calls harmless.
     */
    private void ensureEventBusRegistered() {
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    /**
     * Does nothing when not registered, so the several cleanup paths can all call it.
     */
    private void unregisterEventBus() {
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
    }

    /** 支付返回后刷新用户信息 */
    private void refreshUserInfo() {
        // With no stored token, nothing is requested.
        String token = SharedPUtils.getUserLogin(activity).getToken();
        if (TextUtils.isEmpty(token)) {
            Logger.w(TAG, "refreshUserInfo token empty");
            return;
        }
        OkHttpUtils.get()
                .url("https://api.memberpay.example/user/GetUserInfo")
                .addParams("token", token)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.e(TAG, "GetUserInfo error", e);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.d(TAG, "GetUserInfo response: " + response);
                        if (TextUtils.isEmpty(response)) return;
                        try {
                            UserInfoBean userInfoBean = GsonUtils.fromJson(response, UserInfoBean.class);
                            // A missing body or detail leaves the stored VIP state unchanged.
                            if (userInfoBean == null || userInfoBean.getDetail() == null) return;
                            String vipExpired = userInfoBean.getDetail().getVIPExpired();
                            String userLevel = userInfoBean.getDetail().getVIPLevelName();
                            if (!TextUtils.isEmpty(vipExpired)) {
                                // The boolean from DateTimeSP is negated into the VIP flag, so
                                // true here marks the user as not a VIP.
                                boolean expired = AppUtilsDevices.DateTimeSP(vipExpired);
                                SharedPUtils.setIsVip(activity, !expired);
                                SharedPUtils.setVipExpire(activity, vipExpired);
                                // The level name is updated only when the server sends one;
                                // otherwise the stored name stays.
                                if (!TextUtils.isEmpty(userLevel)) {
                                    SharedPUtils.setVipName(activity, userLevel);
                                }
                                // The lifetime flag follows DateTimeSPYear on each refresh that
                                // has an expiry date.
                                if (AppUtilsDevices.DateTimeSPYear(vipExpired)) {
                                    SharedPUtils.setIsVipLife(activity, true);
                                } else {
                                    SharedPUtils.setIsVipLife(activity, false);
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or storage exception is only logged, and values already
                            // written stay in place.
                            Logger.e(TAG, "GetUserInfo parse error", e);
                        }
                    }
                });
    }
}
