/*
 * Shows the support number from the launching intent and posts trimmed feedback text with the
 * package name and version name. It reports the outcome with a toast and, when the intent names
 * one, through a SuggestionInterface instance. That instance is created by reflection in onCreate.
 * The network callback ends in onResult, which clears the input only on success and sends each
 * outcome to exactly one of the two interface methods.
 */
package com.jalbedor.snmi_sugg;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.jalbedor.R;
import com.jalbedor.login.ui.bean.HttpResoneBean;
import com.jalbedor.snmi_sugg.Interface.SuggestionInterface;
import com.jalbedor.utils.Logger;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * 意见反馈：显示客服号（extra "kfNumber"），提交留言到后台。
 * 可选 extra "clzName"：实现 SuggestionInterface 的类名，提交结果通知给它。
 */
public class SuggestionActivity extends AppCompatActivity {
    private EditText etContent;
    private SuggestionInterface suggestionInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        ((TextView) findViewById(R.id.tv_kf_number)).setText(getString(R.string.support_kf_number, getIntent().getStringExtra("kfNumber")));
        etContent = findViewById(R.id.et_content);
        String clzName = getIntent().getStringExtra("clzName");
        if (!TextUtils.isEmpty(clzName)) {
            try {
                // The named class needs an accessible no-argument constructor and must implement
                // SuggestionInterface; any failure, including a wrong type, is logged and leaves
                // the callback null, and submission still works without it.
                suggestionInterface = (SuggestionInterface) Class.forName(clzName).newInstance();
            } catch (Exception e) {
                Logger.e("SuggestionActivity", "clzName 无法创建: " + clzName, e);
            }
        }
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        // Trimming first makes whitespace-only input count as empty, so no request is sent for it.
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入您的意见或建议", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtils.post()
                .url("http://cs.vipcenter.example/suggestion/AddSuggestion")
                .addParams("Content", content)
                .addParams("PackageName", AppUtils.getAppPackageName())
                .addParams("AppVersion", AppUtils.getAppVersionName())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network error is reported the same way as a rejected submission.
                        onResult(false);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        HttpResoneBean bean = null;
                        try {
                            bean = GsonUtils.fromJson(response, HttpResoneBean.class);
                        } catch (Exception e) {
                            Logger.e("SuggestionActivity", "返回解析失败", e);
                        }
                        // Success needs a body that parses with code 200; an unparsable body or
                        // any other code counts as failure.
                        onResult(bean != null && bean.getCode() == 200);
                    }
                });
    }

    private void onResult(boolean success) {
        Toast.makeText(this, success ? "提交成功，感谢您的反馈" : "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
        if (success) {
            etContent.setText("");
        }
        if (suggestionInterface != null) {
            if (success) {
                suggestionInterface.doReqSuccessed(this);
            } else {
                suggestionInterface.doReqFailed(this);
            }
        }
    }
}
