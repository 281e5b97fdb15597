/*
 * Reminds the user that a membership is expiring or has expired, with two buttons to close it or
 * renew. onCreate must set the layout before initView looks up views. initView picks one of two
 * fixed title and body pairs from the expired flag and shows or hides the expiry line.
 * setDialogStyle then sizes the window and blocks back-key and outside-touch cancelling. Each
 * button dismisses the dialog first and then notifies the optional listener.
 */
package com.jalbedor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalbedor.R;

/**
 * VIP续费提醒对话框
 */
public class VipRenewalReminderDialog extends Dialog {

    /**
     * Read when a button is clicked, so it may be set after the dialog is shown; when it is null,
     * the buttons only dismiss.
     */
    private OnDialogClickListener mListener;
    private Context mContext;
    private String mExpireTime;
    private boolean mIsExpired;

    public VipRenewalReminderDialog(Context context, String expireTime, boolean isExpired) {
        super(context, R.style.dialog_style);
        this.mContext = context;
        this.mExpireTime = expireTime;
        this.mIsExpired = isExpired;
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initView, because findViewById searches only the content view set here.
        setContentView(R.layout.dialog_vip_renewal_reminder);

        initView();
        setDialogStyle();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvContent = findViewById(R.id.tv_content);
        TextView tvExpireTime = findViewById(R.id.tv_expire_time);
        TextView tvClose = findViewById(R.id.tv_close);
        TextView tvRenewal = findViewById(R.id.tv_renewal);
        // true gives the expired wording; false gives the expiring-soon wording.
        if (mIsExpired) {
            tvTitle.setText("会员已过期");
            tvContent.setText("您的会员已过期\n续费恢复所有特权");
        } else {
            tvTitle.setText("会员即将到期");
            tvContent.setText("您的会员即将到期\n续费享受更多特权");
        }

        // 设置到期时间
        if (!TextUtils.isEmpty(mExpireTime)) {
            tvExpireTime.setText("到期时间：" + mExpireTime);
        } else {
            tvExpireTime.setVisibility(View.GONE);
        }

        // 稍后再说
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with this dialog already
                // closed.
                dismiss();
                if (mListener != null) {
                    mListener.onLaterClick();
                }
            }
        });

        // 立即续费
        tvRenewal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onRenewalClick();
                }
            }
        });
    }

    private void setDialogStyle() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is 85% of the screen, truncated: 1080 px × 0.85 gives 918 px.
            params.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The edited parameters only take effect on the window once they are written back
            // here.
            window.setAttributes(params);
        }

        // 设置点击外部不关闭
        setCancelable(false);
        // With back-key cancelling also turned off just above, the two buttons are the only way to
        // close the dialog.
        setCanceledOnTouchOutside(false);
    }

    /**
     * At most one of these methods runs per dialog, because either button dismisses it before
     * calling back.
     */
    public interface OnDialogClickListener {
        void onLaterClick();
        void onRenewalClick();
    }
}
