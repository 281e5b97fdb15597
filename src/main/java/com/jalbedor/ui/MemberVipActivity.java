/*
 * Runs a membership purchase page that loads plans, privileges and coupons from a remote service,
 * lets the user pick a plan, a coupon and a payment channel, then opens a payment web page and
 * refreshes membership state when it returns. initData settles who the user is (device
 * registration, a stored anonymous token, or the logged-in user), starts the coupon requests and
 * calls initUserDate, which reads cached VIP flags from SharedPUtils, lays out the page and asks
 * for prices. Plan clicks, coupon responses and onActivityResult all write the shared fields
 * select_vipPrices, trigervalue, selectTicktId, actualMoney, isOnItem and isUseMember. Wx_Pay and
 * alpay read those fields to build the order. All requests are asynchronous, so their callbacks
 * can arrive in any order and must tolerate fields that are still null.
 */
package com.jalbedor.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hb.dialog.dialog.LoadingDialog;
import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.baselibrary.utils.CommonUtils;
import com.jalbedor.bean.WechatPayResponse;
import com.jalbedor.login.ui.activity.CommonWebViewActivity;
import com.jalbedor.login.ui.activity.DtCouponActivity;
import com.jalbedor.login.ui.activity.ExChangeMemberActivity;
import com.jalbedor.login.ui.adapter.ByVipAdapter;
import com.jalbedor.login.ui.adapter.PrerogativeVipAdapter;
import com.jalbedor.login.ui.base.BaseActivity;
import com.jalbedor.login.ui.bean.AilPayResultBean;
import com.jalbedor.login.ui.bean.DtCouponBean;
import com.jalbedor.login.ui.bean.DtInitCouponBean;
import com.jalbedor.login.ui.bean.HttpResoneBean;
import com.jalbedor.login.ui.bean.MealMebMoneyBean;
import com.jalbedor.login.ui.bean.PrerogativeBean;
import com.jalbedor.login.ui.bean.UserAgreementBean;
import com.jalbedor.login.ui.bean.UserAnonyMousBean;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.bean.UserDtCouponBean;
import com.jalbedor.login.ui.bean.UserInfoBean;
import com.jalbedor.login.ui.bean.VipPrices;
import com.jalbedor.login.ui.dialog.AnnualMemberRecommendDialog;
import com.jalbedor.login.ui.interFace.SlVideoSDKInterface;
import com.jalbedor.login.ui.utils.ApiReportedUtils;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.DisplayUtil;
import com.jalbedor.login.ui.utils.FreenoteClickSpan;
import com.jalbedor.login.ui.utils.OrderSortUtil;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.login.ui.utils.StatusBarUtilSDK;
import com.jalbedor.view.AdvisoryKfDialog;
import com.jalbedor.login.ui.view.StimulateVideoDialog;
import com.jalbedor.utils.Logger;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 * Membership center screen built on BaseActivity, overriding its getLayoutId, initViews, initData
 * and initListener hooks; most of its behaviour lives in OkHttpUtils callbacks that update views
 * and the selection fields directly.
 */
public class MemberVipActivity extends BaseActivity {

    /**
     * View references looked up once by id in initViews and then reused by click listeners and
     * network callbacks; none are re-fetched, so initViews must have run before any callback
     * touches them.
     */
    private ImageView iv_back;
    private TextView toolbar_title;
    private RecyclerView recycler_view;
    private LinearLayout month_menu;
    private RecyclerView recycler_prerogativeview;
    private TextView agreement_textspan;
    private TextView agreement_textspan1;
    private TextView privacy_agree;
    private TextView privacy_agree1;
    private RadioButton wechat_radibtn;
    private RadioButton alpay_radibtn;
    private ImageView privacy_img;
    private ImageView user_img;
    private ImageView ex_members_text;
    private TextView user_name;
    private TextView meber_number_text;
    private TextView vip_time;
    private RelativeLayout user_login_menu;
    private TextView vip_title_text;
    private TextView vip_money_number;
    private TextView text_line_1;
    private Button buy_vip_btn;
    private ScrollView scrollView_menu;
    private LinearLayout vipdate_list_menu;
    private LinearLayout bottom_pay_menu;
    private LinearLayout zsvip_bottom_menu;
    private RelativeLayout dt_coupon_menu;
    private RelativeLayout zsvip_title_menu;
    private RelativeLayout recycler_prerogativeview_menu;
    private RelativeLayout alpay_menu;
    private RelativeLayout wechat_menu;
    private RelativeLayout title_menu;
    private View wechat_menu_view;
    private View alpay_menu_view;
    private View view_isvgone;

    /**
     * Plan list, replaced as a whole by each getSelectVip response and sorted with year plans
     * first; index 0 is the default plan that Wx_Pay and alpay fall back to while isOnItem is
     * false.
     */
    private List<VipPrices.Prices> vipPrices_list = new ArrayList<>();
    /**
     * Scratch list of plans whose current price reaches a coupon's threshold; filled by appending
     * in comparisonMeber and onActivityResult, then sorted with OrderSortUtil so that its first
     * entry becomes the selected plan.
     */
    private List<VipPrices.Prices> sub_vipPrices_list = new ArrayList<>();
    /**
     * Privilege rows last received from getPrivileges or getVipPermendeatil; each response
     * replaces it and builds a new adapter around it.
     */
    private List<PrerogativeBean.Prerogative> prerogativeList = new ArrayList<>();

    private String PrivacyPolicyUrl;
    /**
     * Agreement page address taken from the channel response; it stays null until
     * initHttpChnnallByPkg answers, so tapping the agreement link before then passes a null url
     * extra to CommonWebViewActivity.
     */
    private String VipAgreementUrl;
    private String user_WxAppid;
    private String AuthSDKInfoStr;
    /**
     * Customer service number from the launching intent, handed to AdvisoryKfDialog when
     * privacy_img is tapped.
     */
    private String kfNumber;
    private ByVipAdapter byVipAdapter;
    private ViewTreeObserver viewTreeObserver;
    /**
     * Height of the privileges list, measured once after each new adapter has been laid out; in
     * the code shown it is only written and logged.
     */
    private int RecHeight = 0;
    private UserBean.User mUser;
    /**
     * Amount to charge after the coupon, kept as a string. It is the plan price minus trigervalue,
     * floored at "0.01". Example: price 30 with a 10 coupon gives "20.0", because the result is a
     * double turned into text.
     */
    private String actualMoney;

    private List<HashMap<String, MealMebMoneyBean>> goods_mebe = new ArrayList<>();

    /**
     * Coupon values gathered during one comparisonMeber pass; cleared at the start of every pass
     * and in onDestroy.
     */
    private List<Double> trigerMoney = new ArrayList<>();
    /**
     * Discount of the coupon currently applied; 0 means no coupon. Wx_Pay and alpay only charge
     * actualMoney instead of the list price when this is above 0.
     */
    private double trigervalue;
    /**
     * Spending threshold of the coupon currently applied; shown in the "满…元减…元" label and compared
     * against plan prices.
     */
    private double trigerMoneyt;
    /**
     * Coupons offered for this package; when non-empty the coupon row and exchange button are
     * shown and the user's own coupons are fetched.
     */
    private List<DtCouponBean.DtCoupon> dtCoupons;
    private String userToken, userId;
    /**
     * Id of the applied coupon, sent to the payment endpoints as "remark"; a null or empty id
     * sends an empty remark.
     */
    private String selectTicktId;
    private String clsName;
    /**
     * Set once the user or a coupon flow has chosen a plan; while false, both payment methods
     * reset select_vipPrices to the first plan before ordering.
     */
    private boolean isOnItem;
    private VipPrices.Prices select_vipPrices;
    private VipPrices.Prices canclePayVipProces;
    private List<UserDtCouponBean.DtCoupon> user_dtCoupons = new ArrayList<>();
    /**
     * Set after a coupon-exchange result has been applied in onActivityResult, so that the
     * GetTicketListByUserId refresh that follows does not run comparisonMeber(true) and overwrite
     * the chosen plan and discount.
     */
    private boolean isComparisonMeber;
    /**
     * Name of the plan last sent for payment; after the payment page returns it decides whether
     * the monthly-to-annual dialog shows and whether the lifetime layout is applied.
     */
    private String selectGoodsName;
    /**
     * True when the user has chosen to pay without a coupon; comparisonMeber(true) then applies no
     * coupon and keeps the current label.
     */
    private boolean isUseMember;
    /**
     * Coupon granted by InitUserTicket when a non-VIP leaves the page; comparisonMeber(false) uses
     * its threshold to pick a plan.
     */
    private DtInitCouponBean.DtCoupon showDtCoupon;
    private List<UserDtCouponBean.DtCoupon> sub_user_dtCoupons = new ArrayList<>();
    private String selectMoney;
    /**
     * In-memory VIP state; onResume reloads the page only while this is false and the stored VIP
     * flag has become true.
     */
    private boolean userIsVip;
    /**
     * Trade number from the Alipay order response; getQueryTran sends it as "transno".
     */
    private String tranNumber;
    private StimulateVideoDialog stimulateVideoDialog;
    private int closeCount = 0;
    private int i = 0;
    /**
     * Loading dialog created on first use by showPayLoading and reused after that.
     */
    private LoadingDialog payLoadingDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_membervip_sdk;
    }

    /**
     * Views are bound here, while data loading and listeners are set up in initData and
     * initListener.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 使用 StatusBarUtilSDK 进行状态栏管理
        StatusBarUtilSDK.addActionBar(this);

        // Pushes the title bar down by the status bar height from getActionBarHight, so the title
        // does not sit under the status bar once StatusBarUtilSDK has adjusted the action bar.
        title_menu = findViewById(R.id.title_menu);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) title_menu.getLayoutParams();
        layoutParams1.setMargins(0, getActionBarHight(), 0, 0);
        title_menu.setLayoutParams(layoutParams1);

        toolbar_title = findViewById(R.id.toolbar_title);
        recycler_view = findViewById(R.id.recycler_view);
        recycler_prerogativeview = findViewById(R.id.recycler_prerogativeview);
        agreement_textspan = findViewById(R.id.user_agree);
        agreement_textspan1 = findViewById(R.id.user_agree1);
        privacy_agree = findViewById(R.id.privacy_agree);
        privacy_agree1 = findViewById(R.id.privacy_agree1);
        wechat_radibtn = findViewById(R.id.wechat_radibtn);
        alpay_radibtn = findViewById(R.id.alpay_radibtn);
        privacy_img = findViewById(R.id.privacy_img);
        user_img = findViewById(R.id.user_img);
        user_name = findViewById(R.id.user_goodsName);
        user_login_menu = findViewById(R.id.user_login_menu);
        month_menu = findViewById(R.id.month_vip_menu);
        vip_title_text = findViewById(R.id.vip_title_text);
        vip_money_number = findViewById(R.id.vip_money_number);
        text_line_1 = findViewById(R.id.text_line_1);
        buy_vip_btn = findViewById(R.id.buy_vip_btn);
        wechat_menu_view = findViewById(R.id.wechat_menu_view);
        alpay_menu_view = findViewById(R.id.alpay_menu_view);
        scrollView_menu = findViewById(R.id.scrollView_menu);
        dt_coupon_menu = findViewById(R.id.dt_coupon_menu);
        ex_members_text = findViewById(R.id.ex_members_text);
        meber_number_text = findViewById(R.id.meber_number_text);
        vip_time = findViewById(R.id.vip_time);
        iv_back = findViewById(R.id.iv_back);
        vipdate_list_menu = findViewById(R.id.vipdate_list_menu);
        zsvip_title_menu = findViewById(R.id.zsvip_title_menu);
        bottom_pay_menu = findViewById(R.id.bottom_pay_menu);
        zsvip_bottom_menu = findViewById(R.id.zsvip_bottom_menu);
        recycler_prerogativeview_menu = findViewById(R.id.recycler_prerogativeview_menu);
        alpay_menu = findViewById(R.id.alpay_menu);
        wechat_menu = findViewById(R.id.wechat_menu);
        view_isvgone = findViewById(R.id.view_isvgone);

        // The plan list scrolls horizontally, one card per plan.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recycler_view.setLayoutManager(linearLayoutManager);
    }

    /**
     * Settles the user identity first, because coupon requests need userId. It then lays out the
     * page and requests prices through initUserDate, loads the agreement address, and wires the
     * payment and coupon controls.
     */
    @Override
    protected void initData() {
        ApiReportedUtils.SuccessMemberPayUrl();
        Intent intent = getIntent();
        user_WxAppid = intent.getStringExtra("user_WxAppid");
        AuthSDKInfoStr = intent.getStringExtra("AuthSDKInfoStr");
        kfNumber = intent.getStringExtra("kfNumber");
        clsName = intent.getStringExtra("clsName");

        // Three identity cases. With no login and no stored anonymous token, the device is
        // registered and the coupon fetch waits for that response. With no login but a stored
        // token, that token and member id are reused. For a logged-in user, the stored user's id
        // is used.
        if (!SharedPUtils.getUserSuccess(this)) {
            if (TextUtils.isEmpty(SharedPUtils.getString(this, "userOfflinetoken"))){
                userAnonyMousLogins();
            }else {
                userToken = SharedPUtils.getString(this, "userOfflinetoken");
                userId = SharedPUtils.getString(this, "userMemberId");
                getTicketListByPkgName();
            }
        } else {
            mUser = SharedPUtils.getUserLogin(this);
            if (mUser != null) {
                userId = mUser.getUserid();
                getTicketListByPkgName();
            }
        }

        // initUserDate also reloads userToken and userId from storage and calls getSelectVip, so
        // prices are requested even while device registration is still pending.
        initUserDate();

        initHttpChnnallByPkg();

        toolbar_title.setText("会员中心");

        // The privileges list refuses vertical scrolling and has nested scrolling off, so it lays
        // out every row and the outer ScrollView does all the scrolling.
        LinearLayoutManager linearLayout = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        linearLayout.setOrientation(RecyclerView.VERTICAL);
        recycler_prerogativeview.setLayoutManager(linearLayout);
        recycler_prerogativeview.setNestedScrollingEnabled(false);

        initPrivacySpan();

        initUserSpan();

        // Each payment radio button clears the other when clicked, keeping at most one of them
        // checked.
        wechat_radibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alpay_radibtn.setChecked(false);
            }
        });

        alpay_radibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechat_radibtn.setChecked(false);
            }
        });

        user_login_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Pay button. It goes ahead only when AppUtilsDevices.isFastClick returns true and the
        // network is connected. It then chooses the WeChat flow if its radio is checked, and the
        // Alipay flow in every other case, including when neither radio is checked.
        buy_vip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtilsDevices.isFastClick()) {
                    if (!NetworkUtils.isConnected()) {
                        ToastUtils.showShort("当前网络不可用~");
                        return;
                    }
                    wechat_menu.setVisibility(View.VISIBLE);
                    alpay_menu.setVisibility(View.VISIBLE);
                    wechat_menu_view.setVisibility(View.VISIBLE);
                    alpay_menu_view.setVisibility(View.VISIBLE);
                    if (wechat_radibtn.isChecked() == true) {
                        // The WeChat H5 flow needs the WeChat client installed; without it a long
                        // toast is shown and no order is created.
                        if (AppUtilsDevices.isAppInstalled(MemberVipActivity.this, "com.tencent.mm")){
                            Wx_Pay();
                        }else {
                            Toast.makeText(MemberVipActivity.this, "检查到您手机没有安装微信客户端，请安装后使用该功能", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        alpay();
                    }
                }
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tapping a whole payment row checks its radio and clears the other, the same as tapping
        // the radio itself.
        wechat_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechat_radibtn.setChecked(true);
                alpay_radibtn.setChecked(false);
            }
        });

        alpay_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechat_radibtn.setChecked(false);
                alpay_radibtn.setChecked(true);
            }
        });

        // Opening the coupon picker needs a selected plan because its current price is passed as
        // "goodsMoney"; the picker's result comes back under request code 10099.
        dt_coupon_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (select_vipPrices == null){
                    ToastUtils.showShort("请稍候再试哦");
                }else {
                    Intent intent = new Intent(MemberVipActivity.this, DtCouponActivity.class);
                    intent.putExtra("goodsMoney", select_vipPrices.getPriceNow());
                    intent.putExtra("userId", userId);
                    intent.putExtra("userToken", userToken);
                    startActivityForResult(intent, 10099);
                }
            }
        });

        privacy_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvisoryKfDialog advisoryKfDialog = new AdvisoryKfDialog(kfNumber);
                advisoryKfDialog.showDialog(MemberVipActivity.this);
            }
        });
        // Both payment rows and their dividers start visible; the pay button sets them visible
        // again on every tap.
        wechat_menu.setVisibility(View.VISIBLE);
        alpay_menu.setVisibility(View.VISIBLE);
        wechat_menu_view.setVisibility(View.VISIBLE);
        alpay_menu_view.setVisibility(View.VISIBLE);
    }

    /**
     * Despite the name, looks up the platform's "status_bar_height" dimension and returns it in
     * pixels, or 0 when the resource id is not found.
     */
    private int getActionBarHight() {
        int result = 0;
        int resourceId =getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * The exchange screen is started with request code 10088; onActivityResult then reloads the
     * user data and coupons whatever result comes back.
     */
    @Override
    protected void initListener() {
        ex_members_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MemberVipActivity.this, ExChangeMemberActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("userToken", userToken);
                intent.putExtra("type", "会员");
                startActivityForResult(intent, 10088);
            }
        });
    }

    /**
     * Builds the clickable VIP service agreement link. The span covers the whole text, one
     * SpannableString is shared by both agreement TextViews, and LinkMovementMethod is required
     * for the span to receive taps at all.
     */
    private void initPrivacySpan() {
        FreenoteClickSpan freenoteClickSpan = new FreenoteClickSpan(this, "《VIP会员服务协议》");
        freenoteClickSpan.setSpanTextColor(Color.parseColor("#C6A07A"));
        freenoteClickSpan.setSpanClickListener(new FreenoteClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick() {
                Intent intent1 = new Intent();
                intent1.setClass(MemberVipActivity.this, CommonWebViewActivity.class);
                intent1.putExtra("title_name", "VIP会员服务协议");
                intent1.putExtra("url", VipAgreementUrl);
                startActivity(intent1);
            }
        });

        SpannableString spanString2 = new SpannableString("《VIP会员服务协议》");
        spanString2.setSpan(freenoteClickSpan, 0, "《VIP会员服务协议》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreement_textspan.setText(spanString2);
        agreement_textspan1.setText(spanString2);
        agreement_textspan.setMovementMethod(LinkMovementMethod.getInstance());
        agreement_textspan1.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds the privacy policy link on both privacy TextViews; a tap opens the page through
     * CommonUtils.startPrivacyActivity, not through PrivacyPolicyUrl.
     */
    private void initUserSpan() {
        FreenoteClickSpan freenoteClickSpan = new FreenoteClickSpan(this, "《隐私政策》");
        freenoteClickSpan.setSpanTextColor(Color.parseColor("#C6A07A"));
        freenoteClickSpan.setSpanClickListener(new FreenoteClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick() {
                CommonUtils.startPrivacyActivity(MemberVipActivity.this,"隐私政策");
            }
        });

        SpannableString spanString2 = new SpannableString("《隐私政策》");
        spanString2.setSpan(freenoteClickSpan, 0, "《隐私政策》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        privacy_agree.setText(spanString2);
        privacy_agree1.setText(spanString2);
        privacy_agree.setMovementMethod(LinkMovementMethod.getInstance());
        privacy_agree1.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Registers the device (Android id plus package name) as an anonymous user. On code 200 the
     * token and id are stored under the same keys initData reads, so later launches skip
     * registration. The coupon list is fetched only afterwards. A failed request is ignored and
     * leaves userToken null, which makes Wx_Pay return without ordering.
     */
    public void userAnonyMousLogins() {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", AppUtilsDevices.getAndroidId(this));
        params.put("pkgname", AppUtils.getAppPackageName());
        OkHttpUtils
                .post()
                .url("http://cs.vipcenter.example/user/DeviceRegist")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            UserAnonyMousBean userAnonyMousBean = GsonUtils.fromJson(response, UserAnonyMousBean.class);
                            if (userAnonyMousBean != null) {
                                if (userAnonyMousBean.getCode() == 200) {
                                    userToken = userAnonyMousBean.getToken();
                                    userId = userAnonyMousBean.getUserid();
                                    SharedPUtils.putString(MemberVipActivity.this, "userOfflinetoken", userToken);
                                    SharedPUtils.putString(MemberVipActivity.this, "userMemberId", userId);

                                    getTicketListByPkgName();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Requests the plan list for this app version and package. A response that cannot be parsed
     * shows a "no plans" toast. An empty or non-200 result changes nothing, so the previous list
     * and selection stay.
     */
    public void getSelectVip() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appVersion", AppUtils.getAppVersionName());
        params.put("pkgname", AppUtils.getAppPackageName());
        OkHttpUtils
                .post()
                .url("http://cs.vipcenter.example/pay/getprices")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            VipPrices vipPrices;
                            try {
                                vipPrices = GsonUtils.fromJson(response, VipPrices.class);
                            } catch (Exception e) {
                                ToastUtils.showShort("暂无可用套餐");
                                return;
                            }
                            if (vipPrices != null) {
                                if (vipPrices.getCode() == 200) {
                                    if (vipPrices.getDetail() != null && vipPrices.getDetail().size() > 0) {
                                        vipPrices_list = vipPrices.getDetail();

                                        // 年度套餐排在最前
                                        Collections.sort(vipPrices_list, new Comparator<VipPrices.Prices>() {
                                            @Override
                                            public int compare(VipPrices.Prices o1, VipPrices.Prices o2) {
                                                boolean containsO1 = o1.getGoodsName() != null && o1.getGoodsName().contains("年");
                                                boolean containsO2 = o2.getGoodsName() != null && o2.getGoodsName().contains("年");

                                                if (containsO1 && !containsO2) {
                                                    return -1;
                                                } else if (!containsO1 && containsO2) {
                                                    return 1;
                                                } else {
                                                    return 0;
                                                }
                                            }
                                        });

                                        // The first plan after sorting becomes the default
                                        // selection, and the pay button shows its current price
                                        // until a coupon or a click changes it.
                                        select_vipPrices = vipPrices_list.get(0);
                                        buy_vip_btn.setText("立即支付" + vipPrices_list.get(0).getPriceNow() + "元");
                                        // With one plan a fixed card shows its description,
                                        // current price and struck-through original price. With
                                        // more plans the horizontal adapter lists them all.
                                        if (vipPrices_list.size() <= 1) {
                                            month_menu.setVisibility(View.VISIBLE);
                                            recycler_view.setVisibility(View.GONE);
                                            vip_title_text.setText(vipPrices_list.get(0).getGoodsDescription());
                                            vip_money_number.setText(vipPrices_list.get(0).getPriceNow() + "");
                                            text_line_1.setText(vipPrices_list.get(0).getPrice() + "");
                                            text_line_1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                        } else {
                                            month_menu.setVisibility(View.GONE);
                                            recycler_view.setVisibility(View.VISIBLE);
                                            byVipAdapter = new ByVipAdapter(MemberVipActivity.this, vipPrices_list);
                                            recycler_view.setAdapter(byVipAdapter);

                                            // A plan click marks the choice as made, drops any
                                            // earlier "no coupon" choice, reloads that plan's
                                            // privileges and lets comparisonMeber(true) re-apply
                                            // the best coupon to the new price.
                                            byVipAdapter.setOnItemClickListener(new ByVipAdapter.OnItemClickListener() {
                                                @Override
                                                public void onClick(int positon) {
                                                    isOnItem = true;
                                                    isUseMember = false;
                                                    select_vipPrices = vipPrices_list.get(positon);
                                                    buy_vip_btn.setText("立即支付" + vipPrices_list.get(positon).getPriceNow() + "元");
                                                    getPrivileges(vipPrices_list.get(positon).getGoodsId());
                                                    comparisonMeber(true);
                                                }
                                            });
                                        }
                                        // While the lifetime flag is stored, privileges are left
                                        // to getVipPermendeatil, which initUserDate calls for
                                        // lifetime members.
                                        if (!SharedPUtils.getIsVipLife(MemberVipActivity.this)) {
                                            getPrivileges(vipPrices_list.get(0).getGoodsId());
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trigerMoney != null) {
            trigerMoney.clear();
        }
    }

    /**
     * Works out the coupon and amount to charge. With isItemClick true it fits the user's own
     * coupons to the selected plan. With false it starts from showDtCoupon and picks the plan that
     * fits the coupon. Either way the result is left in trigervalue, selectTicktId, actualMoney,
     * the button text and the coupon label.
     */
    public void comparisonMeber(boolean isItemClick) {
        if (trigerMoney != null) {
            trigerMoney.clear();
        }

        if (isItemClick) {
            // The coupon loop runs only with coupons loaded, a plan selected and no opt-out. It
            // walks the coupons in list order and stops at the first one whose threshold the plan
            // price meets. Example: price 30 with coupons [threshold 50 value 20, threshold 20
            // value 5] skips the first, then applies the second, giving "立即支付25.0元" and
            // "满20.0元减5.0元".
            if (user_dtCoupons != null && user_dtCoupons.size() > 0 && select_vipPrices != null && !isUseMember) {
                for (int i = 0; i < user_dtCoupons.size(); i++) {
                    if (select_vipPrices.getPriceNow() >= user_dtCoupons.get(i).getTicketInfos().getTrigerMoney()) {
                        trigerMoneyt = user_dtCoupons.get(i).getTicketInfos().getTrigerMoney();
                        if (select_vipPrices.getPriceNow() >= trigerMoneyt) {
                            trigervalue = user_dtCoupons.get(i).getMoney();
                            Logger.d("ii", "===========trigervalue=========" + trigervalue);
                            selectTicktId = user_dtCoupons.get(i).getTicketInfos().getTicketId();
                            trigerMoney.add(trigervalue);
                            if ((trigerMoney != null && trigerMoney.size() >= 2)) {
                                trigervalue = Collections.max(trigerMoney);
                            }

                            // A coupon worth at least the price still charges 0.01 rather than
                            // zero or a negative amount; example: price 9.9 with a 10 coupon
                            // charges "0.01".
                            if (trigervalue >= select_vipPrices.getPriceNow()) {
                                actualMoney = "0.01";
                            } else {
                                actualMoney = (select_vipPrices.getPriceNow() - trigervalue) + "";
                            }

                            buy_vip_btn.setText("立即支付" + actualMoney + "元");
                            meber_number_text.setText("满" + trigerMoneyt + "元减" + trigervalue + "元");

                        } else {
                            trigervalue = 0;
                            selectTicktId = null;
                            meber_number_text.setText("当前优惠券不可用");
                        }
                        return;
                    } else {
                        trigervalue = 0;
                        selectTicktId = null;
                        meber_number_text.setText("当前暂无可用优惠券");
                    }
                }
            } else {
                // No coupons, no selected plan or a prior opt-out all clear the discount; the
                // label is left alone after an opt-out so "不使用优惠券" stays visible.
                trigervalue = 0;
                selectTicktId = null;
                if (!isUseMember) {
                    meber_number_text.setText("当前暂无可用优惠券");
                }
            }
        } else {
            // Coupon-first mode. It keeps the plans whose current price reaches the granted
            // coupon's threshold, appending to whatever sub_vipPrices_list already holds, and
            // sorts them with OrderSortUtil. It selects the first one, highlights it in the
            // adapter by matching goodsId, and applies the coupon's value and id.
            if (showDtCoupon != null) {
                trigerMoneyt = showDtCoupon.getTrigerMoney();
                if (vipPrices_list != null && vipPrices_list.size() > 0) {
                    for (int i = 0; i < vipPrices_list.size(); i++) {
                        if (vipPrices_list.get(i).getPriceNow() >= trigerMoneyt) {
                            sub_vipPrices_list.add(vipPrices_list.get(i));
                        }
                    }
                    if (sub_vipPrices_list != null && sub_vipPrices_list.size() > 0) {
                        Collections.sort(sub_vipPrices_list, new OrderSortUtil());

                        getPrivileges(sub_vipPrices_list.get(0).getGoodsId());

                        for (int i = 0; i < vipPrices_list.size(); i++) {
                            if (vipPrices_list.get(i).getGoodsId().equals(sub_vipPrices_list.get(0).getGoodsId())) {
                                if (byVipAdapter != null) {
                                    byVipAdapter.setisClicks(true, i);
                                }
                                break;
                            }
                        }

                        select_vipPrices = sub_vipPrices_list.get(0);
                        isOnItem = true;
                        trigervalue = showDtCoupon.getTicketValue();
                        selectTicktId = showDtCoupon.getTicketId();

                        if (trigervalue >= sub_vipPrices_list.get(0).getPriceNow()) {
                            actualMoney = "0.01";
                        } else {
                            actualMoney = (sub_vipPrices_list.get(0).getPriceNow() - trigervalue) + "";
                        }

                        buy_vip_btn.setText("立即支付" + actualMoney + "元");
                        meber_number_text.setText("满" + trigerMoneyt + "元减" + trigervalue + "元");
                    } else {
                        getPrivileges(vipPrices_list.get(0).getGoodsId());

                        if (byVipAdapter != null) {
                            byVipAdapter.setisClicks(true, 0);
                        }
                        meber_number_text.setText("不使用优惠券");

                        trigervalue = 0;
                        selectTicktId = null;

                        isUseMember = true;
                        buy_vip_btn.setText("立即支付" + select_vipPrices.getPriceNow() + "元");
                    }
                }
            } else {
                // Without a granted coupon, the discount and coupon id are cleared, and the label
                // changes only if the user has not opted out.
                trigervalue = 0;
                selectTicktId = null;
                if (!isUseMember) {
                    meber_number_text.setText("当前套餐暂无可用优惠券");
                }
            }
        }
    }

    /**
     * Loads privilege rows for the given plan id, sent as "levelid", and swaps in a new adapter.
     * When several requests overlap, whichever response arrives last decides what is shown. Errors
     * and empty bodies leave the current list in place.
     */
    public void getPrivileges(String viplevelid) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("levelid", viplevelid);
        OkHttpUtils
                .post()
                .url("http://cs.vipcenter.example/vip/GetVIP_DetailByLevelId")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            PrerogativeBean prerogativeBean = GsonUtils.fromJson(response, PrerogativeBean.class);
                            if (prerogativeBean != null) {
                                if (prerogativeBean.getDetail() != null) {
                                    prerogativeList = prerogativeBean.getDetail();
                                    PrerogativeVipAdapter prerogativeVipAdapter = new PrerogativeVipAdapter(MemberVipActivity.this, prerogativeList);
                                    recycler_prerogativeview.setAdapter(prerogativeVipAdapter);
                                    viewTreeObserver = recycler_prerogativeview.getViewTreeObserver();
                                    // One-shot layout listener: it removes itself before reading
                                    // the height, so it runs for the first layout pass after the
                                    // new adapter and records RecHeight once.
                                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            recycler_prerogativeview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                            RecHeight = recycler_prerogativeview.getHeight();
                                            Logger.d("zz", "=============获取到的高度是===========" + RecHeight);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Loads the package-wide coupon list. When any exist, the coupon row and exchange button are
     * shown and the user's own coupons are requested, which in turn drives comparisonMeber. When
     * none exist, the discount is zeroed and the label says no coupon is available.
     */
    public void getTicketListByPkgName() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pkgName", AppUtils.getAppPackageName());
        params.put("version", AppUtils.getAppVersionName());

        OkHttpUtils
                .post()
                .url("http://cs.vipcenter.example/ticket/GetTicketListByPkgName")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.d("mrs", "===========GetTicketListByPkgName========" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.d("mrs", "===========GetTicketListByPkgName========" + response);
                        if (!TextUtils.isEmpty(response)) {
                            DtCouponBean dtCouponBean = GsonUtils.fromJson(response, DtCouponBean.class);
                            if (dtCouponBean != null) {
                                dtCoupons = dtCouponBean.getDetail();
                                if (dtCoupons != null && dtCoupons.size() > 0) {
                                    GetTicketListByUserId();
                                    dt_coupon_menu.setVisibility(View.VISIBLE);
                                    ex_members_text.setVisibility(View.VISIBLE);
                                } else {
                                    trigervalue = 0;
                                    meber_number_text.setText("当前暂无可用优惠券");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Loads the coupons owned by userId, keeps only unused and unexpired ones in user_dtCoupons,
     * then applies the best one to the selected plan unless an exchange result is being kept.
     */
    public void GetTicketListByUserId() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        OkHttpUtils
                .post()
                .url("http://cs.vipcenter.example/ticket/GetTicketListByUser")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            // The filtered list is cleared before parsing, so a response with no
                            // usable coupons leaves it empty, not stale.
                            if (user_dtCoupons != null) {
                                user_dtCoupons.clear();
                            }
                            Date date = new Date();
                            // Expiry is tested by comparing text: the current time in "yyyyMMdd
                            // HH:mm:ss" against getValidEnd with String.compareTo. This orders
                            // correctly only while validEnd uses the same fixed-width pattern.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                            String format = simpleDateFormat.format(date);
                            UserDtCouponBean userDtCouponBean = GsonUtils.fromJson(response, UserDtCouponBean.class);
                            if (userDtCouponBean != null) {
                                if (userDtCouponBean.getDetail() != null) {
                                    List<UserDtCouponBean.DtCoupon> dtCoupons = userDtCouponBean.getDetail();
                                    if (dtCoupons != null && dtCoupons.size() > 0) {
                                        // 只保留未使用且未过期的优惠券
                                        for (int i = 0; i < dtCoupons.size(); i++) {
                                            if (dtCoupons.get(i).isUsed() == false) {
                                                if (format.compareTo(dtCoupons.get(i).getTicketInfos().getValidEnd()) < 0) {
                                                    user_dtCoupons.add(dtCoupons.get(i));
                                                }
                                            }
                                        }
                                    } else {
                                        showDtCoupon = null;
                                    }
                                    // Skips the recalculation after an exchange result was applied
                                    // in onActivityResult, which already set the plan, coupon and
                                    // amount.
                                    if (isComparisonMeber) {
                                        return;
                                    }
                                    comparisonMeber(true);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the channel settings for this package with GET, storing the agreement and privacy
     * addresses; failures leave them as they were.
     */
    public void initHttpChnnallByPkg() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pkgName", AppUtils.getAppPackageName());

        OkHttpUtils
                .get()
                .url("http://cs.vipcenter.example/user/GetChannalByPkg")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            Logger.d("zzz", "============response========" + response);
                            UserAgreementBean userAgreementBean = GsonUtils.fromJson(response, UserAgreementBean.class);
                            if (userAgreementBean != null) {
                                if (userAgreementBean.getDetail() != null) {
                                    VipAgreementUrl = userAgreementBean.getDetail().getServiceTerms();
                                    PrivacyPolicyUrl = userAgreementBean.getDetail().getPrivacyPolicyUrl();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Creates a WeChat H5 order for the selected plan and opens the returned payment page in
     * WebViewActivity under request code 888. Missing plan, goods id, name, token or amount
     * returns silently without a request.
     */
    public void Wx_Pay() {
        try {
            // Until a plan has been chosen the first listed plan is ordered; an empty list throws
            // here and lands in the catch below.
            if (vipPrices_list != null && !isOnItem) {
                select_vipPrices = vipPrices_list.get(0);
            }

            if (select_vipPrices == null) {
                return;
            }
            selectGoodsName = select_vipPrices.getGoodsName();
            String pkgname = AppUtils.getAppPackageName();
            String goodsId = select_vipPrices.getGoodsId();
            String goodsName = select_vipPrices.getGoodsName();
            String token = userToken;
            selectMoney = select_vipPrices.getPriceNow() + "";

            if (TextUtils.isEmpty(goodsId) || TextUtils.isEmpty(goodsName) || TextUtils.isEmpty(token) || TextUtils.isEmpty(selectMoney)) {
                return;
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("goodsId", goodsId);
            params.put("pkgname", pkgname);
            params.put("goodsName", goodsName);
            params.put("token", token);
            params.put("tradetype", "h5");
            // The applied coupon id travels as "remark"; without one an empty remark is still
            // sent.
            if (!TextUtils.isEmpty(selectTicktId)) {
                params.put("remark", selectTicktId);
            }else {
                params.put("remark", "");
            }
            // The discounted amount replaces the list price only when a coupon value is set, and
            // that use is reported. Example: price 30 with a 10 coupon sends money "20.0".
            if (trigervalue > 0) {
                selectMoney = actualMoney;
                ApiReportedUtils.SuccessDtcopuonUrl(String.valueOf(selectMoney), String.valueOf(trigervalue), "", "微信选择优惠券支付", "微信支付使用");
            }

            params.put("money", selectMoney);
            // The loading dialog opened here is dismissed at the start of both callbacks, and also
            // in the catch if building the request throws.
            showPayLoading("加载中...");
            OkHttpUtils
                    .post()
                    .url("http://cs.vipcenter.example/pay/WXVIPPay")
                    .params(params)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            hidePayLoading();
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            hidePayLoading();
                            if (!TextUtils.isEmpty(response)) {
                                WechatPayResponse wechatPayResponse = GsonUtils.fromJson(response, WechatPayResponse.class);
                                if (wechatPayResponse != null && wechatPayResponse.getCode() == 200) {
                                    if (wechatPayResponse.getDetail() != null) {
                                        // The order detail arrives as a JSON string inside the
                                        // response and is parsed a second time to reach the
                                        // payment page address; a missing address ends the flow
                                        // with no message.
                                        WechatPayResponse.Detail orderinfoDetail = GsonUtils.fromJson(wechatPayResponse.getDetail(), WechatPayResponse.Detail.class);
                                        String mweb_url = orderinfoDetail == null ? null : orderinfoDetail.getMweb_url();
                                        if (TextUtils.isEmpty(mweb_url)) {
                                            return;
                                        }
                                        // A redirect parameter carrying the trade number is
                                        // appended unless the address already has one, so the
                                        // payment page can return to an order page for this trade.
                                        if (!mweb_url.contains("redirect_url")) {
                                            mweb_url += "&redirect_url=https://pay.vipcenter.example/order?orderid=" + wechatPayResponse.getTradeNo();
                                        }
                                        // Marks a payment as pending in the shared preferences
                                        // before leaving for the payment page.
                                        SPUtils.getInstance().put("payment_pending", true);
                                        HashMap<String, String> eventParams = new HashMap<>();
                                        eventParams.put("from_page", "MemberVipActivity");
                                        eventParams.put("from_action", "wx_pay_click");
                                        eventParams.put("biz_scene", "vip");
                                        eventParams.put("pay_type", "wx");
                                        if (select_vipPrices != null && !TextUtils.isEmpty(select_vipPrices.getGoodsName())) {
                                            eventParams.put("vip_plan", select_vipPrices.getGoodsName());
                                        }
                                        Track.event(MemberVipActivity.this, "vip_pay_click", eventParams);
                                        Intent intent = new Intent(MemberVipActivity.this, WebViewActivity.class);
                                        intent.putExtra("payUri", mweb_url);
                                        intent.putExtra("payType", "wx");
                                        intent.putExtra("orderId", wechatPayResponse.getTradeNo());
                                        intent.putExtra("type", "memberVip");
                                        startActivityForResult(intent, 888);
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            hidePayLoading();
            ToastUtils.showShort("当前网络不佳,请重新支付");
            e.printStackTrace();
        }
    }

    /**
     * Checks the stored trade number with the server. On code 200 it refreshes the user profile,
     * and when the paid plan is exactly "终身VIP会员" it stores the lifetime flag and switches to the
     * lifetime layout. Errors are ignored.
     */
    public void getQueryTran() {
        HashMap<String, String> params = new HashMap<>();
        params.put("transno", tranNumber);
        OkHttpUtils
                .get()
                .url("http://cs.vipcenter.example/pay/QueryTran")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            HttpResoneBean httpResoneBean = GsonUtils.fromJson(response, HttpResoneBean.class);
                            if (httpResoneBean != null) {
                                if (httpResoneBean.getCode() == 200) {
                                    getUserinfo(userToken);
                                    if ("终身VIP会员".equals(selectGoodsName)) {
                                        SharedPUtils.setIsVipLife(MemberVipActivity.this, true);
                                        // Lifetime layout after a purchase: privileges get a 220
                                        // dp bottom margin, the plan list and pay bar are hidden,
                                        // and the lifetime title and bottom bar are shown.
                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                                        layoutParams.setMargins(0, 0, 0, DisplayUtil.dip2px(MemberVipActivity.this, 220.0F));
                                        recycler_prerogativeview_menu.setLayoutParams(layoutParams);
                                        user_name.setText("您已经是终身会员");
                                        vipdate_list_menu.setVisibility(View.GONE);
                                        zsvip_title_menu.setVisibility(View.VISIBLE);
                                        bottom_pay_menu.setVisibility(View.GONE);
                                        zsvip_bottom_menu.setVisibility(View.VISIBLE);
                                        view_isvgone.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Refreshes the profile for the given token and writes the results into SharedPUtils. The
     * token expiry is checked first, then the VIP expiry, and user coupons are reloaded whenever a
     * detail was parsed. Parsing exceptions are logged and swallowed.
     */
    public void getUserinfo(String userToken) {
        Logger.d("MemberVipActivity", "GetUserInfo接口请求开始");
        OkHttpUtils
                .get()
                .url("http://cs.vipcenter.example/user/GetUserInfo")
                .addParams("token", userToken)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.e("MemberVipActivity", "GetUserInfo接口请求失败: " + (e != null ? e.getMessage() : "未知错误"));
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.d("MemberVipActivity", "GetUserInfo接口响应数据: " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                UserInfoBean userInfoBean = GsonUtils.fromJson(response, UserInfoBean.class);

                                if (userInfoBean != null && userInfoBean.getDetail() != null) {
                                    Logger.d("MemberVipActivity", "GetUserInfo解析成功 - TokenExpired: " + userInfoBean.getDetail().getTokenExpired()
                                            + ", VIPExpired: " + userInfoBean.getDetail().getVIPExpired()
                                            + ", VIPLevelName: " + userInfoBean.getDetail().getVIPLevelName());

                                    if (!TextUtils.isEmpty(userInfoBean.getDetail().getTokenExpired())) {
                                        // A true result from AppUtilsDevices.DateTimeSP is treated
                                        // as "already past"; for the token that marks the login as
                                        // no longer successful and skips the VIP checks.
                                        boolean isExpired = AppUtilsDevices.DateTimeSP(userInfoBean.getDetail().getTokenExpired());
                                        if (isExpired) {
                                            SharedPUtils.setUserSuccess(MemberVipActivity.this, false);
                                            Logger.d("MemberVipActivity", "token已过期: " + userInfoBean.getDetail().getTokenExpired());
                                        } else {
                                            if (!TextUtils.isEmpty(userInfoBean.getDetail().getVIPExpired())) {
                                                boolean check = AppUtilsDevices.DateTimeSP(userInfoBean.getDetail().getVIPExpired());
                                                // An expired VIP clears both the VIP and lifetime
                                                // flags and shows the expiry date. A current VIP
                                                // stores the expiry date, the VIP flag and a level
                                                // label, and tells the user a purchase extends the
                                                // date.
                                                if (check) {
                                                    SharedPUtils.setIsVip(MemberVipActivity.this, false);
                                                    SharedPUtils.setIsVipLife(MemberVipActivity.this, false);
                                                    vip_time.setText("您的会员已在" + AppUtilsDevices.Date2ms(userInfoBean.getDetail().getVIPExpired()) + "过期");
                                                    Logger.d("MemberVipActivity", "VIP已过期: " + userInfoBean.getDetail().getVIPExpired());
                                                } else {
                                                    SharedPUtils.setVipExpire(MemberVipActivity.this, userInfoBean.getDetail().getVIPExpired());
                                                    SharedPUtils.setIsVip(MemberVipActivity.this, true);
                                                    String vipName = "您已经是" + userInfoBean.getDetail().getVIPLevelName();
                                                    SharedPUtils.setVipName(MemberVipActivity.this, vipName);
                                                    vip_time.setText(AppUtilsDevices.Date2ms(userInfoBean.getDetail().getVIPExpired()) + "到期,购买后有效期将顺延");
                                                    Logger.d("MemberVipActivity", "VIP有效 - 过期时间: " + userInfoBean.getDetail().getVIPExpired() + ", 等级: " + userInfoBean.getDetail().getVIPLevelName());

                                                    // When DateTimeSPYear returns true for the expiry
                                                    // date, the membership is stored as lifetime as
                                                    // well.
                                                    boolean expire = AppUtilsDevices.DateTimeSPYear(userInfoBean.getDetail().getVIPExpired());
                                                    if (expire){
                                                        SharedPUtils.setIsVipLife(MemberVipActivity.this,true);
                                                        user_name.setText("您已经是终身会员");
                                                        vip_time.setText("");
                                                        userIsVip = true;
                                                        Logger.d("MemberVipActivity", "终身VIP");
                                                    }
                                                    user_name.setText("您已经是会员");
                                                }
                                                // The page is relaid from the new flags for every
                                                // package except one hard-coded package name.
                                                if (!AppUtils.getAppPackageName().equals("com.example.a14409.countdownday")) {
                                                    initUserDate();
                                                }
                                            } else {
                                                Logger.d("MemberVipActivity", "VIPExpired为空，用户非VIP");
                                            }
                                        }
                                    } else {
                                        Logger.d("MemberVipActivity", "TokenExpired为空");
                                    }
                                    // User coupons are reloaded after each parsed profile, so a
                                    // coupon used in the purchase drops out of the list.
                                    GetTicketListByUserId();
                                } else {
                                    Logger.w("MemberVipActivity", "GetUserInfo解析失败，userInfoBean或detail为null");
                                }
                            } catch (Exception e) {
                                Logger.e("MemberVipActivity", "GetUserInfo解析异常", e);
                                e.printStackTrace();
                            }
                        } else {
                            Logger.w("MemberVipActivity", "GetUserInfo响应数据为空");
                        }
                    }
                });
    }

    /**
     * Creates an Alipay H5 order and opens the returned page in WebViewActivity under request code
     * 888. Unlike Wx_Pay it does no empty-field check, it stores the trade number for
     * getQueryTran, and it shows the server message on a non-200 code.
     */
    public void alpay() {
        try {
            if (vipPrices_list != null && !isOnItem) {
                select_vipPrices = vipPrices_list.get(0);
            }

            if (select_vipPrices == null) {
                return;
            }

            // The selected plan is fixed and the amount set the same way as in Wx_Pay: first plan
            // unless one was chosen, and actualMoney only when a coupon value is set.
            selectGoodsName = select_vipPrices.getGoodsName();
            selectMoney = select_vipPrices.getPriceNow() + "";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("goodsId", select_vipPrices.getGoodsId());
            params.put("pkgname", AppUtils.getAppPackageName());
            params.put("goodsName", select_vipPrices.getGoodsName());
            params.put("token", userToken);
            params.put("tradetype", "H5");

            if (!TextUtils.isEmpty(selectTicktId)) {
                params.put("remark", selectTicktId);
            }else {
                params.put("remark", "");
            }

            if (trigervalue > 0) {
                selectMoney = actualMoney;
                ApiReportedUtils.SuccessDtcopuonUrl(String.valueOf(selectMoney), String.valueOf(trigervalue), "", "支付宝选择优惠券支付", "支付宝使用");
            }

            params.put("money", selectMoney);
            showPayLoading("加载中...");
            OkHttpUtils
                    .post()
                    .url("http://cs.vipcenter.example/pay/AliWapVIPPay")
                    .params(params)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            hidePayLoading();
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            hidePayLoading();
                            if (!TextUtils.isEmpty(response)) {
                                AilPayResultBean ailPayResultBean = GsonUtils.fromJson(response, AilPayResultBean.class);
                                if (ailPayResultBean != null && ailPayResultBean.getCode() == 200) {
                                    HashMap<String, String> eventParams = new HashMap<>();
                                    eventParams.put("from_page", "MemberVipActivity");
                                    eventParams.put("from_action", "ali_pay_click");
                                    eventParams.put("biz_scene", "vip");
                                    eventParams.put("pay_type", "ali");
                                    if (select_vipPrices != null && !TextUtils.isEmpty(select_vipPrices.getGoodsName())) {
                                        eventParams.put("vip_plan", select_vipPrices.getGoodsName());
                                    }
                                    Track.event(MemberVipActivity.this, "vip_pay_click", eventParams);
                                    tranNumber = ailPayResultBean.getTradeNo();

                                    SPUtils.getInstance().put("payment_pending", true);
                                    Intent intent = new Intent(MemberVipActivity.this, WebViewActivity.class);
                                    // The response detail is passed on unchanged as the page
                                    // address for the payment WebView.
                                    intent.putExtra("payUri", ailPayResultBean.getDetail());
                                    intent.putExtra("payType", "alih5");
                                    intent.putExtra("orderId", ailPayResultBean.getTradeNo());
                                    intent.putExtra("type", "memberVip");
                                    startActivityForResult(intent, 888);
                                } else if (ailPayResultBean != null) {
                                    ToastUtils.showShort(ailPayResultBean.getMsg());
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            hidePayLoading();
            e.printStackTrace();
        }
    }

    protected void payTheOrder(String orderInfo) {
    }

    /**
     * Dispatches on request code. 10010 and 10088 reload user data and coupons. 888 is the return
     * from either payment page. 10099 is the coupon picker started from the coupon row. 10100
     * carries the same kind of coupon result with a slightly different flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A "back" extra set to true means the user left without changing anything, so nothing is
        // reloaded.
        if (requestCode == 10010) {
            if (data != null) {
                if (data.getBooleanExtra("back", false) == true) {
                    return;
                }
            }

            initUserDate();

            getTicketListByPkgName();
        }else if (requestCode==10088){
            initUserDate();
            getTicketListByPkgName();
        } else if (requestCode == 888) {
            // The "isSuccess" extra from the payment page decides whether the profile is refreshed
            // and, for the lifetime plan, whether the lifetime layout is applied. The pending flag
            // is set again either way.
            boolean loginSuccess = data != null && data.getBooleanExtra("isSuccess", false);
            SPUtils.getInstance().put("payment_pending", true);
            // After paying for any plan whose name contains "月" the annual upgrade dialog is
            // offered, whether or not the payment succeeded.
            if (!TextUtils.isEmpty(selectGoodsName) && selectGoodsName.contains("月")) {
                showAnnualMemberRecommendDialog();
            }
            if (loginSuccess) {
                getUserinfo(userToken);
                if ("终身VIP会员".equals(selectGoodsName)) {
                    SharedPUtils.setIsVipLife(MemberVipActivity.this, true);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, DisplayUtil.dip2px(MemberVipActivity.this, 220.0F));
                    recycler_prerogativeview_menu.setLayoutParams(layoutParams);
                    user_name.setText("您已经是终身会员");
                    vipdate_list_menu.setVisibility(View.GONE);
                    zsvip_title_menu.setVisibility(View.VISIBLE);
                    bottom_pay_menu.setVisibility(View.GONE);
                    zsvip_bottom_menu.setVisibility(View.VISIBLE);
                    view_isvgone.setVisibility(View.GONE);
                }
            }
        } else if (requestCode == 10099) {
            // Coupon picker result. "back" means no coupon: the discount and id are cleared and
            // the list price is shown, with "resultStr" choosing between the "none available" and
            // "not using" labels.
            if (data != null) {
                if (data.getBooleanExtra("back", false) == true) {
                    if (data.getBooleanExtra("resultStr", false) == true) {
                        meber_number_text.setText("当前暂无可用优惠劵");
                    } else {
                        meber_number_text.setText("不使用优惠券");
                    }

                    trigervalue = 0;
                    selectTicktId = null;

                    isUseMember = true;
                    buy_vip_btn.setText("立即支付" + select_vipPrices.getPriceNow() + "元");
                } else {
                    boolean isBackForExChange = data.getBooleanExtra("isBackForExChange", false);
                    trigerMoneyt = data.getDoubleExtra("TrigerMoney", 0);
                    // A coupon obtained by exchange picks its own plan: the cheapest-sorting plan
                    // that meets the threshold is selected and highlighted, and the coupon from
                    // the extras is applied. The package coupons are then reloaded with
                    // isComparisonMeber set, so the follow-up user coupon response keeps this
                    // choice.
                    if (isBackForExChange) {
                        if (sub_vipPrices_list != null) {
                            sub_vipPrices_list.clear();
                        }
                        if (vipPrices_list != null && vipPrices_list.size() > 0) {
                            for (int i = 0; i < vipPrices_list.size(); i++) {
                                if (vipPrices_list.get(i).getPriceNow() >= trigerMoneyt) {
                                    sub_vipPrices_list.add(vipPrices_list.get(i));
                                }
                            }

                            if (sub_vipPrices_list != null && sub_vipPrices_list.size() > 0) {
                                Collections.sort(sub_vipPrices_list, new OrderSortUtil());

                                getPrivileges(sub_vipPrices_list.get(0).getGoodsId());

                                for (int i = 0; i < vipPrices_list.size(); i++) {
                                    if (vipPrices_list.get(i).getGoodsId().equals(sub_vipPrices_list.get(0).getGoodsId())) {
                                        if (byVipAdapter != null) {
                                            byVipAdapter.setisClicks(true, i);
                                        }
                                        break;
                                    }
                                }

                                select_vipPrices = sub_vipPrices_list.get(0);
                                isOnItem = true;
                                trigervalue = data.getDoubleExtra("TicketValue", 0);
                                selectTicktId = data.getStringExtra("TicketId");

                                if (trigervalue >= sub_vipPrices_list.get(0).getPriceNow()) {
                                    actualMoney = "0.01";
                                } else {
                                    actualMoney = (sub_vipPrices_list.get(0).getPriceNow() - trigervalue) + "";
                                }

                                buy_vip_btn.setText("立即支付" + actualMoney + "元");
                                meber_number_text.setText("满" + trigerMoneyt + "元减" + trigervalue + "元");

                                isComparisonMeber = true;

                                getTicketListByPkgName();
                            }
                        }
                    } else {
                        // A coupon picked from the user's list applies to the plan already
                        // selected if its price meets the threshold. Example: plan 30, TrigerMoney
                        // 20, TicketValue 5 gives "立即支付25.0元" and "满20.0减5.0元". Otherwise the
                        // label says the coupon cannot be used.
                        isComparisonMeber = false;
                        isUseMember = false;

                        if (select_vipPrices.getPriceNow() >= trigerMoneyt) {

                            selectTicktId = data.getStringExtra("TicketId");
                            trigervalue = data.getDoubleExtra("TicketValue", 0);

                            meber_number_text.setText("满" + trigerMoneyt + "减" + trigervalue + "元");

                            if (trigervalue >= select_vipPrices.getPriceNow()) {
                                actualMoney = "0.01";
                            } else {
                                actualMoney = (select_vipPrices.getPriceNow() - trigervalue) + "";
                            }

                            buy_vip_btn.setText("立即支付" + actualMoney + "元");
                        } else {
                            meber_number_text.setText("当前优惠券不可用");
                        }
                    }
                }
            }
        } else if (requestCode == 10100) {
            if (sub_vipPrices_list != null) {
                sub_vipPrices_list.clear();
            }
            if (data != null) {
                if (data.getBooleanExtra("back", false) == true) {
                    // Opting out here zeroes the discount and marks isUseMember; selectTicktId is
                    // left as it was.
                    meber_number_text.setText("不使用优惠券");

                    trigervalue = 0;

                    isUseMember = true;
                    buy_vip_btn.setText("立即支付" + select_vipPrices.getPriceNow() + "元");
                } else {
                    boolean isBackForExChange = data.getBooleanExtra("isBackForExChange", false);
                    trigerMoneyt = data.getDoubleExtra("TrigerMoney", 0);
                    if (isBackForExChange) {
                        if (sub_vipPrices_list != null) {
                            sub_vipPrices_list.clear();
                        }
                        if (vipPrices_list != null && vipPrices_list.size() > 0) {
                            for (int i = 0; i < vipPrices_list.size(); i++) {
                                if (vipPrices_list.get(i).getPriceNow() >= trigerMoneyt) {
                                    sub_vipPrices_list.add(vipPrices_list.get(i));
                                }
                            }

                            if (sub_vipPrices_list != null && sub_vipPrices_list.size() > 0) {
                                Collections.sort(sub_vipPrices_list, new OrderSortUtil());

                                getPrivileges(sub_vipPrices_list.get(0).getGoodsId());

                                for (int i = 0; i < vipPrices_list.size(); i++) {
                                    if (vipPrices_list.get(i).getGoodsId().equals(sub_vipPrices_list.get(0).getGoodsId())) {
                                        if (byVipAdapter != null) {
                                            byVipAdapter.setisClicks(true, i);
                                        }
                                        break;
                                    }
                                }

                                select_vipPrices = sub_vipPrices_list.get(0);
                                isOnItem = true;
                                trigervalue = data.getDoubleExtra("TicketValue", 0);
                                selectTicktId = data.getStringExtra("TicketId");

                                if (trigervalue >= sub_vipPrices_list.get(0).getPriceNow()) {
                                    actualMoney = "0.01";
                                } else {
                                    actualMoney = (sub_vipPrices_list.get(0).getPriceNow() - trigervalue) + "";
                                }

                                buy_vip_btn.setText("立即支付" + actualMoney + "元");
                                meber_number_text.setText("满" + trigerMoneyt + "元减" + trigervalue + "元");

                                isComparisonMeber = true;

                                getTicketListByPkgName();
                            }
                        }
                    } else {
                        isComparisonMeber = false;
                        isUseMember = false;

                        trigerMoneyt = data.getDoubleExtra("TrigerMoney", 0);
                        if (vipPrices_list != null && vipPrices_list.size() > 0) {
                            for (int i = 0; i < vipPrices_list.size(); i++) {
                                if (vipPrices_list.get(i).getPriceNow() >= trigerMoneyt) {
                                    sub_vipPrices_list.add(vipPrices_list.get(i));
                                }
                            }

                            if (sub_vipPrices_list != null && sub_vipPrices_list.size() > 0) {
                                Collections.sort(sub_vipPrices_list, new OrderSortUtil());

                                getPrivileges(sub_vipPrices_list.get(0).getGoodsId());

                                for (int i = 0; i < vipPrices_list.size(); i++) {
                                    if (vipPrices_list.get(i).getGoodsId().equals(sub_vipPrices_list.get(0).getGoodsId())) {
                                        if (byVipAdapter != null) {
                                            byVipAdapter.setisClicks(true, i);
                                        }
                                        break;
                                    }
                                }

                                select_vipPrices = sub_vipPrices_list.get(0);
                                isOnItem = true;
                                trigervalue = data.getDoubleExtra("TicketValue", 0);
                                Logger.d("aa", "========trigervalue======" + trigervalue);
                                selectTicktId = data.getStringExtra("TicketId");
                                if (trigervalue >= sub_vipPrices_list.get(0).getPriceNow()) {
                                    actualMoney = "0.01";
                                } else {
                                    actualMoney = (sub_vipPrices_list.get(0).getPriceNow() - trigervalue) + "";
                                }

                                buy_vip_btn.setText("立即支付" + actualMoney + "元");
                                meber_number_text.setText("满" + trigerMoneyt + "元减" + trigervalue + "元");

                            } else {
                                getPrivileges(vipPrices_list.get(0).getGoodsId());

                                if (byVipAdapter != null) {
                                    byVipAdapter.setisClicks(true, 0);
                                }
                                meber_number_text.setText("不使用优惠券");

                                trigervalue = 0;

                                isUseMember = true;
                                buy_vip_btn.setText("立即支付" + select_vipPrices.getPriceNow() + "元");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays the page out from stored state. Anonymous users get a persistent generated name and
     * their stored token; logged-in users get their avatar, token and id. In both cases the VIP
     * and lifetime flags then decide between the lifetime layout and the plan-and-pay layout, and
     * prices are requested.
     */
    public void initUserDate() {
        if (!SharedPUtils.getUserSuccess(this)) {
            // The generated "用户"+random name is saved on first use, so the same anonymous name
            // returns on later visits.
            if (!TextUtils.isEmpty(SharedPUtils.getAppsetAnonyMityName(this))) {
                user_name.setText(SharedPUtils.getAppsetAnonyMityName(this));
            } else {
                String AppsetAnonyMityName = "用户" + AppUtilsDevices.getRandom();
                SharedPUtils.setAppsetAnonyMityName(this, AppsetAnonyMityName);
                user_name.setText(AppsetAnonyMityName);
            }
            getSelectVip();
            if (SharedPUtils.getIsVip(this)) {
                userIsVip = true;
                if (SharedPUtils.getIsVipLife(this)) {
                    // Lifetime members see the permanent privilege list with no bottom margin, and
                    // both the plan list and the pay bar are hidden.
                    getVipPermendeatil();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    recycler_prerogativeview_menu.setLayoutParams(layoutParams);
                    user_name.setText("您已经是终身会员");
                    vip_time.setText("");
                    userIsVip = true;
                    vipdate_list_menu.setVisibility(View.GONE);
                    zsvip_title_menu.setVisibility(View.VISIBLE);
                    bottom_pay_menu.setVisibility(View.GONE);
                    view_isvgone.setVisibility(View.GONE);
                    zsvip_bottom_menu.setVisibility(View.VISIBLE);
                } else {
                    getSelectVip();
                    zsvip_bottom_menu.setVisibility(View.GONE);
                    bottom_pay_menu.setVisibility(View.VISIBLE);
                    vipdate_list_menu.setVisibility(View.VISIBLE);
                    zsvip_title_menu.setVisibility(View.GONE);
                    view_isvgone.setVisibility(View.VISIBLE);
                    // The stored expiry is checked locally. A past date clears the stored VIP flag
                    // and shows when it ended; otherwise the expiry date is shown.
                    String VIPExpired = SharedPUtils.getVipExpire(this);
                    if (!TextUtils.isEmpty(VIPExpired)) {
                        if (AppUtilsDevices.DateTimeSP(VIPExpired)) {
                            userIsVip = false;
                            SharedPUtils.setIsVip(this, false);
                            vip_time.setText("您的会员已在" + AppUtilsDevices.Date2ms(VIPExpired) + "过期");
                        } else {
                            userIsVip = true;
                            vip_time.setText("到期时间: " + AppUtilsDevices.Date2ms(VIPExpired));
                        }
                    }
                    // Non-lifetime layouts keep a 220 dp bottom margin under the privileges list,
                    // clear of the visible pay bar.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, DisplayUtil.dip2px(this, 220.0F));
                    recycler_prerogativeview_menu.setLayoutParams(layoutParams);
                    if (!TextUtils.isEmpty(SharedPUtils.getVipName(this))) {
                        user_name.setText(SharedPUtils.getVipName(this));
                    }
                }
            } else {
                vip_time.setText("查看会员特权");
                RequestOptions transform = new RequestOptions().circleCrop();
                Glide.with(this).load(R.mipmap.user_nologin_icon).apply(transform).into(user_img);
                user_img.setVisibility(View.VISIBLE);
                zsvip_bottom_menu.setVisibility(View.GONE);
                bottom_pay_menu.setVisibility(View.VISIBLE);
                vipdate_list_menu.setVisibility(View.VISIBLE);
                zsvip_title_menu.setVisibility(View.GONE);
                view_isvgone.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, DisplayUtil.dip2px(this, 220.0F));
                recycler_prerogativeview_menu.setLayoutParams(layoutParams);
            }
            // Anonymous credentials are reloaded from storage so payment uses whatever token
            // registration saved most recently.
            if (!TextUtils.isEmpty(SharedPUtils.getString(this, "userOfflinetoken"))){
                userToken = SharedPUtils.getString(this, "userOfflinetoken");
            }
            if (!TextUtils.isEmpty(SharedPUtils.getString(this, "userMemberId"))){
                userId = SharedPUtils.getString(this, "userMemberId");
            }
        } else {
            mUser = SharedPUtils.getUserLogin(this);
            toolbar_title.setText("会员中心");
            if (mUser != null) {
                RequestOptions transform = new RequestOptions().circleCrop();
                Glide.with(this).load(mUser.getHeadimgurl()).apply(transform).into(user_img);
                user_img.setVisibility(View.VISIBLE);
                userToken = mUser.getToken();
                userId = mUser.getUserid();
            }

            if (SharedPUtils.getIsVip(this)) {
                userIsVip = true;
                if (SharedPUtils.getIsVipLife(this)) {
                    getVipPermendeatil();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    recycler_prerogativeview_menu.setLayoutParams(layoutParams);
                    user_name.setText("您已经是终身会员");
                    vip_time.setText("");
                    userIsVip = true;
                    vipdate_list_menu.setVisibility(View.GONE);
                    zsvip_title_menu.setVisibility(View.VISIBLE);
                    bottom_pay_menu.setVisibility(View.GONE);
                    view_isvgone.setVisibility(View.GONE);
                    zsvip_bottom_menu.setVisibility(View.VISIBLE);
                } else {
                    getSelectVip();
                    zsvip_bottom_menu.setVisibility(View.GONE);
                    bottom_pay_menu.setVisibility(View.VISIBLE);
                    vipdate_list_menu.setVisibility(View.VISIBLE);
                    zsvip_title_menu.setVisibility(View.GONE);
                    view_isvgone.setVisibility(View.VISIBLE);
                    String VIPExpired = SharedPUtils.getVipExpire(this);
                    if (!TextUtils.isEmpty(VIPExpired)) {
                        if (AppUtilsDevices.DateTimeSP(VIPExpired)) {
                            userIsVip = false;
                            SharedPUtils.setIsVip(this, false);
                            vip_time.setText("您的会员已在" + AppUtilsDevices.Date2ms(VIPExpired) + "过期");
                        } else {
                            userIsVip = true;
                            vip_time.setText("到期时间: " + AppUtilsDevices.Date2ms(VIPExpired));
                        }
                    }
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, DisplayUtil.dip2px(this, 220.0F));
                    recycler_prerogativeview_menu.setLayoutParams(layoutParams);
                }
                // For logged-in VIPs the generic member label appears only when a level name has
                // been stored by getUserinfo.
                if (!TextUtils.isEmpty(SharedPUtils.getVipName(this))) {
                    user_name.setText("您已经是会员");
                }
            } else {
                // Non-VIP logged-in users see the date an earlier membership ended, or the
                // basic-version text when no expiry was ever stored.
                userIsVip = false;
                getSelectVip();
                zsvip_bottom_menu.setVisibility(View.GONE);
                bottom_pay_menu.setVisibility(View.VISIBLE);
                vipdate_list_menu.setVisibility(View.VISIBLE);
                zsvip_title_menu.setVisibility(View.GONE);
                view_isvgone.setVisibility(View.VISIBLE);
                String VIPExpired = SharedPUtils.getVipExpire(this);
                if (!TextUtils.isEmpty(VIPExpired)) {
                    vip_time.setText("您的会员已在" + AppUtilsDevices.Date2ms(VIPExpired) + "过期");
                } else {
                    vip_time.setText("基础版本");
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recycler_prerogativeview_menu.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, DisplayUtil.dip2px(this, 220.0F));
                recycler_prerogativeview_menu.setLayoutParams(layoutParams);
                bottom_pay_menu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the privilege rows for lifetime members of this package and measures the list once
     * after layout, the same as getPrivileges; the listener is removed only on API 16 and later,
     * where removeOnGlobalLayoutListener exists.
     */
    public void getVipPermendeatil() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pkgName", AppUtils.getAppPackageName());
        OkHttpUtils
                .post()
                .url("http://cs.vipcenter.example/vip/GetVIP_PermanentDetailByPkgName")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            PrerogativeBean prerogativeBean = GsonUtils.fromJson(response, PrerogativeBean.class);
                            if (prerogativeBean != null) {
                                if (prerogativeBean.getDetail() != null) {
                                    prerogativeList = prerogativeBean.getDetail();
                                    PrerogativeVipAdapter prerogativeVipAdapter = new PrerogativeVipAdapter(MemberVipActivity.this, prerogativeList);
                                    recycler_prerogativeview.setAdapter(prerogativeVipAdapter);
                                    viewTreeObserver = recycler_prerogativeview.getViewTreeObserver();
                                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                recycler_prerogativeview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            }
                                            RecHeight = recycler_prerogativeview.getHeight();
                                            Logger.d("zz", "=============获取到的高度是===========" + RecHeight);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Loads the named class by reflection, creates it with its no-argument constructor and calls
     * openSlVideo when it implements SlVideoSDKInterface. Any failure, such as a missing class, is
     * printed and ignored.
     */
    public void openSLVideo(String clsName) {
        try {
            Class<?> aClass = Class.forName(clsName);
            Object newInstance = aClass.newInstance();
            if (newInstance instanceof SlVideoSDKInterface) {
                SlVideoSDKInterface slVideoSDKInterface = (SlVideoSDKInterface) newInstance;
                slVideoSDKInterface.openSlVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * VIP users leave at once. Otherwise the page stays until the coupon-granting requests below
     * call finish, so the back press waits on the network.
     */
    @Override
    public void onBackPressed() {
        if (!SharedPUtils.getIsVip(Utils.getApp())) {
            initTicketUser(userId);
        } else {
            finish();
        }
    }

    /**
     * Reloads the page when the stored VIP flag turns true while the page still believes the user
     * is not a VIP, for example after a purchase completed on the payment page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!userIsVip) {
                if (SharedPUtils.getIsVip(this)) {
                    initUserDate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for a coupon to grant this user on leaving. Each error, empty body, unparsed
     * body or non-200 code finishes the activity. A granted coupon is kept in showDtCoupon and
     * recorded for the user through insertTicketUser.
     */
    public void initTicketUser(String userid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkgName", AppUtils.getAppPackageName());
        params.put("userid", userid);
        OkHttpUtils
                .get()
                .url("http://cs.vipcenter.example/ticket/InitUserTicket")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.d("mrs", "===========InitUserTicket=========" + e.getMessage());
                        finish();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.d("mrs", "===========InitUserTicket=========" + response);
                        if (!TextUtils.isEmpty(response)) {
                            DtInitCouponBean dtInitCouponBean = GsonUtils.fromJson(response, DtInitCouponBean.class);
                            if (dtInitCouponBean != null) {
                                if (dtInitCouponBean.getCode() == 200 && dtInitCouponBean.getDetail() != null) {
                                    showDtCoupon = dtInitCouponBean.getDetail();

                                    if (showDtCoupon == null) {
                                        finish();
                                        return;
                                    }

                                    insertTicketUser(userid, showDtCoupon.getTicketId(), showDtCoupon.getTicketValue());
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    }
                });
    }

    /**
     * Records the granted coupon for the user as unused; the value is sent as double text, for
     * example 5 becomes "5.0". The activity finishes on a request error or an empty response only;
     * any other response leaves the page open.
     */
    public void insertTicketUser(String userid, String ticketId, double ticketValue) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userid);
        params.put("ticketId", ticketId);
        params.put("isused", "0");
        params.put("money", ticketValue + "");
        OkHttpUtils
                .get()
                .url("http://cs.vipcenter.example/ticket/InsertUserTicket")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        finish();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            if (TextUtils.isEmpty(response)) {
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    }
                });
    }

    /**
     * Offers the annual plan from the current plan list; only the upgrade button acts, by
     * selecting the annual plan, and cancelling keeps the current choice.
     */
    private void showAnnualMemberRecommendDialog() {
        new AnnualMemberRecommendDialog(this, vipPrices_list, new AnnualMemberRecommendDialog.OnDialogClickListener() {
            @Override
            public void onUpgradeClick(VipPrices.Prices annualPriceItem) {
                selectAnnualMember();
            }

            @Override
            public void onCancelClick() {
            }
        }).show();
    }

    /**
     * Selects the first plan whose name contains "年", re-applying coupons and privileges as a plan
     * click would, and highlights it. Because getSelectVip sorts year plans first, this is index 0
     * whenever such a plan exists; with none, nothing changes.
     */
    private void selectAnnualMember() {
        if (vipPrices_list == null || vipPrices_list.size() <= 0) {
            return;
        }
        for (int i = 0; i < vipPrices_list.size(); i++) {
            VipPrices.Prices prices = vipPrices_list.get(i);
            if (prices != null && prices.getGoodsName() != null && prices.getGoodsName().contains("年")) {
                select_vipPrices = prices;
                isOnItem = true;
                isUseMember = false;
                buy_vip_btn.setText("立即支付" + prices.getPriceNow() + "元");
                getPrivileges(prices.getGoodsId());
                comparisonMeber(true);
                if (byVipAdapter != null) {
                    byVipAdapter.setisClicks(true, i);
                }
                break;
            }
        }
    }

    /**
     * 显示支付加载中动画
     */
    private void showPayLoading(String message) {
        // Does nothing once the activity is finishing. The dialog is built once and cannot be
        // cancelled by the user. The message is updated on every call, but show runs only when the
        // dialog is not already on screen, so repeated calls do not stack dialogs.
        if (isFinishing()) {
            return;
        }
        if (payLoadingDialog == null) {
            payLoadingDialog = new LoadingDialog(this);
            payLoadingDialog.setCancelable(false);
        }
        payLoadingDialog.setMessage(message);
        if (!payLoadingDialog.isShowing()) {
            payLoadingDialog.show();
        }
    }

    /**
     * 隐藏支付加载中动画
     */
    private void hidePayLoading() {
        // Does nothing when the dialog was never created or is already hidden, so every payment
        // callback path can call it.
        if (payLoadingDialog != null && payLoadingDialog.isShowing()) {
            payLoadingDialog.dismiss();
        }
    }
}
