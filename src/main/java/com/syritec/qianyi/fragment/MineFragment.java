/*
 * Builds the account and settings screen. onCreateView inflates the layout, binds the view fields,
 * registers with EventBus and calls initView, which reads stored flags and wires every click
 * handler. The labels, the logout and write-off buttons and the VIP icons come from SharedPUtils
 * each time refreshLoginInfo runs: at setup, after a logout or write-off click, and when a
 * matching MessageEvent arrives on the main thread. The ad-free entry opens a dialog showing
 * today's watch count. When a rewarded video pays out, AdManager records the watch and a "hide_ad"
 * EventMessage is posted. getUserIsFree sends app details to a server and stores three returned
 * flags in fields.
 */
package com.syritec.qianyi.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.syritec.qianyi.R;
import com.syritec.qianyi.activity.MemberVipActivity;
import com.syritec.qianyi.activity.UserLoginActivity;
import com.syritec.qianyi.bean.UserIsFreeBean;
import com.syritec.qianyi.utils.CleanDataUtils;
import com.syritec.qianyi.utils.DeviceUtil;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.baselibrary.utils.CommonUtils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.bean.EventMessage;
import com.jalbedor.lib.ui.ad.IndividuationActivity;
import com.jalbedor.lib.utils.VideoHelpAdUtils;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.snmi_sugg.SuggestionActivity;
import com.umeng.analytics.AnalyticsConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Objects;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends Fragment {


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
    @BindView(R.id.ll_icp)
    LinearLayout llIcp;
    @BindView(R.id.ll_feedback)
    LinearLayout ll_feedback;
    @BindView(R.id.ll_ad_free)
    LinearLayout ll_ad_free;

    /**
     * Written only by getUserIsFree's callbacks: set from the response data on success, and reset
     * to false when the request or parsing fails (isShowicon only when parsing fails).
     */
    private boolean isLogin;
    private boolean isOpen;
    private boolean isShowicon;
    /**
     * Captured in onCreateView before initView runs; every listener and refreshLoginInfo reads it,
     * so initView must not run earlier.
     */
    private Context mContext;

    public MineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        mContext = getContext();
        // Fills the @BindView fields through MineFragment_ViewBinding; this has to happen before
        // initView, which dereferences them straight away.
        ButterKnife.bind(this, view);
        // Unregistered only in onDestroy, so a second onCreateView on the same instance finds it
        // registered already and skips the call.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView();
        return view;
    }



    /**
     * Returns the Wi-Fi MAC address without colons, or an empty string if none is reported.
     */
    public static String getMacAddress1(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; a null address
        // returns "" rather than throwing.
        String strMacAddr = wifiManager.getConnectionInfo().getMacAddress();
        if (strMacAddr == null) {
            return "";
        }
        return strMacAddr.replace(":", "");
    }

    private void initView() {
        // An absent key reads as false, so the VIP button stays hidden unless the flag was stored
        // as true.
        boolean is_open_ad = SPStaticUtils.getBoolean("is_open_ad");
        if(is_open_ad){
            ivOpenVip.setVisibility(View.VISIBLE);
        }else {
            ivOpenVip.setVisibility(View.GONE);
        }
        // Runs after the VIP button's visibility is set; refreshLoginInfo changes only its image
        // and the VIP icon, not its visibility.
        refreshLoginInfo();
        showCacheSize();

        llCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "清理完成", Toast.LENGTH_SHORT).show();
                CleanDataUtils.clearAllCache(Objects.requireNonNull(getContext()));
                // The size is re-read after clearing, so the label shows whatever the cache still
                // holds rather than a fixed zero.
                String totalCacheSize = CleanDataUtils.getTotalCacheSize(mContext);
                tvSize.setText(totalCacheSize);

            }
        });
        llAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startPrivacyActivity(mContext,"用户协议");
            }
        });
        llPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startPrivacyActivity(mContext,"隐私政策");
            }
        });
        llUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens login only for a user who is not logged in; a tap from a logged-in user
                // does nothing.
                if (!SharedPUtils.getUserSuccess(mContext)) {
                    //登录
                    Intent intent = new Intent(mContext, UserLoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        ivOpenVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users go to the membership screen; anyone else is sent to login first.
                if (SharedPUtils.getUserSuccess(mContext)) {
                    Intent intent = new Intent(mContext, MemberVipActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, UserLoginActivity.class);
                    startActivity(intent);
                }

            }
        });
        llIndividuation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, IndividuationActivity.class);
                startActivity(intent);
            }
        });
        llIcp.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CommonWebViewActivity.class);
            // CommonWebViewActivity reads the page to load from the "url" extra.
            intent.putExtra("url", "https://beian.miit.gov.cn/");
            startActivity(intent);
        });
        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the stored login flag; refreshLoginInfo then resets the label to the
                // login prompt and hides both this button and the write-off button.
                SharedPUtils.setUserSuccess(mContext, false);
                Toast.makeText(mContext, "退出成功", Toast.LENGTH_SHORT).show();
                refreshLoginInfo();
            }
        });
        tvWirteoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Has the same effect as logout: the stored login flag becomes false and the view
                // is refreshed.
                SharedPUtils.setUserSuccess(mContext, false);
                Toast.makeText(mContext, "注销成功", Toast.LENGTH_SHORT).show();
                refreshLoginInfo();
            }
        });
        ll_feedback.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SuggestionActivity.class);
            // SuggestionActivity receives a service number and this fragment's class name as
            // extras.
            intent.putExtra("kfNumber", "YOUR_KF_NUMBER");
            intent.putExtra("clzName", MineFragment.class.getName());
            startActivity(intent);
        });

        ll_ad_free.setOnClickListener(v -> {
            showAdWatchCountDialog();
        });
        
        // 如果已经开启免广告，隐藏入口
        if (AdManager.isAdFree) {
            ll_ad_free.setVisibility(View.GONE);
        }

    }

    /**
     * The message embeds AdManager's count for today, for example "今日已观看 2 次视频". The positive
     * button starts watchVideoAd, and the negative button's handler does nothing more.
     */
    private void showAdWatchCountDialog() {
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

    private void watchVideoAd() {
        VideoHelpAdUtils.initVideoAd(new VideoHelpAdUtils.OnClickCallBack() {
            @Override
            public void onRewardArrived(boolean arrived) {
                // Only a delivered reward counts: AdManager records the watch, and "hide_ad" is
                // posted for other EventBus subscribers. Closing the ad or finishing the video
                // without a reward does nothing.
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
     * Returns the Wi-Fi MAC address without colons, or an empty string if none is reported.
     *
     * @param context the context
     * @return the mac address
     */
    public static String getMacAddress(Context context) {
        // Works exactly like getMacAddress1: colons removed, "" when the address is null.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String strMacAddr = wifiManager.getConnectionInfo().getMacAddress();
        if (strMacAddr == null) {
            return "";
        }
        return strMacAddr.replace(":", "");
    }

    public void getUserIsFree() {
        // The request carries the app name, version name, package name and analytics channel as
        // form parameters. The callback runs asynchronously and only updates fields; it redraws no
        // view.
        OkHttpUtils.post().url("http://appin.vendor.example/api/WifiTask/getAppUserIsFreeEncry").
                addParams("AppName", AppUtils.getAppName())
                .addParams("AppVersion", AppUtils.getAppVersionName())
                .addParams("PackageName", AppUtils.getAppPackageName())
                .addParams("Channel", AnalyticsConfig.getChannel(mContext))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // isShowicon keeps whatever value it had before.
                isLogin = false;
                isOpen = false;
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("mrs", "======response=========" + response);

                try {
                    // An empty response leaves all three fields unchanged. A JSON body without a
                    // data object throws inside the try and ends in the catch, which resets all
                    // three.
                    if (!TextUtils.isEmpty(response)) {
                        UserIsFreeBean userIsFreeBean = GsonUtils.fromJson(response, UserIsFreeBean.class);
                        isLogin = userIsFreeBean.getData().isLogin();
                        isOpen = userIsFreeBean.getData().isOpen();
                        isShowicon = userIsFreeBean.getData().isShowicon();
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
     * Runs on the main thread, so it can touch views. Only the exact login-success text triggers a
     * refresh; any other message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoginSuccess(MessageEvent messageEvent){
        if(messageEvent.getMessage().equals("登录成功")){
            refreshLoginInfo();
        }
    }

    /**
     * Applies three steps in order, and the last one can override the second. For example, a
     * logged-in VIP with is_open_ad false sees the device model, both account buttons and the
     * mine_vip image, while the VIP icon is hidden again.
     */
    private void refreshLoginInfo() {
        if (SharedPUtils.getUserSuccess(mContext)) {
            String systemModel = DeviceUtil.getSystemModel();
            tvDeviceName.setText(systemModel);
            tvLogout.setVisibility(View.VISIBLE);
            tvWirteoff.setVisibility(View.VISIBLE);
        } else {
            tvDeviceName.setText("点击登录");
            tvLogout.setVisibility(View.GONE);
            tvWirteoff.setVisibility(View.GONE);
        }
        if (SharedPUtils.getIsVip(mContext)) {
            ivVipIcon.setVisibility(View.VISIBLE);
            ivOpenVip.setImageResource(R.mipmap.mine_vip);
        } else {
            ivVipIcon.setVisibility(View.GONE);
            ivOpenVip.setImageResource(R.mipmap.mine_open_vip);
        }
        boolean is_open_ad = SPStaticUtils.getBoolean("is_open_ad");
        if(!is_open_ad){
            ivVipIcon.setVisibility(View.GONE);
        }
    }

    private void showCacheSize() {
        try {
            // Any exception leaves tvSize with whatever text the layout gave it.
            String totalCacheSize = CleanDataUtils.getTotalCacheSize(mContext);
            tvSize.setText(totalCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering in onDestroy rather than onDestroyView matches the isRegistered guard in
        // onCreateView. The subscription outlives a destroyed view until the fragment itself is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }
}
