/*
 * Lets the user pick a coupon for an order. The order amount and user id arrive as extras, and the
 * user's coupons are fetched by POST. Each unused, unexpired coupon becomes a row, clickable only
 * when the amount meets its threshold. Picking a row returns its ticket id, value and threshold.
 * The skip button, back icon and system back all return back=true, with resultStr telling whether
 * no coupon was usable.
 */
package com.jalbedor.login.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.jalbedor.R;
import com.jalbedor.login.ui.base.BaseActivity;
import com.jalbedor.login.ui.bean.UserDtCouponBean;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * 选择优惠券：列出用户未使用、未过期的优惠券，可用的（满足金额门槛）可点选。
 * 返回 back=true 表示不使用优惠券（resultStr=true 表示没有可用优惠券）。
 */
public class DtCouponActivity extends BaseActivity {
    private LinearLayout ll_coupons;
    private TextView tv_no_use;
    /**
     * Order amount from the caller, 0 if the extra is missing, in which case every coupon with a
     * positive threshold is disabled.
     */
    private double goodsMoney;
    private String userId;
    /**
     * Coupons that met the threshold; filled as rows are built, so it stays empty until the
     * response arrives.
     */
    private final List<UserDtCouponBean.DtCoupon> usable = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_dt_coupon;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ll_coupons = findViewById(R.id.ll_coupons);
        tv_no_use = findViewById(R.id.tv_no_use);
    }

    @Override
    protected void initData() {
        goodsMoney = getIntent().getDoubleExtra("goodsMoney", 0);
        userId = getIntent().getStringExtra("userId");
        // A missing user id is sent as an empty string rather than omitted.
        OkHttpUtils.post()
                .url("http://cs.vipcenter.example/ticket/GetTicketListByUser")
                .addParams("userId", userId == null ? "" : userId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // An empty body, or a result with no detail list, leaves the list empty
                        // with no message.
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        UserDtCouponBean bean = GsonUtils.fromJson(response, UserDtCouponBean.class);
                        if (bean != null && bean.getDetail() != null) {
                            showCoupons(bean.getDetail());
                        }
                    }
                });
    }

    private void showCoupons(List<UserDtCouponBean.DtCoupon> coupons) {
        // Now is formatted as text so it can be compared with validEnd as strings; this orders
        // correctly only if validEnd uses the same yyyyMMdd HH:mm:ss layout, where the most
        // significant field comes first.
        String now = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
        for (final UserDtCouponBean.DtCoupon coupon : coupons) {
            // Used coupons, and those whose end time is at or before now, are not shown at all.
            if (coupon.isUsed() || now.compareTo(coupon.getTicketInfos().getValidEnd()) >= 0) {
                continue;
            }
            View item = LayoutInflater.from(this).inflate(R.layout.item_dt_coupon, ll_coupons, false);
            ((TextView) item.findViewById(R.id.tv_coupon_value)).setText(coupon.getMoney() + "元");
            ((TextView) item.findViewById(R.id.tv_coupon_rule)).setText("满" + coupon.getTicketInfos().getTrigerMoney() + "元可用");
            // Example: an order of 30 against a threshold of 50 gives a greyed, unclickable row;
            // an order of exactly 50 meets the threshold and enables it.
            boolean enabled = goodsMoney >= coupon.getTicketInfos().getTrigerMoney();
            item.setEnabled(enabled);
            if (enabled) {
                usable.add(coupon);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        // back=false tells the caller a coupon was chosen; the three values that
                        // follow describe it.
                        data.putExtra("back", false);
                        data.putExtra("TrigerMoney", coupon.getTicketInfos().getTrigerMoney());
                        data.putExtra("TicketValue", coupon.getMoney());
                        data.putExtra("TicketId", coupon.getTicketInfos().getTicketId());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
            ll_coupons.addView(item);
        }
    }

    private void noCoupon() {
        Intent data = new Intent();
        data.putExtra("back", true);
        // True when no listed coupon met the threshold, including when the list has not loaded
        // yet.
        data.putExtra("resultStr", usable.isEmpty());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void initListener() {
        tv_no_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noCoupon();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noCoupon();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same result as the skip button instead of the default
        // finish, so the caller always gets RESULT_OK with back=true.
        noCoupon();
    }
}
