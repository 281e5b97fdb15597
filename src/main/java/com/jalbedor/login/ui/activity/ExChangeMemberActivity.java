/*
 * Redeems a membership exchange code. The trimmed input is checked for emptiness, then posted with
 * the user id, token and type taken from the launching intent. A response code of 200 sets
 * RESULT_OK and closes the page. Any other result shows the server message or a default notice and
 * keeps the page open so the user can try again.
 */
package com.jalbedor.login.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.jalbedor.R;
import com.jalbedor.login.ui.base.BaseActivity;
import com.jalbedor.login.ui.bean.HttpResoneBean;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * 兑换码兑换会员。兑换成功后结束页面，会员页在返回时刷新。
 */
public class ExChangeMemberActivity extends BaseActivity {
    private EditText et_code;

    @Override
    public int getLayoutId() {
        return R.layout.activity_exchange_member;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        et_code = findViewById(R.id.et_code);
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
        findViewById(R.id.btn_exchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input made only of spaces is treated as empty and never sent.
                exchange(et_code.getText().toString().trim());
            }
        });
    }

    private void exchange(String code) {
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showShort("请输入兑换码");
            return;
        }
        // A missing id or token extra is sent as an empty string.
        String userId = getIntent().getStringExtra("userId");
        String userToken = getIntent().getStringExtra("userToken");
        OkHttpUtils.post()
                .url("http://cs.vipcenter.example/ticket/ExchangeCode")
                .addParams("userId", userId == null ? "" : userId)
                .addParams("token", userToken == null ? "" : userToken)
                .addParams("code", code)
                .addParams("type", String.valueOf(getIntent().getStringExtra("type")))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.showShort("兑换失败，请稍后再试");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        HttpResoneBean bean = GsonUtils.fromJson(response, HttpResoneBean.class);
                        // Only code 200 counts as success; a result that fails to parse into a
                        // bean falls to the failure branch.
                        if (bean != null && bean.getCode() == 200) {
                            ToastUtils.showShort("兑换成功");
                            // RESULT_OK carries no data; it only tells the caller the exchange
                            // went through.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Shows the server's msg when present and non-empty, otherwise a fixed
                            // invalid-code notice.
                            ToastUtils.showShort(bean != null && !TextUtils.isEmpty(bean.getMsg()) ? bean.getMsg() : "兑换码无效");
                        }
                    }
                });
    }
}
