/*
 * Shows a centered dialog with a customer-service number, a close icon and a copy button. The
 * constructor only stores the number. showDialog builds a fresh Dialog on every call, wires its
 * views, sizes the window to the screen width, shows it, and then attaches the click handlers.
 */
package com.jalbedor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.R;

public class AdvisoryKfDialog {
    private Dialog dialog;
    private View dialogView;
    private RelativeLayout ll_up;
    private ImageView colse_img;
    private Button fz_btn;
    private TextView title_text;
    private String kfCode;
    private String mKfNumber;

    public AdvisoryKfDialog(String mKfNumber) {
        this.mKfNumber = mKfNumber;
    }

    public void showDialog(final Activity activity) {
        // Every call replaces the fields with a new dialog and new views, so the fields always
        // refer to the latest dialog shown.
        dialog = new Dialog(activity, R.style.custom_dialog);

        // The view is inflated without a parent, so the window width set below decides the
        // dialog's width.
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_advisorys_layout, null);
        ll_up = dialogView.findViewById(R.id.ll_up);
        dialog.setContentView(dialogView);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // Views are looked up through the dialog, which only finds them because setContentView has
        // already run.
        colse_img = dialog.findViewById(R.id.colse_img);
        fz_btn = dialog.findViewById(R.id.fz_btn);
        title_text = dialog.findViewById(R.id.title_text);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The dialog spans the full display width, for example 1080 px on a display 1080 px
            // wide.
            lp.width = getScreenPixelsWidth(activity);
            dialogWindow.setWindowAnimations(R.style.popwindow_anim_style);
        }

        // With a null or empty number, the title keeps the text from the layout.
        if (!TextUtils.isEmpty(mKfNumber)) {
            title_text.setText("客服微信号: " + mKfNumber);
        }

        dialog.show();

        /**
         * 关闭
         */
        colse_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        /**
         * 复制
         */
        fz_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard receives the stored number exactly as it was passed to the
                // constructor, with no label prefix.
                ClipData clip = ClipData.newPlainText("HSFAppDemoClip", mKfNumber);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "复制成功", Toast.LENGTH_LONG).show();
            }
        });
    }

    /***
     * 显示框的宽度
     */
    private int getScreenPixelsWidth(Context context) {
        // Reads the current display metrics, so the value follows the screen orientation when the
        // dialog is built.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
