/*
 * Opens ShareQrActivity with a URL in extra_url and checks both outputs: the image view's bitmap
 * must decode with ZXing to the same URL, and the text view must show it.
 */
package com.jalbedor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalbedor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareQrActivityTest {

    @Test
    public void showsUrlAsQrCodeAndText() throws Exception {
        String url = "https://downloads.example/app.apk";
        ShareQrActivity activity = Robolectric.buildActivity(ShareQrActivity.class,
                new Intent().putExtra("extra_url", url)).setup().get();

        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        // getPixels copies ARGB values row by row with a stride of the width, the layout
        // RGBLuminanceSource reads. HybridBinarizer turns them black and white for QRCodeReader,
        // whose decode throws and fails the test if no code is found.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());
        assertEquals(url, ((TextView) activity.findViewById(R.id.tv_url)).getText().toString());
    }
}
