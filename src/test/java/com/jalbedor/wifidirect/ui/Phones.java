package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalbedor.R;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;
import com.jalbedor.wifidirect.ui.fragments.FileTabsTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Two "phones" in one process, as the send and receive tests use them: each opens its screens from its
 * own Home tab; the sender is known by its Bluetooth name and Wi-Fi address (127.0.0.2), the receiver by
 * its own (127.0.0.3); discovery goes to the loopback broadcast address. Plays the host's part for the
 * foreground service: each intent the app starts it with reaches one running service.
 */
class Phones {
    static final String SENDER = "Sender Phone";
    static final String RECEIVER = "Receiver Phone";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<WifiDirectTransferService> service;
    private int startId;

    Phones() {
        System.setProperty("wifidirect.broadcast.address", "127.255.255.255");
        ReflectionHelpers.setStaticField(TransferDatabase.class, "instance", null);
        TransferProgressManager.getInstance().clear();
        ReceiveProgressManager.getInstance().clear();
        ShadowSettings.setCanDrawOverlays(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // "All files access", as the receive entry and the files tab ask for it on Android 11+
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.addExternalDir("emulated");
    }

    void grantMediaAndContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Each phone's Wi-Fi address: the one the thread that started its discovery had (the discovery
     * threads inherit it), so the two phones keep their own addresses in one process.
     */
    @Implements(WifiManager.class)
    public static class PerPhoneWifi extends ShadowWifiManager {
        static final InheritableThreadLocal<WifiInfo> info = new InheritableThreadLocal<>();

        @Implementation
        protected WifiInfo getConnectionInfo() {
            return info.get() != null ? info.get() : super.getConnectionInfo();
        }
    }

    /** The name and Wi-Fi address the next screen that starts discovery takes as its own. */
    void be(String name, String ip) throws Exception {
        BluetoothAdapter.getDefaultAdapter().setName(name);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        PerPhoneWifi.info.set(info);
    }

    static File file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** An image, a video, an audio file, an installed app, a contact and a document, as a phone holds them. */
    File[] putData() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File photo = file(dcim, "photo.jpg", 300_000);
        File clip = file(dcim, "clip.mp4", 700_000);
        File song = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3", 50_000);
        File apk = file(new File(app.getCacheDir(), "apps"), "base.apk", 120_000);
        File doc = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "report.pdf", 4_321);
        FileTabsTest.MediaCollections.rows.clear();
        FileTabsTest.MediaCollections.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED},
                {1L, "photo.jpg", photo.getAbsolutePath(), photo.length(), 1700000000L}});
        FileTabsTest.MediaCollections.rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION},
                {2L, "clip.mp4", clip.getAbsolutePath(), clip.length(), 1700000050L, 65000L}});
        FileTabsTest.MediaCollections.rows.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATE_MODIFIED},
                {3L, "song.mp3", song.getAbsolutePath(), song.length(), 185000L, "歌手", "专辑", 1700000100L}});
        Robolectric.setupContentProvider(FileTabsTest.MediaCollections.class, MediaStore.AUTHORITY);

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.notes";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.nonLocalizedLabel = "便签";
        pkg.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(pkg);

        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
        contacts.setResults(new Object[][]{{"7", "lk7", "张三", "13900000000", null}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "lk7"),
                new ByteArrayInputStream("BEGIN:VCARD\nVERSION:3.0\nFN:张三\nTEL:13900000000\nEND:VCARD\n".getBytes("UTF-8")));
        return new File[]{photo, clip, song, apk, doc};
    }

    MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return home;
    }

    /** Taps a view and builds the screen it starts (or returns null when it starts none). */
    <T extends Activity> T tap(Activity from, View view, Class<T> expected) {
        view.performClick();
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return screen;
    }

    /** The sender: Home's 我要发送 opens the file picker, which starts waiting for a receiver. */
    FileSelectionActivity openSender(MainActivity home) throws Exception {
        be(SENDER, "127.0.0.2");
        FileSelectionActivity fsa = tap(home, home.findViewById(R.id.card_send), FileSelectionActivity.class);
        assertNotNull(fsa);
        return fsa;
    }

    /** Opens tab i as a user does and taps its select-all. */
    void selectAllIn(FileSelectionActivity fsa, int tab, int expectedRows) {
        ((ViewPager2) fsa.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        idle();
        View page = fsa.getSupportFragmentManager().findFragmentByTag("f" + tab).getView();
        RecyclerView rv = page.findViewById(R.id.recycler_view);
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= expectedRows);
        page.findViewById(R.id.tv_select_all).performClick();
        idle();
    }

    String selectedCount(FileSelectionActivity fsa) {
        return ((TextView) fsa.findViewById(R.id.tv_selected_count)).getText().toString();
    }

    /** The receiver: Home's 我要接收 opens discovery, which lists the sender by name; a tap opens the waiting screen. */
    WaitingReceiveActivity openReceiver(MainActivity home) throws Exception {
        be(RECEIVER, "127.0.0.3");
        DeviceDiscoveryActivity dda = tap(home, home.findViewById(R.id.card_receive), DeviceDiscoveryActivity.class);
        assertNotNull(dda);
        RecyclerView list = dda.findViewById(R.id.recycler_view);
        await(() -> row(list, SENDER) != null);
        WaitingReceiveActivity wra = tap(dda, row(list, SENDER), WaitingReceiveActivity.class);
        assertNotNull(wra);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000)); // its first connection attempt
        return wra;
    }

    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (contains(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hands each intent the screens started the transfer service with to the one running service. */
    void runService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WifiDirectTransferService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runService();
    }

    /** Runs the main looper (without moving its clock) until the condition holds; at most 30 s. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
