/*
 * Runs password login in two requests: the login call returns a token, and a user-info call with
 * that token returns the profile, which is then stored locally. After storing, it posts the
 * success event, opens the membership page when asked, and returns RESULT_OK with whether that
 * page was opened. Both static login methods build the same intent, so the launching activity or
 * fragment gets the result under its request code. A failure at either step shows a toast and
 * keeps the page open.
 */
package com.jalbedor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.jalbedor.R;
import com.jalbedor.login.ui.base.BaseActivity;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.bean.UserInfoBean;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 登录页：账号密码登录，成功后按 MainActivity 微信登录的方式保存用户与会员信息，
 * 发送 MessageEvent("登录成功")，返回 RESULT_OK（extra vipAlreadyOpened）。
 */
public class UserLoginActivity extends BaseActivity {
    private EditText et_phone;
    private EditText et_password;

    /**
     * @param openVip 登录成功后直接打开会员页（结果里 vipAlreadyOpened 为 true）
     */
    public static void login(Activity activity, String authSDKInfoStr, String wxAppid, boolean openVip, int requestCode) {
        activity.startActivityForResult(intent(activity, authSDKInfoStr, wxAppid, openVip), requestCode);
    }

    /** 从 Fragment 打开：结果回到这个 Fragment 的 onActivityResult */
    public static void login(Fragment fragment, String authSDKInfoStr, String wxAppid, boolean openVip, int requestCode) {
        // requireContext throws IllegalStateException when the fragment is not attached, so call
        // this only from an attached fragment.
        fragment.startActivityForResult(intent(fragment.requireContext(), authSDKInfoStr, wxAppid, openVip), requestCode);
    }

    /**
     * Both launch methods use this builder, so the extra keys are defined in one place.
     */
    private static Intent intent(Context context, String authSDKInfoStr, String wxAppid, boolean openVip) {
        Intent intent = new Intent(context, UserLoginActivity.class);
        intent.putExtra("AuthSDKInfoStr", authSDKInfoStr);
        intent.putExtra("user_WxAppid", wxAppid);
        intent.putExtra("openVip", openVip);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_login;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        et_phone = findViewById(R.id.et_phone);
        et_password = findViewById(R.id.et_password);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so surrounding spaces never reach the server.
                doLogin(et_phone.getText().toString().trim(), et_password.getText().toString().trim());
            }
        });
    }

    private void doLogin(String phone, String password) {
        // The check runs on trimmed values, so whitespace-only input shows the prompt and sends
        // nothing.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            ToastUtils.showShort("请输入手机号和密码");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("pkgname", AppUtils.getAppPackageName());
        OkHttpUtils.post().url("https://login-service.example/User/Login")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.showShort("登录失败,请重新登录");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // An empty body is not parsed and ends in the generic failure toast.
                        UserBean u = TextUtils.isEmpty(response) ? null : GsonUtils.fromJson(response, UserBean.class);
                        // Only code 200 with a detail goes on to the second request with the
                        // returned token; any other parsed reply shows the server's msg.
                        if (u != null && u.getCode() == 200 && u.getDetail() != null) {
                            fetchUserInfo(u.getDetail().getToken());
                        } else if (u != null) {
                            ToastUtils.showShort(u.getMsg());
                        } else {
                            ToastUtils.showShort("登录失败,请重新登录");
                        }
                    }
                });
    }

    private void fetchUserInfo(String token) {
        OkHttpUtils.get().url("https://login-service.example/user/GetUserInfo")
                .addParams("token", token)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.showShort("登录失败,请重新登录");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        UserInfoBean u = TextUtils.isEmpty(response) ? null : GsonUtils.fromJson(response, UserInfoBean.class);
                        // A missing body or detail stops here before anything is stored, so a
                        // failed second step leaves the earlier local state as it was.
                        if (u == null || u.getDetail() == null) {
                            ToastUtils.showShort("登录失败,请重新登录");
                            return;
                        }
                        UserInfoBean.Detail d = u.getDetail();
                        // Profile and the userSuccess flag are written before the VIP checks, so
                        // they are saved even when the reply has no VIP data.
                        SharedPUtils.setUserLogin(UserLoginActivity.this, d.getNickName(), d.getToken(), d.getIcon(), d.getSex(), d.getUserId());
                        SharedPUtils.setUserSuccess(UserLoginActivity.this, true);
                        String vipDate = d.getVIPExpired();
                        // When VIPExpired is empty or null, isVip, isVipLife and vipName keep
                        // whatever values they held before.
                        if (!TextUtils.isEmpty(vipDate)) {
                            // An expiry one year ahead gives isVip true and isVipLife false; one
                            // 60 years ahead gives both true; a past or unparsable date gives both
                            // false.
                            boolean expired = AppUtilsDevices.DateTimeSP(vipDate);
                            SharedPUtils.setIsVip(UserLoginActivity.this, !expired);
                            SharedPUtils.setIsVipLife(UserLoginActivity.this, !expired && AppUtilsDevices.DateTimeSPYear(vipDate));
                            SharedPUtils.setVipName(UserLoginActivity.this, d.getVIPLevelName());
                        }
                        // This runs for every reply that reaches here, so the stored expiry always
                        // matches the latest response, including an empty one.
                        SharedPUtils.setVipExpire(UserLoginActivity.this, vipDate);
                        // apply has already updated the in-memory values, so subscribers that read
                        // SharedPUtils when the event arrives see the new state.
                        EventBus.getDefault().post(new MessageEvent("登录成功"));
                        ToastUtils.showShort("登录成功");

                        // The member page is started before finish, so it opens on top, and
                        // vipAlreadyOpened tells the caller it has already been started.
                        boolean openVip = getIntent().getBooleanExtra("openVip", false);
                        if (openVip) {
                            Intent vip = new Intent(UserLoginActivity.this, MemberVipActivity.class);
                            vip.putExtra("kfNumber", "kefusj0");
                            startActivity(vip);
                        }
                        Intent data = new Intent();
                        data.putExtra("vipAlreadyOpened", openVip);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
    }
}
