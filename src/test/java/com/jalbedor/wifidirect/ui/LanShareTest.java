/*
 * Runs the LAN share flow end to end in one Robolectric process, with Phones acting as several
 * devices whose name and Wi-Fi address are switched by be() before each screen starts. HotspotWifi
 * captures the local-only hotspot callback, so a test decides when the hotspot starts by calling
 * onStarted with a reservation built by hotspot(). Screens are started and closed through the one
 * Phones instance, whose idle and await helpers pump the main looper and the transfer service
 * while socket threads run in the background. The three tests cover the team QR and a scan of it,
 * permission prompts on a recreated share page, and a radar-to-share transfer with history, VIP
 * gating and the end of the session.
 */
package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.database.TransferRecordDao;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.model.TransferType;
import com.jalbedor.wifidirect.ui.fragments.FileTabsTest;
import com.jalbedor.wifidirect.utils.StoragePathManager;
import com.syritec.qianyi.activity.ShareTransferActivity;
import com.syritec.qianyi.view.RandomLayout;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.login.ui.utils.SharedPUtils;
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

    /**
     * A fresh Phones for each test: its constructor resets the database singleton, the utilcode
     * store and both progress managers, sets the broadcast address property, enables Wi-Fi and
     * allows all-files access.
     */
    private final Phones phones = new Phones();

    /** The device's part of the local-only hotspot: the test starts it. */
    @Implements(WifiManager.class)
    public static class HotspotWifi extends Phones.PerPhoneWifi {
        /**
         * Static so the test can reach the callback of whichever screen last asked for a hotspot;
         * each new TeamQrActivity overwrites it, which is why onStarted is fired right after each
         * start.
         */
        static WifiManager.LocalOnlyHotspotCallback callback;

        /**
         * Keeps the callback and starts nothing. Extending PerPhoneWifi keeps getConnectionInfo
         * returning the current phone's address.
         */
        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            HotspotWifi.callback = callback;
        }
    }

    @After
    public void tearDown() {
        // Destroys screens in reverse start order and ignores ones already gone, so sockets and
        // discovery threads of one test do not reach the next.
        phones.close();
    }

    /** The reservation the system hands a screen when its local-only hotspot has started. */
    private static WifiManager.LocalOnlyHotspotReservation hotspot(WifiManager wifi, SoftApConfiguration ap) {
        // The reservation has no public constructor, so reflection calls the one taking the
        // WifiManager and the SoftApConfiguration; its private mClosed field is what the test
        // reads to see whether a screen released it.
        return ReflectionHelpers.callConstructor(WifiManager.LocalOnlyHotspotReservation.class,
                ClassParameter.from(WifiManager.class, wifi), ClassParameter.from(SoftApConfiguration.class, ap));
    }

    private static String text(Activity a, int id) {
        return Phones.text(a, id);
    }

    @Test
    public void teamQrCarriesTheHotspotAndAScanJoinsIt() throws Exception {
        // be() must come before start, because the discovery threads inherit the Wi-Fi address of
        // the thread that starts them.
        phones.be("Q", "127.0.0.4");
        WifiManager wifi = (WifiManager) phones.app.getSystemService(Context.WIFI_SERVICE);
        SoftApConfiguration ap = new SoftApConfiguration.Builder().setSsid("AndroidShare_1234")
                .setPassphrase("pw123456", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        // Left by the back key before anyone joins, the screen closes its hotspot
        TeamQrActivity alone = phones.start(TeamQrActivity.class, null);
        // A reservation for the first screen only; the second screen gets its own below, so the
        // two closed states are checked apart.
        WifiManager.LocalOnlyHotspotReservation unused = hotspot(wifi, ap);
        HotspotWifi.callback.onStarted(unused);
        alone.onBackPressed();
        phones.leave(alone);
        // True here: the back key plus destroy released the hotspot before anyone joined.
        assertTrue(ReflectionHelpers.<Boolean>getField(unused, "mClosed"));

        TeamQrActivity team = phones.start(TeamQrActivity.class, null);
        WifiManager.LocalOnlyHotspotReservation hotspot = hotspot(wifi, ap);
        HotspotWifi.callback.onStarted(hotspot);
        phones.idle();
        assertEquals("AndroidShare_1234", text(team, R.id.tv_wifi_name));
        assertEquals("pw123456", text(team, R.id.tv_wifi_pwd));
        // The QR is read back from the bitmap shown in the ImageView: its pixels go into an int
        // array and ZXing's QR reader decodes them, so the check covers the rendered image.
        Bitmap qr = ((BitmapDrawable) ((ImageView) team.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String json = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // Gson turns the decoded JSON into a WifiTeam; its ssid and pwd must match the hotspot's,
        // and its user info is compared with the share intent below.
        WifiTeam content = new Gson().fromJson(json, WifiTeam.class);
        assertEquals("AndroidShare_1234", content.getSsid());
        assertEquals("pw123456", content.getPwd());

        // Another phone scans it on its radar: it joins the network and opens the share page with the QR's user
        phones.be("P", "127.0.0.5");
        shadowOf(phones.app).grantPermissions(Manifest.permission.CAMERA);
        WiFiDirectActivity radar = phones.start(WiFiDirectActivity.class, null);
        // A scan that is no team QR (a link, a text, nothing) leaves the radar as it is
        for (String notATeam : new String[]{"https://example.com/t", "队内二维码", ""}) {
            radar.findViewById(R.id.iv_scan).performClick();
            shadowOf(radar).receiveResult(shadowOf(radar).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", notATeam));
            assertNull(shadowOf(radar).getNextStartedActivity());
        }
        radar.findViewById(R.id.iv_scan).performClick();
        Intent scan = shadowOf(radar).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(radar).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", json));
        // WifiManager keeps SSIDs in double quotes, hence the quoted expected name.
        assertEquals("\"AndroidShare_1234\"", wifi.getConfiguredNetworks().get(0).SSID);
        Intent share = shadowOf(radar).getNextStartedActivity();
        // Type 0 marks the asking side; the answering side is started with 1 below.
        assertEquals(0, share.getIntExtra("type", -1));
        assertEquals(content.getUserInfo().getAlias(), ((UserInfo) share.getSerializableExtra("info")).getAlias());

        // Its connect request (code 5) reaches the team QR, which opens the share page as the answering side
        phones.start(FileShareActivity.class, share);
        // Starting the asker's page under P's identity sends the request; await pumps the looper
        // until the still-running team screen has started something.
        phones.await(() -> shadowOf(team).peekNextStartedActivity() != null);
        Intent answer = shadowOf(team).getNextStartedActivity();
        assertEquals(FileShareActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(1, answer.getIntExtra("type", -1));
        // The answering intent carries the address P took with be(), so the request's source
        // reached the team screen.
        assertEquals("127.0.0.5", ((UserInfo) answer.getSerializableExtra("info")).getIp());
        assertTrue(team.isFinishing());
        phones.leave(team); // the share session runs over the hotspot, so it stays
        // Still false after destroy, unlike the screen left by the back key.
        assertFalse(ReflectionHelpers.<Boolean>getField(hotspot, "mClosed"));
    }

    @Test
    public void aRecreatedSharePageAsksForStorageFromEachTab() throws Exception {
        // The peer is an address no phone uses, so the page only has to lay out; no transfer
        // happens.
        phones.be("R", "127.0.0.6");
        UserInfo nobody = new UserInfo();
        nobody.setIp("127.0.0.9");
        // Built directly rather than through phones.start because recreate() needs the controller,
        // which is also why the finally block destroys it.
        ActivityController<FileShareActivity> c = Robolectric.buildActivity(FileShareActivity.class,
                new Intent(phones.app, FileShareActivity.class).putExtra("info", nobody)).setup();
        try {
            ((ViewPager) c.get().findViewById(R.id.view_pager)).setCurrentItem(2);
            phones.idle();
            c.recreate(); // e.g. a rotation: the system makes the three tabs again with no arguments
            FileShareActivity share = c.get();
            // After recreation each tab is found by the tag FragmentPagerAdapter gives
            // ("android:switcher:", pager id, position); tapping its permission link must request
            // READ_EXTERNAL_STORAGE, so a tab rebuilt without arguments still asks.
            for (int tab = 0; tab < 3; tab++) {
                ((ViewPager) share.findViewById(R.id.view_pager)).setCurrentItem(tab);
                phones.idle();
                share.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab)
                        .getView().findViewById(R.id.tv_open_permission).performClick();
                assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                        shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);
            }
        } finally {
            c.pause().stop().destroy();
        }
    }

    /** The radar's bubble for the device at ip (other test classes' phones may answer too). */
    private static View bubble(Activity radar, String ip) {
        RandomLayout bubbles = radar.findViewById(R.id.rl_random);
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            // Each bubble's tag is an Object array whose first element is the UserInfo; entries
            // with a null user are skipped. Null is returned until discovery adds the peer, which
            // is what await polls for.
            UserInfo user = (UserInfo) ((Object[]) bubbles.getChildAt(i).getTag())[0];
            if (user != null && ip.equals(user.getIp())) {
                return bubbles.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Joins the state text of each laid-out record row with single spaces and trims, e.g. two
     * finished sends give "已发送 已发送"; with no rows it returns an empty string.
     */
    private static String states(Activity records) {
        RecyclerView list = records.findViewById(R.id.rv_record);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(Phones.text(list.getChildAt(i), R.id.tv_state)).append(' ');
        }
        return sb.toString().trim();
    }

    /** Checks the two images of the first folder in the images tab and taps 分享. */
    private void shareTwoImages(FileShareActivity share) {
        View tab = share.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView();
        ListView folders = tab.findViewById(R.id.lv_folder);
        GridView grid = tab.findViewById(R.id.gv_image);
        // The grid shows only after a folder is chosen; on a later call it may already be showing,
        // so the folder is tapped only when it is not.
        if (grid.getVisibility() != View.VISIBLE) {
            phones.await(() -> folders.getChildCount() > 0);
            folders.performItemClick(folders.getChildAt(0), 0, 0);
        }
        // Exactly two cells, the two images in the Camera folder.
        phones.await(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The selection opens a popup; its share button's label counts the checked items, so two
        // taps must give 分享（2）.
        TextView button = shadowOf(phones.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_share);
        assertEquals("分享（2）", button.getText().toString());
        button.performClick();
        phones.idle();
    }

    @Test
    public void aPeerOnTheRadarGetsTheSharedImagesUntilItLeaves() throws Exception {
        // Granted on the one shared application, so every phone's pages can list media.
        shadowOf(phones.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Sizes 200000, 90000 and 150000 bytes; Phones.file seeds the random bytes with the size,
        // so each file has distinct content to compare after transfer.
        File[] images = {Phones.file(camera, "p1.jpg", 200_000), Phones.file(camera, "p2.jpg", 90_000)};
        File video = Phones.file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "v.mp4", 150_000);
        FileTabsTest.MediaCollections.rows.clear();
        // Each table's first row names the columns and later rows hold the values: here only the
        // DATA path of each file.
        FileTabsTest.MediaCollections.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Images.Media.DATA}, {images[0].getPath()}, {images[1].getPath()}});
        FileTabsTest.MediaCollections.rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Video.Media.DATA}, {video.getPath()}});
        Robolectric.setupContentProvider(FileTabsTest.MediaCollections.class, MediaStore.AUTHORITY);

        // Both phones open the radar: each shows the other as a bubble beside its own
        phones.be("A", "127.0.0.2");
        WiFiDirectActivity radarA = phones.start(WiFiDirectActivity.class, null);
        phones.be("B", "127.0.0.3");
        WiFiDirectActivity radarB = phones.start(WiFiDirectActivity.class, null);
        // Both radars must show the other's bubble before the tap.
        phones.await(() -> bubble(radarA, "127.0.0.3") != null && bubble(radarB, "127.0.0.2") != null);
        radarA.findViewById(R.id.iv_record).performClick();
        assertEquals(TransferHistoryActivity.class.getName(), shadowOf(radarA).getNextStartedActivity().getComponent().getClassName());

        // A taps B: both open the share page, A asking (type 0), B answering the connect request (type 1)
        bubble(radarA, "127.0.0.3").performClick();
        // be() was last called for B, so A's identity is restored before A's share page starts.
        phones.be("A", "127.0.0.2");
        FileShareActivity shareA = phones.start(FileShareActivity.class, shadowOf(radarA).getNextStartedActivity());
        // The answering page appears on B's radar once A's connect request arrives.
        phones.await(() -> shadowOf(radarB).peekNextStartedActivity() != null);
        Intent asked = shadowOf(radarB).getNextStartedActivity();
        assertEquals(1, asked.getIntExtra("type", -1));
        assertEquals("127.0.0.2", ((UserInfo) asked.getSerializableExtra("info")).getIp());
        phones.be("B", "127.0.0.3");
        FileShareActivity shareB = phones.start(FileShareActivity.class, asked);

        // A shares two images: they arrive whole on B, both list them
        shareTwoImages(shareA);
        phones.be("A", "127.0.0.2");
        // A's share button started its records screen; it is built while A's identity is current,
        // and B's likewise below.
        ShareTransferActivity recordsA = phones.start(ShareTransferActivity.class, shadowOf(shareA).getNextStartedActivity());
        phones.await(() -> shadowOf(shareB).peekNextStartedActivity() != null);
        phones.be("B", "127.0.0.3");
        ShareTransferActivity recordsB = phones.start(ShareTransferActivity.class, shadowOf(shareB).getNextStartedActivity());
        // Waits until A shows two sent rows and B two received rows.
        phones.await(() -> "已发送 已发送".equals(states(recordsA)) && "已接收 已接收".equals(states(recordsB)));
        for (File image : images) {
            // Each received file must match its original byte for byte in the image directory.
            File got = new File(StoragePathManager.getDirectoryForType(FileType.IMAGE), image.getName());
            assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(got.toPath()));
        }
        // One process shares one database, so the sent tab holds A's batch as one record and the
        // received tab holds B's.
        TransferHistoryActivity sent = phones.start(TransferHistoryActivity.class, null);
        phones.await(() -> ((RecyclerView) sent.findViewById(R.id.rv_send_records)).getChildCount() == 1);
        assertEquals("发送成功", Phones.text(((RecyclerView) sent.findViewById(R.id.rv_send_records)).getChildAt(0), R.id.tv_status));
        TransferHistoryActivity received = phones.start(TransferHistoryActivity.class,
                new Intent(phones.app, TransferHistoryActivity.class).putExtra("tab", "received"));
        phones.await(() -> ((RecyclerView) received.findViewById(R.id.rv_records)).getChildCount() == 1);
        assertEquals("接收成功", Phones.text(((RecyclerView) received.findViewById(R.id.rv_records)).getChildAt(0), R.id.tv_status));

        // Not a VIP: a second share opens the VIP pay dialog and sends nothing
        shareTwoImages(shareA);
        // The second share shows an AlertDialog instead of starting the records screen, and A's
        // rows stay as they were.
        phones.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(shareA).getNextStartedActivity());
        assertEquals("已发送 已发送", states(recordsA));

        // Paid: B goes back to its share page and shares a video while A stays on its records, which show it arriving
        SharedPUtils.setIsVip(phones.app, true);
        phones.leave(recordsB);
        ((ViewPager) shareB.findViewById(R.id.view_pager)).setCurrentItem(2);
        phones.await(() -> ((ListView) shareB.findViewById(R.id.lv_videos)).getChildCount() == 1);
        // Tab 2 is the videos tab; its select-all takes the single video before the popup's share
        // button is tapped.
        shareB.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2").getView()
                .findViewById(R.id.ll_all).performClick();
        ((TextView) shadowOf(phones.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_share)).performClick();
        // A third row, in the received state, shows B's video arriving at A.
        phones.await(() -> "已发送 已发送 已接收".equals(states(recordsA)));
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(new File(StoragePathManager.getDirectoryForType(FileType.VIDEO), "v.mp4").toPath()));
        TransferRecordDao records = TransferDatabase.getInstance(phones.app).transferRecordDao();
        // blockingFirst takes the current list; two SEND records are A's image batch and B's video
        // batch.
        phones.await(() -> records.getRecordsByType(TransferType.SEND).blockingFirst().size() == 2); // B's sender has ended
        TransferHistoryActivity sent2 = phones.start(TransferHistoryActivity.class, null);
        TransferHistoryActivity received2 = phones.start(TransferHistoryActivity.class,
                new Intent(phones.app, TransferHistoryActivity.class).putExtra("tab", "received"));
        // Each tab now holds two rows, one per finished batch.
        phones.await(() -> ((RecyclerView) sent2.findViewById(R.id.rv_send_records)).getChildCount() == 2
                && ((RecyclerView) received2.findViewById(R.id.rv_records)).getChildCount() == 2);

        // B leaves: A's session ends
        phones.leave(shareB);
        phones.await(() -> recordsA.isFinishing() && shareA.isFinishing());

        // A share page closed while its sender waits for a peer that never comes frees port 8888
        phones.be("C", "127.0.0.4");
        // An address no phone uses, so C's sender waits with its port open.
        UserInfo nobody = new UserInfo();
        nobody.setIp("127.0.0.9");
        FileShareActivity shareC = phones.start(FileShareActivity.class,
                new Intent(phones.app, FileShareActivity.class).putExtra("info", nobody));
        shareTwoImages(shareC);
        phones.leave(shareC);
        // The constructor throws if port 8888 is still bound, so building and closing a socket on
        // it is the whole check.
        new ServerSocket(8888).close();
    }
}
