/*
 * Robolectric tests of how CustomCaptureActivity handles a scanned code, together with
 * QRCodeUtils.parseConnectionInfo. A code reaches the activity either through onActivityResult
 * with a SCAN_RESULT extra, or through the callback armed on its embedded scanner view. Valid
 * connection JSON finishes the activity with RESULT_OK and the same text. Anything else shows a
 * dialog whose positive button goes back to scanning, and a cancelled scan finishes with
 * RESULT_CANCELED.
 */
package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalbedor.R;
import com.jalbedor.wifidirect.utils.QRCodeUtils;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner's payload: a connection code parses and is handed back, anything else is refused. */
@RunWith(RobolectricTestRunner.class)
public class CustomCaptureActivityTest {

    /**
     * A connection code: JSON carrying a device name, an IPv4 address and a port.
     */
    private static final String PAYLOAD = "{\"deviceName\":\"小米 13\",\"ipAddress\":\"127.0.0.1\",\"port\":8888}";

    private static Intent scanned(String contents) {
        return new Intent().putExtra("SCAN_RESULT", contents);
    }

    @Test
    public void connectionCodeParsesAndIsHandedBack() {
        QRCodeUtils.ConnectionInfo info = QRCodeUtils.parseConnectionInfo(PAYLOAD);
        assertEquals("小米 13", info.deviceName);
        assertEquals("127.0.0.1", info.ipAddress);
        assertEquals(8888, info.port);

        // SCAN_PROMPT in the launching intent is expected as the prompt text.
        CustomCaptureActivity a = Robolectric.buildActivity(CustomCaptureActivity.class,
                new Intent().putExtra("SCAN_PROMPT", "扫一扫")).setup().get();
        assertEquals("扫一扫", ((TextView) a.findViewById(R.id.tv_prompt)).getText().toString());
        // Delivered as a scanner result would be, with the same request code every
        // onActivityResult call in this class uses.
        shadowOf(a).callOnActivityResult(49374, Activity.RESULT_OK, scanned(PAYLOAD));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(PAYLOAD, shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void foreignOrIncompleteCodesAreRefused() {
        CustomCaptureActivity a = Robolectric.buildActivity(CustomCaptureActivity.class).setup().get();
        // Three rejects: plain text that is not JSON, a port of 0, and JSON with no deviceName.
        for (String foreign : new String[]{"https://example.com/x", "{\"deviceName\":\"A\",\"ipAddress\":\"127.0.0.1\",\"port\":0}",
                "{\"ipAddress\":\"127.0.0.1\",\"port\":8888}"}) {
            shadowOf(a).callOnActivityResult(49374, Activity.RESULT_OK, scanned(foreign));
            // A refused code leaves the activity open, with the dialog showing.
            assertFalse(foreign, a.isFinishing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新扫描
            assertFalse(dialog.isShowing());
        }
        // No contents: the scan was cancelled
        shadowOf(a).callOnActivityResult(49374, Activity.RESULT_CANCELED, new Intent());
        // A canceled result with no contents finishes the activity and passes the cancellation
        // back.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** What the camera's decoder does with a code it reads: hands it to the callback the screen armed. */
    private static void decode(CustomCaptureActivity a, String contents) {
        DecoratedBarcodeView scanner = a.findViewById(R.id.zxing_barcode_scanner);
        // The scanner view keeps its callback in a private field named callback; it is read by
        // reflection so the test can call it as the decoder would.
        BarcodeCallback armed = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        // A result with only text and format set; the other values are null.
        armed.barcodeResult(new BarcodeResult(new Result(contents, null, null, BarcodeFormat.QR_CODE), null));
        // Runs anything the callback posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedCodeIsCheckedBeforeItIsHandedBack() {
        CustomCaptureActivity a = Robolectric.buildActivity(CustomCaptureActivity.class).setup().get();
        // A rejected code first, so the valid one below must go through the re-armed callback
        // after the rescan button.
        decode(a, "https://example.com/x");
        assertFalse(a.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新扫描
        // After the rescan, the valid payload is accepted and handed back unchanged.
        decode(a, PAYLOAD);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(PAYLOAD, shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
