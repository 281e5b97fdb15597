package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.syritec.qianyi.activity.FileShareActivity;
import com.syritec.qianyi.activity.TeamQrActivity;
import com.syritec.qianyi.activity.WiFiDirectActivity;
import com.syritec.qianyi.bean.UserInfo;
import com.syritec.qianyi.bean.WifiTeam;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The other version's LAN share flow (com.syritec.qianyi) on two phones: radar, share session, team QR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LanShareTest.HotspotWifi.class)
public class LanShareTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final Phones phones = new Phones();

    /** The device's part of the local-only hotspot: the test starts it. */
    @Implements(WifiManager.class)
    public static class HotspotWifi extends Phones.PerPhoneWifi {
        static WifiManager.LocalOnlyHotspotCallback callback;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            HotspotWifi.callback = callback;
        }
    }

    @After
    public void tearDown() {
        phones.close();
    }

    private static String text(Activity a, int id) {
        return Phones.text(a, id);
    }

    @Test
    public void teamQrCarriesTheHotspotAndAScanJoinsIt() throws Exception {
        phones.be("Q", "127.0.0.4");
        TeamQrActivity team = phones.start(TeamQrActivity.class, null);
        WifiManager wifi = (WifiManager) phones.app.getSystemService(Context.WIFI_SERVICE);
        SoftApConfiguration ap = new SoftApConfiguration.Builder().setSsid("AndroidShare_1234")
                .setPassphrase("pw123456", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        HotspotWifi.callback.onStarted(ReflectionHelpers.callConstructor(WifiManager.LocalOnlyHotspotReservation.class,
                ClassParameter.from(WifiManager.class, wifi), ClassParameter.from(SoftApConfiguration.class, ap)));
        phones.idle();
        assertEquals("AndroidShare_1234", text(team, R.id.tv_wifi_name));
        assertEquals("pw123456", text(team, R.id.tv_wifi_pwd));
        Bitmap qr = ((BitmapDrawable) ((ImageView) team.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String json = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        WifiTeam content = new Gson().fromJson(json, WifiTeam.class);
        assertEquals("AndroidShare_1234", content.getSsid());
        assertEquals("pw123456", content.getPwd());

        // Another phone scans it on its radar: it joins the network and opens the share page with the QR's user
        phones.be("P", "127.0.0.5");
        shadowOf(phones.app).grantPermissions(Manifest.permission.CAMERA);
        WiFiDirectActivity radar = phones.start(WiFiDirectActivity.class, null);
        radar.findViewById(R.id.iv_scan).performClick();
        Intent scan = shadowOf(radar).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(radar).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", json));
        assertEquals("\"AndroidShare_1234\"", wifi.getConfiguredNetworks().get(0).SSID);
        Intent share = shadowOf(radar).getNextStartedActivity();
        assertEquals(0, share.getIntExtra("type", -1));
        assertEquals(content.getUserInfo().getAlias(), ((UserInfo) share.getSerializableExtra("info")).getAlias());

        // Its connect request (code 5) reaches the team QR, which opens the share page as the answering side
        phones.start(FileShareActivity.class, share);
        phones.await(() -> shadowOf(team).peekNextStartedActivity() != null);
        Intent answer = shadowOf(team).getNextStartedActivity();
        assertEquals(FileShareActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(1, answer.getIntExtra("type", -1));
        assertEquals("127.0.0.5", ((UserInfo) answer.getSerializableExtra("info")).getIp());
        assertTrue(team.isFinishing());
    }
}
