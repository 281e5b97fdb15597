/*
 * Builds the account and settings screen: onCreateView inflates the layout, binds the views
 * through ButterKnife, registers with EventBus and calls initView, which attaches the click
 * handlers and draws the first login, VIP and cache state. Login and VIP state live in
 * SharedPUtils preferences. Logout, the login-success event, the login activity result and the
 * network VIP refresh started in onResume all read or write those flags and then call
 * refreshLoginInfo to redraw. The reward-video flow grants ad-free time through AdManager and
 * broadcasts a hide_ad event to other subscribers.
 */
package com.jalbedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.baselibrary.utils.CommonUtils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.bean.EventMessage;
import com.jalbedor.lib.ui.ad.IndividuationActivity;
import com.jalbedor.lib.utils.VideoHelpAdUtils;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.bean.UserInfoBean;
import com.jalbedor.login.ui.bean.UserIsFreeBean;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.snmi_sugg.SuggestionActivity;
import com.jalbedor.utils.AdUtils;
import com.jalbedor.utils.CleanDataUtils;
import com.jalbedor.utils.DeviceUtil;
import com.jalbedor.utils.Logger;
import com.umeng.analytics.AnalyticsConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends Fragment {

    /**
     * Request code for the login screen when the VIP button is tapped while logged out;
     * onActivityResult matches it to decide whether to continue to the VIP page.
     */
    private static final int REQUEST_LOGIN_FOR_VIP = 1003;
    /**
     * Set in onCreateView and used by the handlers and network callbacks for preference reads and
     * intents, so it is null until the view is first created.
     */
    private Context mContext;

    /**
     * ButterKnife fills these fields from fragment_mine in onCreateView; MineFragment_ViewBinding
     * looks up each one by id and fails at bind time if it is missing.
     */
    @BindView(R.id.iv_avatar)
    ImageView ivAvatar;

    @BindView(R.id.tv_device_name)
    TextView tvDeviceName;

    @BindView(R.id.ll_cache)
    LinearLayout llCache;

    @BindView(R.id.tv_size)
    TextView tvSize;

    @BindView(R.id.ll_agreement)
    LinearLayout llAgreement;

    @BindView(R.id.ll_privacy)
    LinearLayout llPrivacy;

    @BindView(R.id.ll_feedback)
    LinearLayout llFeedback;

    @BindView(R.id.ll_user)
    LinearLayout llUser;

    @BindView(R.id.iv_open_vip)
    ImageView ivOpenVip;

    @BindView(R.id.tv_logout)
    TextView tvLogout;

    @BindView(R.id.tv_wirteoff)
    TextView tvWirteoff;

    @BindView(R.id.iv_vip_icon)
    ImageView ivVipIcon;

    @BindView(R.id.ll_individuation)
    LinearLayout llIndividuation;

    @BindView(R.id.ll_ipc)
    LinearLayout llIcp;

    @BindView(R.id.ll_ad_free)
    LinearLayout ll_ad_free;

    @BindView(R.id.tv_ipc)
    TextView tv_ipc;

    @BindView(R.id.ll_contact_us)
    LinearLayout llContactUs;

    @BindView(R.id.fl_ad)
    FrameLayout flAd;

    @BindView(R.id.iv_close)
    ImageView iv_close;

    /**
     * Filled from the free-use response in getUserIsFree; a request error resets isLogin and
     * isOpen to false, and a parse error resets all three.
     */
    private boolean isShowicon;
    private boolean isLogin;
    private boolean isOpen;


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        mContext = getContext();
        // Binding must come before initView, which uses the bound views immediately.
        ButterKnife.bind(this, view);
        // 注册EventBus，监听登录成功事件；视图重建时不重复注册
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView();
        return view;
    }

    /**
     * Runs on each view creation. It sets the first texts and visibility, draws the login and
     * cache state, and then attaches the click handlers. The handlers read login state from
     * SharedPUtils when clicked rather than from a cached field, so they follow logins made on
     * other screens.
     */
    private void initView() {
        tv_ipc.setText("备案号：沪CP备13021463号-14A");
        // Always visible; refreshLoginInfo only swaps its image between the VIP and open-VIP
        // icons.
        ivOpenVip.setVisibility(View.VISIBLE);

        // 更新登录信息显示
        refreshLoginInfo();
        // Runs after refreshLoginInfo so that the login and VIP state and the cache label are
        // filled in before any click is possible.
        showCacheSize();

        llCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the clear, the size is computed again from storage instead of being set to
                // a fixed value, so the label shows whatever the clear left behind.
                Toast.makeText(mContext, "清理完成", Toast.LENGTH_SHORT).show();
                CleanDataUtils.clearAllCache(requireContext());
                String totalCacheSize = CleanDataUtils.getTotalCacheSize(mContext);
                tvSize.setText(totalCacheSize);
            }
        });
        llAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title string given to startPrivacyActivity is the only thing that separates
                // the agreement page from the privacy page below.
                CommonUtils.startPrivacyActivity(mContext, "用户协议");
            }
        });
        llPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startPrivacyActivity(mContext, "隐私政策");
            }
        });
        llFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SuggestionActivity.class);
                intent.putExtra("kfNumber", "客服号");
                startActivity(intent);
            }
        });
        llUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未登录时跳转到登录页面
                if (!SharedPUtils.getUserSuccess(mContext)) {
                    // When the user is already logged in, tapping this row does nothing.
                    Intent intent = new Intent(mContext, UserLoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        ivOpenVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否已登录
                if (SharedPUtils.getUserSuccess(mContext)) {
                    // Logged-in users go straight to the VIP page with the same extra that
                    // onActivityResult passes after login.
                    Intent intent = new Intent(mContext, MemberVipActivity.class);
                    intent.putExtra("kfNumber", "kefusj0");
                    startActivity(intent);
                } else {
                    // Logged-out path: the login screen is started for a result with
                    // REQUEST_LOGIN_FOR_VIP, so onActivityResult can continue to the VIP page once
                    // login succeeds.
                    Logger.d("MineFragment", "========== MineFragment 跳转到登录页面(开通VIP) ==========");
                    Logger.d("MineFragment", "调用 UserLoginActivity.login() 方法，支持一键登录");
                    // 跳转到登录页面
                    UserLoginActivity.login(MineFragment.this, "", "", false, REQUEST_LOGIN_FOR_VIP);
                }
            }
        });

        //个性换肤
        llIndividuation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, IndividuationActivity.class);
                startActivity(intent);
            }
        });

        // Opens the registration lookup page in the shared web view activity, passing the address
        // through the url extra.
        llIcp.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CommonWebViewActivity.class);
            intent.putExtra("url", "https://beian.miit.gov.cn/");
            startActivity(intent);
        });
        // The dialog explains the reward rules; the video only loads if the user confirms.
        ll_ad_free.setOnClickListener(v -> {
            showAdWatchCountDialog();
        });

        // 如果已经开启免广告，隐藏入口
        if (AdManager.isAdFree) {
            // AdManager.isAdFree is read only here; if ad-free time starts later, the row stays
            // visible until the view is built again.
            ll_ad_free.setVisibility(View.GONE);
        }

        llContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button copies the support address to the clipboard; the negative
                // button just closes the dialog.
                new AlertDialog.Builder(requireContext())
                        .setTitle("联系客服")
                        .setMessage("客服邮箱： support@mail.example")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("复制邮箱", (d, i) -> {
                            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            // getSystemService may return null, and then nothing is copied and no
                            // toast is shown.
                            if (cm != null) {
                                cm.setPrimaryClip(ClipData.newPlainText("support_email", "support@mail.example"));
                                Toast.makeText(requireContext(), "已复制", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });

        // Logout only resets local state. Login, VIP, lifetime VIP, expiry and VIP name are
        // cleared without a server call, and then the screen is redrawn, which hides this button
        // and the write-off button.
        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPUtils.setUserSuccess(mContext, false);
                SharedPUtils.setIsVip(mContext, false);
                SharedPUtils.setIsVipLife(mContext, false);
                SharedPUtils.setVipExpire(mContext, "");
                SharedPUtils.setVipName(mContext, "");
                Toast.makeText(mContext, "退出成功", Toast.LENGTH_SHORT).show();
                refreshLoginInfo();
            }
        });

        // Runs the same local reset as logout; only the toast text differs.
        tvWirteoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPUtils.setUserSuccess(mContext, false);
                SharedPUtils.setIsVip(mContext, false);
                SharedPUtils.setIsVipLife(mContext, false);
                SharedPUtils.setVipExpire(mContext, "");
                SharedPUtils.setVipName(mContext, "");
                Toast.makeText(mContext, "注销成功", Toast.LENGTH_SHORT).show();
                refreshLoginInfo();
            }
        });

    }

    private void showAdWatchCountDialog() {
        // Today's count comes from AdManager and is only shown in the message; it does not limit
        // whether the video can be started.
        int todayCount = AdManager.getTodayAdCount();
        MyAlertDialog dialog = new MyAlertDialog(getContext()).builder();
        dialog.setTitle("观看视频提示");
        dialog.setMsg("观看一次视频可获得1小时免广告特权。\n累计观看三次视频可获得24小时免广告特权。\n今日已观看 " + todayCount + " 次视频。");
        dialog.setPositiveButton("继续观看", v -> {
            watchVideoAd();
        });
        dialog.setNegativeButton("取消", v -> {
        });
        dialog.show();
    }

    /**
     * Loads a rewarded video. Only onRewardArrived(true) grants ad-free time through
     * AdManager.onAdWatched and posts hide_ad on EventBus so subscribers can remove their ads. The
     * close and completion callbacks are empty, so a user who closes the video without the reward
     * gets neither a grant nor a message.
     */
    private void watchVideoAd() {
        VideoHelpAdUtils.initVideoAd(new VideoHelpAdUtils.OnClickCallBack() {
            @Override
            public void onRewardArrived(boolean arrived) {
                if (arrived) {
                    ToastUtils.showLong("恭喜您获得免广告奖励");
                    AdManager.onAdWatched();
                    EventBus.getDefault().post(new EventMessage("hide_ad"));
                }
            }

            @Override
            public void onError() {
                ToastUtils.showLong("获取广告失败，请重试");
            }

            @Override
            public void onAdClose() {
                
            }

            @Override
            public void onAdCloseForResult(int statusCode) {
                
            }

            @Override
            public void onVideoComplete() {
                
            }
        });
    }

    /**
     * Errors from computing the size are printed and swallowed, leaving the label at its previous
     * text.
     */
    private void showCacheSize() {
        try {
            String totalCacheSize = CleanDataUtils.getTotalCacheSize(mContext);
            tvSize.setText(totalCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the app name, version, package and channel to the free-use endpoint. The callback
     * stores the login, open and show-icon flags in the fields; an empty response leaves the old
     * values unchanged.
     */
    public void getUserIsFree() {
        OkHttpUtils.post()
                .url("http://app-api.example/api/WifiTask/getAppUserIsFreeEncry")
                .addParams("AppName", AppUtils.getAppName())
                .addParams("AppVersion", AppUtils.getAppVersionName())
                .addParams("PackageName", AppUtils.getAppPackageName())
                .addParams("Channel", AnalyticsConfig.getChannel(mContext))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        isLogin = false;
                        isOpen = false;
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        Logger.d("mrs", "======response=========" + response);
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                // A null bean or data object throws inside the try and lands in
                                // the catch, which resets all three flags to false.
                                UserIsFreeBean bean = GsonUtils.fromJson(response, UserIsFreeBean.class);
                                isLogin = bean.getData().isLogin();
                                isOpen = bean.getData().isOpen();
                                isShowicon = bean.getData().isShowicon();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isLogin = false;
                            isOpen = false;
                            isShowicon = false;
                        }
                    }
                });
    }

    /**
     * 处理登录成功事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoginSuccess(MessageEvent event) {
        // Only the exact message 登录成功 triggers tracking and a redraw; any other MessageEvent on
        // the bus is ignored.
        if (event.getMessage().equals("登录成功")) {
            // 埋点：登录成功
            HashMap<String, String> params = new HashMap<>();
            params.put("from_page", "MineFragment");
            params.put("from_action", "event_login_success");
            params.put("biz_scene", "login");
            Track.event(getContext(), "login_success", params);
            
            // Redraws from the preferences the login screen has saved, so the device name and the
            // logout buttons appear without a resume.
            refreshLoginInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call lets the base fragment handle results that other components started.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("MineFragment", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        // Both RESULT_OK and the saved login flag must hold before the VIP page opens. A cancel,
        // or an OK without a saved login, keeps the user on this screen.
        if (requestCode == REQUEST_LOGIN_FOR_VIP) {
            // 检查登录是否成功
            boolean isLoggedIn = SharedPUtils.getUserSuccess(mContext);
            Logger.d("MineFragment", "登录返回: resultCode=" + resultCode + ", isLoggedIn=" + isLoggedIn);
            
            if (resultCode == Activity.RESULT_OK && isLoggedIn) {
                Logger.d("MineFragment", "跳转到VIP页面");
                // 登录成功，跳转到VIP页面
                Intent intent = new Intent(mContext, MemberVipActivity.class);
                intent.putExtra("kfNumber", "kefusj0");
                startActivity(intent);
            } else {
                Logger.d("MineFragment", "登录未成功或被取消，不跳转到VIP页面");
            }
        }
    }

    /**
     * 刷新登录信息显示
     */
    private void refreshLoginInfo() {
        // 检查用户是否已登录
        if (SharedPUtils.getUserSuccess(mContext)) {
            // 已登录状态
            String systemModel = DeviceUtil.getSystemModel();
            // Logged-in users see the device model in the name slot, not an account name.
            tvDeviceName.setText(systemModel);
            tvLogout.setVisibility(View.VISIBLE);
            tvWirteoff.setVisibility(View.VISIBLE);
        } else {
            // 未登录状态
            tvDeviceName.setText("点击登录");
            // Logged-out users get no logout or write-off buttons, so those handlers can only run
            // while logged in.
            tvLogout.setVisibility(View.GONE);
            tvWirteoff.setVisibility(View.GONE);
        }
        // 检查VIP状态
        if (SharedPUtils.getIsVip(mContext)) {
            // The VIP badge and the open-VIP image both follow the stored VIP flag, not the login
            // flag.
            ivVipIcon.setVisibility(View.VISIBLE);
            ivOpenVip.setImageResource(R.mipmap.mine_vip);
        } else {
            ivVipIcon.setVisibility(View.GONE);
            ivOpenVip.setImageResource(R.mipmap.mine_open_vip);
        }

        // 未开启广告时不显示VIP图标
        if (!SPStaticUtils.getBoolean("is_open_ad")) {
            // A false or missing is_open_ad preference hides the badge even for VIP users. This
            // check must stay after the VIP check above, or the VIP branch would show the badge
            // again.
            ivVipIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // 重新检查VIP状态
        if (!SharedPUtils.getIsVip(mContext)) {
            // Only users not yet flagged as VIP trigger the server check; users already flagged as
            // VIP skip the request on resume.
            refreshVipInfo();
        }

        // Requests a banner on every resume, keyed by this class's simple name, into flAd with
        // iv_close as its close control.
        AdUtils.showBannerAd(getActivity(),getClass().getSimpleName(),flAd,iv_close);
    }

    /**
     * 刷新VIP信息
     */
    private void refreshVipInfo() {
        // 检查用户是否已登录
        if (!SharedPUtils.getUserSuccess(mContext)) {
            // Returns early when logged out, and again below when no token is found, so no request
            // is sent in either case.
            Logger.d("MineFragment", "用户未登录，跳过VIP信息刷新");
            return;
        }

        // 获取token
        UserBean.User userLogin = SharedPUtils.getUserLogin(mContext);
        final String token;
        if (userLogin != null) {
            // The token of the stored login takes priority; the offline token is used only when no
            // login object is stored.
            token = userLogin.getToken();
        } else {
            // 无登录信息时使用离线token
            token = SharedPUtils.getString(mContext, "userOfflinetoken");
        }

        // An empty token from either source ends the refresh without a request.
        if (TextUtils.isEmpty(token)) {
            Logger.d("MineFragment", "token为空，跳过VIP信息刷新");
            return;
        }

        Logger.d("MineFragment", "开始刷新VIP信息");

        // 获取用户信息
        OkHttpUtils.get().url("https://user-api.example/user/GetUserInfo").addParams("token", token).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Failures are only logged, so the stored flags and the UI stay as they were.
                Logger.e("MineFragment", "GetUserInfo接口请求失败: " + (e != null ? e.getMessage() : "未知错误"));
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Logger.d("MineFragment", "GetUserInfo接口响应数据: " + response);
                // Empty responses are ignored, leaving all preferences untouched.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        UserInfoBean bean = GsonUtils.fromJson(response, UserInfoBean.class);
                        // A null bean or detail skips every state change and the redraw.
                        if (bean != null && bean.getDetail() != null) {
                            Logger.d("MineFragment", "GetUserInfo解析成功 - TokenExpired: " + bean.getDetail().getTokenExpired() + ", VIPExpired: " + bean.getDetail().getVIPExpired() + ", VIPLevelName: " + bean.getDetail().getVIPLevelName());
                            
                            // 检查token是否过期
                            if (!TextUtils.isEmpty(bean.getDetail().getTokenExpired())) {
                                // A true result from DateTimeSP takes the expired branch, which
                                // clears only the login flag; the VIP flags stay as stored.
                                if (AppUtilsDevices.DateTimeSP(bean.getDetail().getTokenExpired())) {
                                    // token过期，清除登录状态
                                    SharedPUtils.setUserSuccess(mContext, false);
                                    Logger.d("MineFragment", "token已过期: " + bean.getDetail().getTokenExpired());
                                } else {
                                    // token有效，检查VIP状态
                                    String vipExpired = bean.getDetail().getVIPExpired();
                                    if (!TextUtils.isEmpty(vipExpired)) {
                                        // The same check is applied to the VIP expiry: true clears
                                        // both VIP flags, false saves the expiry, the VIP flag and
                                        // the level name.
                                        if (AppUtilsDevices.DateTimeSP(vipExpired)) {
                                            // VIP过期
                                            SharedPUtils.setIsVip(mContext, false);
                                            SharedPUtils.setIsVipLife(mContext, false);
                                            Logger.d("MineFragment", "VIP已过期: " + vipExpired);
                                        } else {
                                            // VIP有效，保存到本地
                                            SharedPUtils.setVipExpire(mContext, vipExpired);
                                            SharedPUtils.setIsVip(mContext, true);
                                            // 设置VIP等级名称
                                            String vipLevelName = "您已经是" + bean.getDetail().getVIPLevelName();
                                            SharedPUtils.setVipName(mContext, vipLevelName);
                                            Logger.d("MineFragment", "VIP有效 - 过期时间: " + vipExpired + ", 等级: " + bean.getDetail().getVIPLevelName());

                                            // 检查是否为终身VIP
                                            if (AppUtilsDevices.DateTimeSPYear(vipExpired)) {
                                                SharedPUtils.setIsVipLife(mContext, true);
                                                Logger.d("MineFragment", "终身VIP");
                                            }
                                        }
                                    } else {
                                        // An empty VIP expiry changes nothing, so a VIP flag that
                                        // is already stored stays.
                                        Logger.d("MineFragment", "VIPExpired为空，用户非VIP");
                                    }
                                }
                            } else {
                                Logger.d("MineFragment", "TokenExpired为空");
                            }

                            // 更新UI显示
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLoginInfo();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("MineFragment", "解析VIP信息失败", e);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Unregisters in onDestroy to match the guard in onCreateView, which prevents a second
     * registration when the view is built again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解绑定EventBus
        EventBus.getDefault().unregister(this);
    }
}
