/*
 * Shows a barcode scanner inside a custom layout with a back icon and a prompt, and returns a
 * scanned code to the caller only after it parses as connection info with a device name, an IP
 * address and a valid port. Each decode is armed once through decodeSingle with scanCallback,
 * which feeds the text into onActivityResult. A valid code finishes with RESULT_OK and the text
 * under the SCAN_RESULT extra. An invalid one opens an error dialog whose rescan button re-arms
 * decoding. The back key, the back icon and the dialog's cancel button each finish with
 * RESULT_CANCELED.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.jalbedor.R;
import com.jalbedor.wifidirect.utils.QRCodeUtils;

/**
 * 自定义二维码扫描Activity
 */
public class CustomCaptureActivity extends CaptureActivity {

    /**
     * Handed to the base class through initializeContent, so the base drives the same view that
     * this class resumes, pauses and re-arms.
     */
    private DecoratedBarcodeView barcodeView;
    private TextView tvPrompt;
    private ImageView ivBack;

    // 扫描结果交给 onActivityResult 校验，而不是由基类直接返回给调用方
    private final BarcodeCallback scanCallback = result ->
            onActivityResult(IntentIntegrator.REQUEST_CODE, RESULT_OK, CaptureManager.resultIntent(result, null));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and views must exist before super.onCreate, because the base class takes its
        // scanner view from initializeContent, which returns barcodeView.
        setContentView(R.layout.activity_custom_capture);
        
        initViews();
        
        super.onCreate(savedInstanceState);

        // The base class starts decoding with a callback that returns any code as the result;
        // this one takes its place so that each scan is validated first.
        barcodeView.decodeSingle(scanCallback);
    }

    private void initViews() {
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        ivBack = findViewById(R.id.iv_back);
        tvPrompt = findViewById(R.id.tv_prompt);
        
        // 返回按钮点击事件
        ivBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        
        // 设置动态提示文字
        String scanPrompt = getIntent().getStringExtra("SCAN_PROMPT");
        // A caller may pass its own text in the SCAN_PROMPT extra; without it, the default tells
        // the user where the other side generates the code.
        if (scanPrompt != null) {
            tvPrompt.setText(scanPrompt);
        } else {
            // 使用默认提示文字
            String defaultPrompt = "请扫描" + "快传" + "生成的二维码\n\n" +
                                 "对方在\"" + "快传" + " > 传送文件 > 我要发送\"" +
                                 "中，点击底部头像，生成二维码。";
            tvPrompt.setText(defaultPrompt);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // The back key is consumed here and finishes with RESULT_CANCELED and no data; other keys
        // go to the base class.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected DecoratedBarcodeView initializeContent() {
        return barcodeView;
    }

    /**
     * 处理扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Scans arrive here through scanCallback with the request code used by IntentIntegrator;
        // any other request code falls through with no result set.
        if (requestCode == IntentIntegrator.REQUEST_CODE) { // ZXing库定义的请求码
            // Contents are null when the intent carries no scanned text; that case finishes as a
            // cancel rather than reopening the scanner.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            
            if (result != null && result.getContents() != null) {
                String scannedContent = result.getContents();
                
                // 验证二维码格式
                if (isValidQRCode(scannedContent)) {
                    // 返回扫描结果
                    Intent resultIntent = new Intent();
                    // The caller reads the raw scanned string from SCAN_RESULT; validation does
                    // not change it.
                    resultIntent.putExtra("SCAN_RESULT", scannedContent);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    // 验证失败，显示错误弹窗
                    showQRCodeError("二维码格式不正确，请扫描互传生成的二维码");
                }
            } else {
                // 扫描取消或失败
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
    
    /**
     * 验证二维码格式
     */
    private boolean isValidQRCode(String content) {
        // Blank input is rejected before parsing, and any exception from parseConnectionInfo also
        // counts as invalid, so a malformed code reaches the error dialog instead of crashing the
        // activity.
        if (content == null || content.trim().isEmpty()) {
            return false;
        }
        
        try {
            QRCodeUtils.ConnectionInfo info = QRCodeUtils.parseConnectionInfo(content);
            // The port must be 1 to 65535, so a code parsing to port 0 or 70000 fails, as does one
            // whose name or address is only whitespace.
            return info != null && 
                   info.deviceName != null && !info.deviceName.trim().isEmpty() &&
                   info.ipAddress != null && !info.ipAddress.trim().isEmpty() &&
                   info.port > 0 && info.port <= 65535;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 显示二维码错误弹窗
     */
    private void showQRCodeError(String message) {
        // Non-cancelable, so the back key or a touch outside cannot close it; the user must choose
        // rescan or cancel.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("二维码错误")
                .setMessage(message)
                .setPositiveButton("重新扫描", null)
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .create();
        
        // Buttons are fetched only after show, since the dialog creates them then; listeners set
        // directly on them replace the dialog's automatic dismiss, so each handler dismisses
        // explicitly.
        dialog.show();
        
        // 重新扫描按钮点击事件
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            // 重新显示扫描界面
            if (barcodeView != null) {
                // decodeSingle stops after one result, so scanning must be re-armed with
                // scanCallback here or the view would stay idle.
                barcodeView.resume();
                barcodeView.decodeSingle(scanCallback);
            }
        });
        
        // 取消按钮点击事件
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
            setResult(RESULT_CANCELED);
            finish();
        });
        
        // 设置按钮文字颜色
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_deep));
    }
}
