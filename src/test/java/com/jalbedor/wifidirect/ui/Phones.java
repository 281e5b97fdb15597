package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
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

import com.blankj.utilcode.util.SPUtils;
import com.jalbedor.R;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;
import com.jalbedor.wifidirect.ui.fragments.FileTabsTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Two "phones" in one process, as the send and receive tests use them: each opens its screens from its
 * own Home tab; the sender is known by its Bluetooth name and Wi-Fi address (127.0.0.2), the receiver by
 * its own (127.0.0.3); discovery goes to the loopback broadcast address. Plays the host's part for the
 * foreground service: each intent the app starts it with reaches one running service.
 */
class Phones {
    /**
     * The sender's Bluetooth name, and the text the receiver's discovery list shows for its row.
     */
    static final String SENDER = "Sender Phone";
    static final String RECEIVER = "Receiver Phone";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the app first starts the service; runService builds it once and reuses it for
     * every later intent.
     */
    ServiceController<WifiDirectTransferService> service;
    /**
     * Rises by one per delivered command, so the first command gets start id 1.
     */
    private int startId;
    /**
     * Kept in start order; close walks it backwards so the newest screen goes first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    Phones() {
        // Discovery goes to the loopback broadcast address, so both phones in this process hear
        // each other.
        System.setProperty("wifidirect.broadcast.address", "127.255.255.255");
        // Clears the static instance field so no database object from an earlier test carries
        // over.
        ReflectionHelpers.setStaticField(TransferDatabase.class, "instance", null);
        SPUtils.getInstance().clear(); // utilcode keeps its store across tests
        // Both progress singletons outlive a test, and tests wait on their overallStatus; a
        // leftover status could end such a wait at once.
        TransferProgressManager.getInstance().clear();
        ReceiveProgressManager.getInstance().clear();
        // The transfer service shows an overlay, which one test checks is attached.
        ShadowSettings.setCanDrawOverlays(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // "All files access", as the receive entry and the files tab ask for it on Android 11+
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Gives the public storage directories used by putData a volume to live on.
        ShadowEnvironment.addExternalDir("emulated");
    }

    /**
     * Without these, the media and contacts tabs ask for permission instead of listing rows; the
     * denied-contacts test relies on that.
     */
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
        /**
         * Inheritable, so only threads created after be() see its address; threads that already
         * exist keep what they had.
         */
        static final InheritableThreadLocal<WifiInfo> info = new InheritableThreadLocal<>();

        @Implementation
        protected WifiInfo getConnectionInfo() {
            // Threads no phone claimed get the shadow's default info.
            return info.get() != null ? info.get() : super.getConnectionInfo();
        }
    }

    /** The name and Wi-Fi address the next screen that starts discovery takes as its own. */
    void be(String name, String ip) throws Exception {
        // Unlike the Wi-Fi address, this name is process-wide: the latest be call sets it for both
        // phones.
        BluetoothAdapter.getDefaultAdapter().setName(name);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        PerPhoneWifi.info.set(info);
    }

    static File file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        byte[] data = new byte[size];
        // Seeded with the size, so each file's bytes are the same on every run, and files of
        // different sizes differ.
        new Random(size).nextBytes(data);
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** An image, a video, an audio file, an installed app, a contact and a document, as a phone holds them. */
    File[] putData() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // 300,000 bytes on disk, while its media row below says 1234, so a byte-for-byte check
        // fails if the sender trusts the indexed size.
        File photo = file(dcim, "photo.jpg", 300_000);
        File clip = file(dcim, "clip.mp4", 700_000);
        File song = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3", 50_000);
        // Under the cache dir, not external storage; it is reached only through the package's
        // sourceDir.
        File apk = file(new File(app.getCacheDir(), "apps"), "base.apk", 120_000);
        File doc = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "report.pdf", 4_321);
        // The rows map is static, so rows from an earlier test are dropped first.
        FileTabsTest.MediaCollections.rows.clear();
        FileTabsTest.MediaCollections.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED},
                {1L, "photo.jpg", photo.getAbsolutePath(), 1234L, 1700000000L}}); // indexed before the photo was edited
        FileTabsTest.MediaCollections.rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION},
                {2L, "clip.mp4", clip.getAbsolutePath(), clip.length(), 1700000050L, 65000L}});
        FileTabsTest.MediaCollections.rows.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATE_MODIFIED},
                {3L, "song.mp3", song.getAbsolutePath(), song.length(), 185000L, "歌手", "专辑", 1700000100L}});
        // Registered after the rows are in place, under the MediaStore authority the tabs query.
        Robolectric.setupContentProvider(FileTabsTest.MediaCollections.class, MediaStore.AUTHORITY);

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.notes";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        // Tab 2's row is found by this label, and the app arrives as 便签.apk.
        pkg.applicationInfo.nonLocalizedLabel = "便签";
        pkg.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(pkg);

        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
        // Lookup key lk7 must match the vCard URI registered below, or the contact has no vCard to
        // send.
        contacts.setResults(new Object[][]{{"7", "lk7", "张三", "13900000000", null}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "lk7"),
                new ByteArrayInputStream("BEGIN:VCARD\nVERSION:3.0\nFN:张三\nTEL:13900000000\nEND:VCARD\n".getBytes("UTF-8")));
        // Tests index this order: photo, clip, song, apk, document.
        return new File[]{photo, clip, song, apk, doc};
    }

    /**
     * Each call is a separate screen; a test calls it once per phone.
     */
    MainActivity home() {
        return start(MainActivity.class, null);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Recorded so leave and close can destroy it.
        screens.add(c);
        idle();
        return c.get();
    }

    /** A phone leaves a screen: it closes. */
    void leave(Activity screen) {
        for (ActivityController<?> c : screens) {
            // Identity match; a screen not opened through start is never closed here.
            if (c.get() == screen) {
                c.pause().stop().destroy();
            }
        }
        idle();
    }

    /** Both phones leave: every screen is closed, which ends their discovery and frees port 8888. */
    void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                // A screen already closed by leave can throw here; the loop still closes the rest.
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        idle();
    }

    /** Taps a view and builds the screen it starts (or returns null when it starts none). */
    <T extends Activity> T tap(Activity from, View view, Class<T> expected) {
        view.performClick();
        idle();
        // Taking the intent removes it, so a second check finds nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // Fails when the tap opened a different screen than expected.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    /** The sender: Home's 我要发送 opens the file picker, which starts waiting for a receiver. */
    FileSelectionActivity openSender(MainActivity home) throws Exception {
        // Must come before the tap, so the discovery threads the picker starts inherit this
        // address.
        be(SENDER, "127.0.0.2");
        FileSelectionActivity fsa = tap(home, home.findViewById(R.id.card_send), FileSelectionActivity.class);
        assertNotNull(fsa);
        // Real and looper time both move, letting background startup get going.
        pass(1000);
        await(() -> ReflectionHelpers.getField(fsa, "waitingServerSocket") != null); // it listens on port 8888
        return fsa;
    }

    /** Opens tab i as a user does and taps its select-all. */
    void selectAllIn(FileSelectionActivity fsa, int tab, int expectedRows) {
        ((ViewPager2) fsa.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        idle();
        // ViewPager2 tags its fragments "f" plus the item id, which equals the position here.
        View page = fsa.getSupportFragmentManager().findFragmentByTag("f" + tab).getView();
        RecyclerView rv = page.findViewById(R.id.recycler_view);
        // Rows load in the background; at least, since headers can add rows.
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= expectedRows);
        page.findViewById(R.id.tv_select_all).performClick();
        idle();
    }

    /** Opens tab i and taps the row showing text. */
    void tapRowIn(FileSelectionActivity fsa, int tab, String text) {
        ((ViewPager2) fsa.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        idle();
        RecyclerView rv = fsa.getSupportFragmentManager().findFragmentByTag("f" + tab).getView().findViewById(R.id.recycler_view);
        await(() -> row(rv, text) != null);
        row(rv, text).performClick();
        idle();
    }

    /** The six items of putData, chosen in the five tabs. */
    void chooseAll(FileSelectionActivity fsa) {
        selectAllIn(fsa, 0, 3); // one day's header, the photo and the clip
        // Song only; tab 2 is tapped by label, since it holds just the app; tabs 3 and 4 hold the
        // document and the contact.
        selectAllIn(fsa, 1, 1);
        tapRowIn(fsa, 2, "便签");
        selectAllIn(fsa, 3, 1);
        selectAllIn(fsa, 4, 1);
    }

    /** Waits for the receiver to connect, taps send and waits until the batch has gone. */
    TransferHistoryActivity send(FileSelectionActivity fsa, String end) {
        // The waiting banner hides once a receiver has connected.
        await(() -> fsa.findViewById(R.id.tv_waiting_receiver).getVisibility() == View.GONE);
        TransferHistoryActivity progress = tap(fsa, fsa.findViewById(R.id.tv_send), TransferHistoryActivity.class);
        // A null end returns right after the tap, for tests that act mid-transfer.
        if (end == null) {
            return progress;
        }
        await(() -> end.equals(TransferProgressManager.getInstance().snapshot().overallStatus));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the screen's next refresh
        return progress;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    String selectedCount(FileSelectionActivity fsa) {
        return ((TextView) fsa.findViewById(R.id.tv_selected_count)).getText().toString();
    }

    /** The receiver: Home's 我要接收 opens the discovery screen. */
    DeviceDiscoveryActivity discover(MainActivity home) throws Exception {
        be(RECEIVER, "127.0.0.3");
        DeviceDiscoveryActivity dda = tap(home, home.findViewById(R.id.card_receive), DeviceDiscoveryActivity.class);
        assertNotNull(dda);
        return dda;
    }

    /** The discovery screen lists the sender by name; a tap on it opens the waiting screen, which connects. */
    WaitingReceiveActivity openReceiver(MainActivity home) throws Exception {
        DeviceDiscoveryActivity dda = discover(home);
        RecyclerView list = dda.findViewById(R.id.recycler_view);
        // The row appears only once the sender's discovery reaches this screen.
        await(() -> row(list, SENDER) != null);
        row(list, SENDER).performClick();
        return waiting(dda);
    }

    WaitingReceiveActivity waiting(DeviceDiscoveryActivity dda) {
        idle();
        Intent next = shadowOf(dda).getNextStartedActivity();
        assertEquals(WaitingReceiveActivity.class.getName(), next.getComponent().getClassName());
        WaitingReceiveActivity wra = start(WaitingReceiveActivity.class, next);
        pass(3000); // its first connection attempt
        return wra;
    }

    /**
     * Only laid-out children are searched, so a row scrolled off screen is not found; null when
     * none matches.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean contains(View v, String text) {
        // Whole-text match, not substring.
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
        // Drains the queue; each call removes one started intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Built only on the first intent, so later intents reach the same instance, as on a
            // device.
            if (service == null) {
                service = Robolectric.buildService(WifiDirectTransferService.class, intent).create();
            }
            // Flags 0; start ids 1, 2, 3 and so on.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets time pass on the main looper as on a phone: its clock and the real one move together. */
    void pass(long millis) {
        // 100 ms steps rounded up: pass(1000) is 10 steps and pass(50) still one full step.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runService();
            try {
                // Real time passes too, so socket threads keep pace with the looper clock.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idle() {
        // Runs only tasks due now; the clock stays put.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents posted while idling reach the service in the same call.
        runService();
    }

    /** Runs the main looper (without moving its clock) until the condition holds; at most 30 s. */
    void await(BooleanSupplier condition) {
        // A real-clock deadline; looper time does not move here.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // Checked before each idle; a condition already true returns without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // Gives background threads time between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
