/*
 * Reads extra_url, shows it as text, and renders it as a square QR bitmap sized from a dimension
 * resource. Any exception while building the image is logged and leaves the image empty, while the
 * text and back button still work.
 */
package com.jalbedor.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.jalbedor.R;
import com.jalbedor.utils.Logger;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * 分享下载：把 extra_url 显示为二维码，下面是链接文字。
 */
public class ShareQrActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_qr);
        String url = getIntent().getStringExtra("extra_url");
        ((TextView) findViewById(R.id.tv_url)).setText(url);
        try {
            // The same pixel size is used for width and height, so the code stays square.
            int size = getResources().getDimensionPixelSize(R.dimen.support_qr_size);
            ((ImageView) findViewById(R.id.iv_qr)).setImageBitmap(new BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, size, size));
        } catch (Exception e) {
            Logger.e("ShareQrActivity", "二维码生成失败", e);
        }
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
