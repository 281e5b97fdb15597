/*
 * Hosts two bottom tabs, swapping a fresh MainFragment or MineFragment into fl_content whenever
 * the radio group changes, and asks for a delayed interstitial ad on each tab change and each
 * resume; the ad is skipped for users who are VIP or ad-free. A logged-out user can be shown a
 * login prompt that starts a WeChat login when the WeChat client is installed and otherwise opens
 * UserLoginActivity. The WeChat path runs in three asynchronous stages that share one loading
 * dialog. The client authorisation yields a code, the WXLogin endpoint trades that code for a
 * token, and GetUserInfo fetches the profile, which is written to SharedPUtils before a
 * MessageEvent is posted. Most failure paths launch UserLoginActivity as a fallback, and activity
 * results are passed on to MainFragment when it is the tab being shown.
 */
package com.jalbedor.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.MetaDataUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hb.dialog.dialog.LoadingDialog;
import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.baselibrary.activity.BaseActivity;
import com.jalbedor.common.CommConstant;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ad.NewInteractionExpressUtils;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.bean.UserInfoBean;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.FreenoteClickSpan;
import com.jalbedor.login.ui.utils.LoginUtils;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.login.ui.view.PyRemindDialog;
import com.jalbedor.utils.HttpParamUtils;
import com.jalbedor.utils.ServiceUtils;
import com.jalbedor.utils.VipReminderHelper;
import com.jalbedor.utils.taku.TakuInterstitialUtil;
import com.weilu.pay.api.RxWxLogin;
import com.weilu.pay.api.wx.WxLoginResult;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bottom tab group. Its checked id drives which fragment fills fl_content, through
     * onChangedListener.
     */
    private RadioGroup radioGroupMain;

    @Override
    public String getName() {
        return "main";
    }


    /**
     * Held on this activity instance, not in a static field, so a recreated activity starts again
     * at false and can show the prompt again.
     */
    private boolean hasShownLoginPrompt = false;
    /**
     * Each tab change first calls showScreenAd, which keeps its own VIP and visibility checks, and
     * then replaces the content. An id other than the two tabs leaves the begun transaction
     * uncommitted, so the content stays as it was.
     */
    private RadioGroup.OnCheckedChangeListener onChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            showScreenAd();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            switch (checkedId) {

                case R.id.rb_home:
                    // A new fragment instance is created on every switch, so state held by the
                    // previously shown instance is not carried over.
                    transaction.replace(R.id.fl_content, new MainFragment()).commit();

                    break;
                case R.id.rb_my:
                    transaction.replace(R.id.fl_content, new MineFragment()).commit();
                    break;
            }
        }
    };

    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static flag is cleared before the redirect, so a single setting of the flag causes a
        // single jump to SplashActivity before this activity finishes.
        if (CommConstant.IS_POWERRECEIVER) {
            CommConstant.IS_POWERRECEIVER = false;
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        // 注册网络变化监听
        ServiceUtils.registNetWork(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initView() {
        radioGroupMain = findViewById(R.id.rg_main);
        radioGroupMain.setOnCheckedChangeListener(onChangedListener);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_content, new MainFragment()).commit();
        // Calling the listener directly does not check the rb_home button. It replaces the
        // MainFragment added just above with another one and also schedules the first interstitial
        // check. The listener must already be set on the group for later taps to be handled.
        onChangedListener.onCheckedChanged(radioGroupMain, R.id.rb_home);

        // 延迟 1 秒检查并显示会员到期提醒
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after initView, on the main thread through the Handler.
                checkAndShowVipReminder();
            }
        }, 1000);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }

    /**
     * Results for requests started from this activity, including the login launches with request
     * code 10010, are forwarded only when MainFragment is the fragment in fl_content. While
     * MineFragment is shown, they are not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 首页的会员弹窗（VipPayHelper）以本页发起登录和支付，结果交给首页
        Fragment home = getSupportFragmentManager().findFragmentById(R.id.fl_content);
        if (home instanceof MainFragment) {
            home.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Must stay paired with the network listener registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消网络变化监听
        ServiceUtils.unRegistNetWork(this);
    }


    @Override
    public boolean isOpenAd() {
        // True when the stored VIP flag is false, so the flag written by fetchUserInfoAfterWeChat
        // decides whether ads are wanted.
        return !(SharedPUtils.getIsVip(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume, including a return from the login, agreement or ad screens, asks for an
        // interstitial. showScreenAd's own checks decide whether one appears.
        showScreenAd();

    }


    /**
     * 未登录时弹出登录提示弹窗（本次进程只弹一次）。
     */
    private void showLoginPromptIfNeeded() {

        // A finishing activity cannot host the dialog, so the method returns before touching the
        // guard flag.
        if (isFinishing()) {
            return;
        }
        // A stored login success means the prompt is never shown.
        if (SharedPUtils.getUserSuccess(this)) {
            return;
        }
        if (hasShownLoginPrompt) {   // 本次进程只弹一次
            return;
        }
        // Set before the dialog is built, so any later call returns early even if this dialog is
        // never confirmed.
        hasShownLoginPrompt = true;

        // 自定义弹出布局
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_prompt, null, false);
        // Body text of the prompt. Only the layout's TextViews and the checkbox come from the
        // inflated view.
        TextView remindAttach = view.findViewById(R.id.privacy_remind_attach);
        remindAttach.setText("为确保文件传输不泄露、不卡顿、不断线，需完成手机号验证～\n\n" +
                "✅ 加密通道：文件全程 AES 加密，仅你和接收方可见；\n\n" +
                "✅ 高速翻倍：登录即享专属传输节点，比普通模式快 50%；");

        //添加超链接
        TextView user_agree = view.findViewById(R.id.user_agree);
        TextView privacy_agree = view.findViewById(R.id.privacy_agree);

        String userXY = "《用户协议》、";
        String yszc = "《隐私协议》";

        FreenoteClickSpan mClickSpanUS =  new FreenoteClickSpan(this, userXY);
        mClickSpanUS.setSpanTextColor(Color.parseColor("#4B8CED"));
        mClickSpanUS.setSpanClickListener(new FreenoteClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick() {
                LoginUtils.startPrivacyActivity(MainActivity.this, "用户协议");
            }
        });
        SpannableString spannableStringUS = new SpannableString(userXY);

        // The span covers the whole string: userXY has seven characters including the trailing
        // list mark, so the range is 0 to 7.
        spannableStringUS.setSpan(mClickSpanUS, 0, 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        user_agree.setText(spannableStringUS);
        // LinkMovementMethod lets the TextView pass taps to clickable spans in its text. Without
        // it, the link text would not respond.
        user_agree.setMovementMethod(LinkMovementMethod.getInstance());


        FreenoteClickSpan mClickSpanYS =  new FreenoteClickSpan(this, yszc);
        mClickSpanYS.setSpanTextColor(Color.parseColor("#4B8CED"));
        mClickSpanYS.setSpanClickListener(new FreenoteClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick() {
                LoginUtils.startPrivacyActivity(MainActivity.this, "隐私协议");
            }
        });
        SpannableString spannableStringYS = new SpannableString(yszc);

        // yszc has six characters, so the range 0 to 6 again covers the whole string.
        spannableStringYS.setSpan(mClickSpanYS, 0, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        privacy_agree.setText(spannableStringYS);
        privacy_agree.setMovementMethod(LinkMovementMethod.getInstance());

        // The agreement state is read only on the WeChat-installed path below. The
        // UserLoginActivity path ignores it.
        CheckBox ckeckbox_login = view.findViewById(R.id.ckeckbox_login);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("10 秒登录，解锁 “安全 + 高速” 双重保障～")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("现在登陆", null)   // 先不绑定，下面用 OnShow 接管
                .setNegativeButton("以后再说", null)
                .create();

        // Both buttons were given null listeners and are rebound here after show, because
        // getButton only returns the buttons once the dialog is shown. With these listeners, the
        // dialog closes only through the explicit dismiss calls, which lets the positive button
        // leave it open while the agreement dialog is up.
        dialog.setOnShowListener(di -> {
            // 负按钮：以后再说
            Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNegative.setOnClickListener(view1 -> {
                HashMap<String, String> p = new HashMap<>();
                p.put("from_page", "MainActivity_login_dialog");
                p.put("from_action", "login_prompt_negative");
                p.put("biz_scene", "login");
                // Recorded before dismiss. Nothing else happens, and the guard flag keeps the
                // prompt from returning on this instance.
                Track.event(MainActivity.this, "login_later_click", p);
                dialog.dismiss();
            });

            // 正按钮：现在登陆（根据微信安装状态走不同流程）
            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositive.setOnClickListener(view1 -> {
                // Checks whether the WeChat client package is installed, which selects between the
                // WeChat login and UserLoginActivity.
                boolean isWxInstalled = AppUtilsDevices.isAppInstalled(MainActivity.this, "com.tencent.mm");

                if (isWxInstalled) {
                    // Without the agreement box ticked, a PyRemindDialog asks for consent. onSure
                    // ticks the box, records the click, starts the login and closes the prompt.
                    // onCancel leaves the prompt open, because nothing dismisses it.
                    if (!ckeckbox_login.isChecked()) {
                        // 没勾选协议 -> 弹隐私确认对话框
                        PyRemindDialog privacyDialog = new PyRemindDialog(MainActivity.this);
                        privacyDialog.setPyActionListener(new PyRemindDialog.OnPyActionListener() {
                            @Override
                            public void onSure() {
                                ckeckbox_login.setChecked(true);
                                HashMap<String, String> p = new HashMap<>();
                                p.put("from_page", "MainActivity_login_dialog");
                                p.put("from_action", "login_prompt_positive");
                                p.put("biz_scene", "login");
                                Track.event(MainActivity.this, "login_now_click", p);
                                // 同意协议后，拉起微信登录
                                startWeChatLoginDirect();
                                dialog.dismiss();
                            }

                            @Override
                            public void onCancel() {
                                // 不同意 -> 什么都不做，留在弹窗
                            }
                        });
                        privacyDialog.show();
                        // Stops the click here, so login never starts while agreement is pending.
                        return;
                    }

                    // 已同意协议 -> 直接拉起微信登录
                    HashMap<String, String> p = new HashMap<>();
                    p.put("from_page", "MainActivity_login_dialog");
                    p.put("from_action", "login_prompt_positive");
                    p.put("biz_scene", "login");
                    Track.event(MainActivity.this, "login_now_click", p);
                    // Same tracking parameters as the consent path, so both ways of starting the
                    // login record the same event.
                    startWeChatLoginDirect();
                    dialog.dismiss();
                } else {
                    // 未安装微信：走一键登录页面
                    HashMap<String, String> p = new HashMap<>();
                    p.put("from_page", "MainActivity_login_dialog");
                    p.put("from_action", "login_prompt_positive");
                    p.put("biz_scene", "login");
                    Track.event(MainActivity.this, "login_now_click", p);
                    // Opens the other login screen with the ONE_LOGIN info and an empty
                    // user_WxAppid. Request code 10010 brings the result back through
                    // onActivityResult.
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, UserLoginActivity.class);
                    intent.putExtra("AuthSDKInfoStr", ADConstant.ONE_LOGIN);
                    intent.putExtra("user_WxAppid", "");
                    startActivityForResult(intent, 10010);
                    dialog.dismiss();
                }
            });
        });

        dialog.show();

    }

    /**
     * 直接拉起微信登录。
     * 成功后自动调后端 WXLogin + GetUserInfo 并刷新用户数据，无需后续交互。
     */
    final void startWeChatLoginDirect() {
        // Each failed precondition only shows a toast and returns: no loading dialog and no
        // fallback screen.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showShort("当前网络不可用~");
            return;
        }
        if (!AppUtilsDevices.isAppInstalled(this, "com.tencent.mm")) {
            ToastUtils.showShort("请先安装微信客户端后再尝试微信登录");
            return;
        }

        // A missing token becomes an empty string, which doWeChatServerLogin treats as absent. For
        // example, a stored null leads to no offlinetoken and no IsAnony parameters being sent.
        String userOfflinetoken = SharedPUtils.getString(this, "userOfflinetoken");
        if (userOfflinetoken == null) {
            userOfflinetoken = "";
        }
        final String finalOfflineToken = userOfflinetoken;

        // One dialog spans all three stages. It is dismissed on each ending path and on the last
        // successful one, and its message changes once the authorisation code arrives.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage("正在拉起微信登录…");
        loadingDialog.show();

        // The library is initialised with the app name, version and package on every call, before
        // getInstance is used.
        RxWxLogin.init(getApplication(), AppUtils.getAppName(), AppUtils.getAppVersionName(), AppUtils.getAppPackageName());
        // The bean carries an empty string. The login outcome arrives as a WxLoginResult through
        // requestPay's Observer.
        RxWxLogin.WXPayBean wxPayBean = new RxWxLogin.WXPayBean("");
        RxWxLogin.getInstance()
                .withWxPayBean(wxPayBean)
                .requestPay()
                .subscribe(new Observer<WxLoginResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(final WxLoginResult wxLoginResult) {
                        // A null result, a reported failure and an empty code each show a toast,
                        // dismiss the dialog and fall back to UserLoginActivity. A thrown
                        // exception only shows a toast and dismisses, with no fallback.
                        try {
                            if (wxLoginResult == null) {
                                ToastUtils.showShort("微信登录失败，请重试");
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                // 降级：拉起一键登录作为兜底
                                fallbackToNormalLogin();
                                return;
                            }
                            if (!wxLoginResult.isSucceed()) {
                                String errInfo = wxLoginResult.getErrInfo();
                                ToastUtils.showShort((errInfo != null && !errInfo.isEmpty()) ? errInfo : "微信登录失败，请重试");
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                fallbackToNormalLogin();
                                return;
                            }

                            // This authorisation code is sent to the server as the Code parameter.
                            String wx_userCode = wxLoginResult.getUserCode();
                            if (wx_userCode == null || wx_userCode.isEmpty()) {
                                ToastUtils.showShort("微信登录失败，授权码为空");
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                fallbackToNormalLogin();
                                return;
                            }

                            loadingDialog.setMessage("正在登录…");
                            // The loading dialog stays open here and is handed on to the server
                            // stage.
                            doWeChatServerLogin(loadingDialog, wx_userCode, finalOfflineToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort("微信登录处理异常，请重试");
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        try {
                            ToastUtils.showShort((e != null && e.getMessage() != null) ? e.getMessage() : "微信登录失败，请重试");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        fallbackToNormalLogin();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 服务器侧微信登录。
     */
    private void doWeChatServerLogin(final LoadingDialog loadingDialog, String wx_userCode, String offlinetoken) {
        // Device and app identity sent with every WXLogin request. appChannel comes from the
        // UMENG_CHANNEL manifest metadata.
        HashMap<String, String> params = new HashMap<>();
        params.put("appVersion", AppUtils.getAppVersionName());
        params.put("deviceId", DeviceUtils.getAndroidID());
        params.put("appChannel", MetaDataUtils.getMetaDataInApp("UMENG_CHANNEL"));
        params.put("pkgname", AppUtils.getAppPackageName());
        params.put("Code", wx_userCode);
        // Only a non-empty offline token adds offlinetoken and IsAnony=1. An empty one sends the
        // plain code login.
        if (offlinetoken != null && !offlinetoken.isEmpty()) {
            params.put("offlinetoken", offlinetoken);
            params.put("IsAnony", "1");
        }
        // Parameters pass through HttpParamUtils.sanitize before posting. Results arrive in the
        // StringCallback below.
        OkHttpUtils.post().url("https://login-service.example/User/WXLogin")
                .params(HttpParamUtils.sanitize(params))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A transport failure shows a toast, closes the dialog and opens the
                        // fallback login screen.
                        ToastUtils.showShort("登录失败,请重新登录");
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        fallbackToNormalLogin();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (loadingDialog.isShowing()) {
                        }
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                // On success, the dialog stays open for the profile fetch. A
                                // parsed reply without code 200 or a detail shows the server's
                                // msg. A null parse, a parse exception or an empty body shows the
                                // generic message. Every failure branch dismisses the dialog and
                                // falls back.
                                UserBean u = GsonUtils.fromJson(response, UserBean.class);
                                // Success needs code 200 and a non-null detail. The user is marked
                                // logged in once the profile fetch has stored the user.
                                if (u != null && u.getCode() == 200 && u.getDetail() != null) {
                                    String token = u.getDetail().getToken();
                                    fetchUserInfoAfterWeChat(loadingDialog, token);
                                } else if (u != null) {
                                    ToastUtils.showShort(u.getMsg());
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    fallbackToNormalLogin();
                                } else {
                                    ToastUtils.showShort("登录失败,请重新登录");
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    fallbackToNormalLogin();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.showShort("登录失败,请重新登录");
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                fallbackToNormalLogin();
                            }
                        } else {
                            ToastUtils.showShort("登录失败,请重新登录");
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            fallbackToNormalLogin();
                        }
                    }
                });
    }

    /**
     * 服务器侧登录成功后获取完整用户信息。
     */
    private void fetchUserInfoAfterWeChat(final LoadingDialog loadingDialog, String userToken) {
        // The token from WXLogin is sent as a query parameter on a GET request.
        OkHttpUtils.get().url("https://login-service.example/user/GetUserInfo")
                .addParams("token", userToken)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed fetch leaves no login stored, closes the dialog and falls back.
                        e.printStackTrace();
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        fallbackToNormalLogin();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // An empty body or a reply without a detail changes nothing and shows no
                        // message. Only the dialog is dismissed below, with no fallback.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                UserInfoBean u = GsonUtils.fromJson(response, UserInfoBean.class);
                                if (u != null && u.getDetail() != null) {
                                    // The profile is stored and the success flag is set to true
                                    // before the expiry checks, which may set it back to false.
                                    SharedPUtils.setUserLogin(MainActivity.this,
                                            u.getDetail().getNickName(),
                                            u.getDetail().getToken(),
                                            u.getDetail().getIcon(),
                                            u.getDetail().getSex(),
                                            u.getDetail().getUserId()
                                    );
                                    SharedPUtils.setUserSuccess(MainActivity.this, true);
                                    // When DateTimeSP returns true for the token expiry, success
                                    // is reset to false and the VIP fields are left untouched. An
                                    // empty expiry keeps success true and skips the VIP update
                                    // entirely.
                                    String userExp = u.getDetail().getTokenExpired();
                                    if (!TextUtils.isEmpty(userExp)) {
                                        if (AppUtilsDevices.DateTimeSP(userExp)) {
                                            SharedPUtils.setUserSuccess(MainActivity.this, false);
                                        } else {
                                            // When DateTimeSP is true for the VIP date, both VIP
                                            // flags are cleared. When it is false, isVip is set,
                                            // and isVipLife is set only when DateTimeSPYear is
                                            // true; otherwise its previous value is left as it
                                            // was. An empty VIP date leaves both flags unchanged,
                                            // but setVipExpire still stores it.
                                            String vipDate = u.getDetail().getVIPExpired();
                                            if (!TextUtils.isEmpty(vipDate)) {
                                                if (AppUtilsDevices.DateTimeSP(vipDate)) {
                                                    com.jalbedor.login.ui.utils.SharedPUtils.setIsVip(MainActivity.this, false);
                                                    com.jalbedor.login.ui.utils.SharedPUtils.setIsVipLife(MainActivity.this, false);
                                                } else {
                                                    com.jalbedor.login.ui.utils.SharedPUtils.setIsVip(MainActivity.this, true);
                                                    if (AppUtilsDevices.DateTimeSPYear(vipDate)) {
                                                        com.jalbedor.login.ui.utils.SharedPUtils.setIsVipLife(MainActivity.this, true);
                                                    }
                                                }
                                            }
                                            com.jalbedor.login.ui.utils.SharedPUtils.setVipExpire(MainActivity.this, u.getDetail().getVIPExpired());
                                        }
                                    }
                                    // Posted whenever a detail was parsed, even when the token
                                    // expiry check has just reset the success flag.
                                    EventBus.getDefault().post(new MessageEvent("登录成功"));
                                    ToastUtils.showShort("登录成功");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse or storage exception falls back to the other login
                                // screen. The dialog is still dismissed below.
                                fallbackToNormalLogin();
                            }
                        }
                        // Runs after every response outcome, so the dialog does not outlive the
                        // last stage.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 微信登录失败时的降级方案：拉起一键登录页面。
     */
    private void fallbackToNormalLogin() {
        // Unlike the prompt's own launch, no user_WxAppid extra is set. Request code 10010 routes
        // the result through onActivityResult.
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, UserLoginActivity.class);
        intent.putExtra("AuthSDKInfoStr", ADConstant.ONE_LOGIN);
        startActivityForResult(intent, 10010);
    }

    /**
     * 插屏广告
     */
    private void showScreenAd() {
        // VIP or ad-free users skip scheduling entirely. Otherwise the ad is chosen after a 500 ms
        // delay, so a quick tab switch or resume settles first.
        if (!(SharedPUtils.getIsVip(this)) && !AdManager.isAdFree()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read when the runnable fires, not when it was posted, so an activity that
                    // has meanwhile gone out of view shows nothing.
                    if (isVisibleToUser) {
                        // Once isOverAuditTime reports true for the fixed cutoff, AD_MIN_DURATION
                        // is passed; before that, AD_AUDITING_DURATION is passed. USE_TAKU_AD
                        // picks which helper shows the ad in both cases.
                        if (AdManager.isOverAuditTime("2026年05月21日15时")) {
                            if (ADConstant.USE_TAKU_AD) {
                                TakuInterstitialUtil.showAd(MainActivity.this, ADConstant.AD_MIN_DURATION);
                            } else {
                                NewInteractionExpressUtils.showExpressAdByDay(MainActivity.this, ADConstant.AD_MIN_DURATION);
                            }
                        } else {
                            if (ADConstant.USE_TAKU_AD) {
                                TakuInterstitialUtil.showAd(MainActivity.this, ADConstant.AD_AUDITING_DURATION);
                            } else {
                                NewInteractionExpressUtils.showExpressAdByDay(MainActivity.this, ADConstant.AD_AUDITING_DURATION);
                            }
                        }
                    }

                }
            }, 500);
        }
    }

    /**
     * 显示会员到期提醒弹窗（如果需要的话）
     */
    private void checkAndShowVipReminder() {
        // Called only from the one-second delayed task in initView. The helper decides whether a
        // reminder is needed.
        VipReminderHelper.showReminderDialog(this);
    }

}
