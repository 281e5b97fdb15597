/*
 * Runs whole user flows of the transfer app with a sending and a receiving phone built in one
 * Robolectric process by the Phones helper, which grants permissions, writes sample files, opens
 * screens, polls with await and is closed after each test. Each test drives the sender's
 * FileSelectionActivity and the receiver's WaitingReceiveActivity or DeviceDiscoveryActivity
 * through clicks and injected Wi-Fi P2P broadcasts. It then checks status texts, the bytes written
 * under StoragePathManager's per-type folders and the cards TransferHistoryActivity shows.
 * BackendRule provides the server the VIP test logs in to and pays against.
 */
package com.jalbedor.wifidirect.ui;

import static com.jalbedor.wifidirect.ui.Phones.SENDER;
import static com.jalbedor.wifidirect.ui.Phones.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.ui.UserLoginActivity;
import com.jalbedor.wifidirect.core.ConnectionStrategyManagerTest;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.utils.StoragePathManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** The app's main job on two phones in one process: choose files, find the sender, receive them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phones.PerPhoneWifi.class, ConnectionStrategyManagerTest.PeerDiscoveryShadow.class})
public class SendReceiveTest {
    // Its server field is used by the VIP test to mark an order paid, and closePayPage builds the
    // result intent the pay page would return.
    @Rule
    public BackendRule backend = new BackendRule();

    // JUnit makes a new test instance for each test method, so every test starts with its own pair
    // of phones.
    private final Phones phones = new Phones();

    @After
    public void tearDown() {
        // JUnit runs this after each test whether it passed or failed.
        phones.close();
    }

    // Looks up the received copy by name in the folder for its type, so a file filed under the
    // wrong type fails the exists check before any byte comparison.
    private static void assertArrived(File sent, FileType type, String name) throws Exception {
        // Both phones run in one process, so the sent source file and the received copy are
        // readable from here.
        File got = new File(StoragePathManager.getDirectoryForType(type), name);
        assertTrue(got + " arrived", got.exists());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));
    }

    // Returns null while the list has no laid-out row yet, which the await loops below treat as
    // not ready.
    private static View card(Activity history, int list) {
        return ((RecyclerView) history.findViewById(list)).getChildAt(0);
    }

    @Test
    public void filesChosenInTheTabsArriveWholeOverUdp() throws Exception {
        // Without these grants the media tabs and the contacts tab would list nothing to choose.
        phones.grantMediaAndContacts();
        // The returned array is indexed in the order the arrival checks below use: image, video,
        // audio, apk, then document.
        File[] data = phones.putData();
        MainActivity senderHome = phones.home();
        MainActivity receiverHome = phones.home();

        FileSelectionActivity fsa = phones.openSender(senderHome);
        phones.chooseAll(fsa);
        // Six counts the five files plus the one contact, which is sent as a vCard.
        assertEquals("6 个文件", phones.selectedCount(fsa));
        WaitingReceiveActivity wra = phones.openReceiver(receiverHome);
        // The receiver showing the sender's name proves it found the sending phone before anything
        // is sent.
        assertEquals(SENDER, text(wra, R.id.tv_remote_device));

        // The end status passed here is the text the first send card must reach; the history
        // screen the send lands on is returned.
        TransferHistoryActivity sending = phones.send(fsa, "发送完成");
        assertEquals("发送完成", text(card(sending, R.id.rv_send_records), R.id.tv_status));
        // The receiver finishes on its own schedule, so its status is polled rather than read
        // once.
        phones.await(() -> "接收完成！".equals(text(wra, R.id.tv_status)));

        assertArrived(data[0], FileType.IMAGE, "photo.jpg");
        assertArrived(data[1], FileType.VIDEO, "clip.mp4");
        assertArrived(data[2], FileType.AUDIO, "song.mp3");
        assertArrived(data[3], FileType.APK, "便签.apk");
        assertArrived(data[4], FileType.DOCUMENT, "report.pdf");
        // The contact arrives as a vCard file named after the contact, written as UTF-8 text.
        File vcard = new File(StoragePathManager.getDirectoryForType(FileType.CONTACT), "张三.vcf");
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:张三\nTEL:13900000000\nEND:VCARD\n",
                new String(Files.readAllBytes(vcard.toPath()), "UTF-8"));

        // Both histories, once the live cards are gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Built with no intent, the history screen opens on its sent tab; its card now comes from
        // the saved record, so it shows the saved success text instead of the live status.
        TransferHistoryActivity sent = phones.start(TransferHistoryActivity.class, null);
        phones.await(() -> card(sent, R.id.rv_send_records) != null);
        assertEquals("发送成功", text(card(sent, R.id.rv_send_records), R.id.tv_status));
        // Clicking the status area only queues an intent; Robolectric does not start the next
        // activity itself.
        wra.findViewById(R.id.fl_transfer_status).performClick();
        // Building the history screen from the intent the receiver queued makes it open on the tab
        // that intent asks for.
        TransferHistoryActivity received = phones.start(TransferHistoryActivity.class, shadowOf(wra).getNextStartedActivity());
        phones.await(() -> card(received, R.id.rv_records) != null);
        View got = card(received, R.id.rv_records);
        assertEquals("接收成功", text(got, R.id.tv_status));
        // The actual summary is the assertion message, so a mismatch shows the whole text.
        assertTrue(text(got, R.id.tv_summary), text(got, R.id.tv_summary).startsWith("从" + SENDER + "接收6个文件"));
    }

    @Test
    public void afterTheFirstSendOnlyAPaidVipSendsTheSecondBatch() throws Exception {
        phones.grantMediaAndContacts();
        File[] data = phones.putData();
        MainActivity senderHome = phones.home();
        MainActivity receiverHome = phones.home();
        FileSelectionActivity fsa = phones.openSender(senderHome);
        phones.selectAllIn(fsa, 3, 1);
        WaitingReceiveActivity wra = phones.openReceiver(receiverHome);
        // The first batch goes out normally; the pay dialog is only expected from the second send
        // on.
        phones.send(fsa, "发送完成");
        phones.await(() -> "接收完成！".equals(text(wra, R.id.tv_status)));

        // Not a VIP: 我要发送 and send both open the pay dialog, and nothing is sent
        senderHome.findViewById(R.id.card_send).performClick();
        // The dialog may be shown from a posted callback, so the test polls until it is both the
        // latest dialog and showing.
        phones.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(senderHome).getNextStartedActivity());
        // Dismissing it matters: getLatestDialog keeps returning this dialog, so the next wait can
        // pass only once a new dialog is showing.
        ShadowDialog.getLatestDialog().dismiss();
        phones.selectAllIn(fsa, 0, 3);
        fsa.findViewById(R.id.tv_send).performClick();
        phones.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(fsa).getNextStartedActivity());
        // The overall status is still the first batch's end status, which shows that no new task
        // was started by the refused send.
        assertEquals("发送完成", TransferProgressManager.getInstance().snapshot().overallStatus);

        // The user logs in and pays; the billing stand-in leaves the order unpaid until the test pays it
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the login screen started for a result, then builds it by hand, since
        // Robolectric only records the start.
        ShadowActivity.IntentForResult login = nextStarted(fsa, UserLoginActivity.class);
        UserLoginActivity loginScreen = Robolectric.buildActivity(UserLoginActivity.class, login.intent).setup().get();
        ((EditText) loginScreen.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) loginScreen.findViewById(R.id.et_password)).setText("123456");
        // Logs in with the phone number and password typed above against the backend server.
        loginScreen.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult payPage = nextStarted(fsa, com.jalbedor.ui.WebViewActivity.class);
        // The first return from the pay page comes while the order is still unpaid, so the user
        // info check finishes without making the user a VIP.
        shadowOf(fsa).receiveResult(payPage.intent, Activity.RESULT_OK, BackendRule.closePayPage(payPage.intent));
        // The GetUserInfo log line marks the point where the VIP check has finished, so the
        // assertion below does not read the flag too early.
        phones.await(() -> ShadowLog.getLogsForTag("VipPayHelper").stream().anyMatch(l -> l.msg.startsWith("GetUserInfo response")));
        assertFalse(SharedPUtils.getIsVip(fsa));
        // The order id travels in the pay page's intent, so the test marks exactly the order the
        // app created.
        backend.server.markPaid(payPage.intent.getStringExtra("orderId"));
        // Returning from the pay page a second time, now with the order paid, lets the user info
        // check set the VIP flag.
        shadowOf(fsa).receiveResult(payPage.intent, Activity.RESULT_OK, BackendRule.closePayPage(payPage.intent));
        phones.await(() -> SharedPUtils.getIsVip(fsa));

        // The same session carries the second batch
        fsa.findViewById(R.id.tv_send).performClick();
        // The status resets to the waiting text at once on the click, showing the new task started
        // synchronously in the same session.
        assertEquals("等待发送", TransferProgressManager.getInstance().snapshot().overallStatus);
        phones.await(() -> "发送完成".equals(TransferProgressManager.getInstance().snapshot().overallStatus));
        // The second batch reuses the same names, so arrival is checked against the same source
        // files.
        assertArrived(data[0], FileType.IMAGE, "photo.jpg");
        assertArrived(data[1], FileType.VIDEO, "clip.mp4");
    }

    /** The next screen of that type the activity started for a result. */
    private ShadowActivity.IntentForResult nextStarted(Activity activity, Class<?> type) {
        // A one-element array lets the lambda store the last intent it popped, since a lambda
        // cannot assign a local variable.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes each intent it returns, so screens of other
        // types started earlier are consumed and skipped until one of the wanted type appears.
        phones.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && type.getName().equals(started[0].intent.getComponent().getClassName()));
        return started[0];
    }

    // Sends through the app context, then idles so every receiver has run before the next step
    // reads the screen.
    private void broadcast(Intent intent) {
        phones.app.sendBroadcast(intent);
        phones.idle();
    }

    @Test
    public void wifiDirectSessionKeepsTheServiceAndOverlayWhileItLasts() throws Exception {
        // A returning user who allows location when the send page asks: the sender makes one group,
        // the receiver looks for peers
        phones.app.getSharedPreferences("file_transfer_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("first_enter_send_page", true).putBoolean("first_enter_discovery_page", true).apply();
        phones.grantMediaAndContacts();
        File[] data = phones.putData();
        MainActivity senderHome = phones.home();
        MainActivity receiverHome = phones.home();
        // The group counter is static and shared by all tests, so it is zeroed before this test
        // counts groups.
        ConnectionStrategyManagerTest.PeerDiscoveryShadow.groupsCreated = 0;
        phones.be(SENDER, "127.0.0.2");
        FileSelectionActivity fsa = phones.tap(senderHome, senderHome.findViewById(R.id.card_send), FileSelectionActivity.class);
        // Opening the send page must ask for fine location first.
        ShadowActivity.PermissionsRequest asked = shadowOf(fsa).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(phones.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not call back after a permission request, so the grant is delivered to
        // the activity by hand.
        fsa.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        phones.pass(1000);
        // The waiting server socket is a private field read by reflection; it being set means the
        // sender is listening.
        phones.await(() -> ReflectionHelpers.getField(fsa, "waitingServerSocket") != null);
        // Exactly one group must have been made for the session, not one per retry.
        assertEquals(1, ConnectionStrategyManagerTest.PeerDiscoveryShadow.groupsCreated);
        phones.selectAllIn(fsa, 0, 3);

        DeviceDiscoveryActivity dda = phones.discover(receiverHome);
        // The sender appears to the receiver as this single peer in a peers-changed broadcast.
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = SENDER;
        owner.deviceAddress = "02:00:00:00:00:01";
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(owner)))));
        RecyclerView list = dda.findViewById(R.id.recycler_view);
        phones.await(() -> Phones.row(list, SENDER) != null);
        Phones.row(list, SENDER).performClick();
        phones.idle();
        // Tapping the peer row sends a connection request and shows its status text.
        assertEquals("连接请求已发送...", text(dda, R.id.tv_status));

        // The group forms; its owner, the sender, is at 127.0.0.1
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // The connected network info together with the formed group info is what leads the
        // receiver to connect to the owner's address.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        // waiting returns the WaitingReceiveActivity the discovery screen moves on to once
        // connected.
        WaitingReceiveActivity wra = phones.waiting(dda);

        phones.send(fsa, "发送完成");
        phones.await(() -> "接收完成！".equals(text(wra, R.id.tv_status)));
        assertArrived(data[0], FileType.IMAGE, "photo.jpg");
        assertArrived(data[1], FileType.VIDEO, "clip.mp4");

        // The foreground service holds its notification and the overlay while the session lasts
        assertNotNull(phones.service);
        // The last foreground notification shows the service kept itself in the foreground with
        // its title.
        Notification n = shadowOf(phones.service.get()).getLastForegroundNotification();
        assertEquals("正在传输文件", n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(phones.service.get()).isForegroundStopped());
        // The overlay manager and its view are private fields of the service, reached by
        // reflection.
        Object overlay = ReflectionHelpers.getField(phones.service.get(), "floatingWindowManager");
        assertTrue(((View) ReflectionHelpers.getField(overlay, "floatingView")).isAttachedToWindow());
        // it ends on the completion, after the last progress updates
        assertEquals("传输完成", ((android.widget.TextView) ReflectionHelpers.getField(overlay, "tvStatus")).getText().toString());
    }

    @Test
    public void theReceiverLeavingMidTransferFailsTheSend() throws Exception {
        // A large file in Downloads keeps the send running long enough for the receiver to leave
        // mid-transfer.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(downloads, "movie.mkv"), "rw")) {
            // setLength sizes the file to 512 MiB without writing its bytes.
            f.setLength(512L * 1024 * 1024);
        }
        MainActivity senderHome = phones.home();
        MainActivity receiverHome = phones.home();
        FileSelectionActivity fsa = phones.openSender(senderHome);
        phones.selectAllIn(fsa, 3, 1);
        WaitingReceiveActivity wra = phones.openReceiver(receiverHome);
        // No expected end status is given, since this send is meant to fail.
        phones.send(fsa, null);
        // Waits until bytes are flowing before the receiver leaves, so the failure happens
        // mid-transfer.
        phones.await(() -> "正在接收".equals(ReceiveProgressManager.getInstance().snapshot().overallStatus));

        // Backing out asks for confirmation; the positive button confirms leaving.
        wra.findViewById(R.id.iv_back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phones.await(() -> "发送失败".equals(TransferProgressManager.getInstance().snapshot().overallStatus));
        // Gives the sender time to save its failed record before the history screen reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TransferHistoryActivity sent = phones.start(TransferHistoryActivity.class, null);
        phones.await(() -> card(sent, R.id.rv_send_records) != null);
        // The failure must be saved to history, not only shown live.
        assertEquals("发送失败", text(card(sent, R.id.rv_send_records), R.id.tv_status));
    }

    @Test
    public void aSenderThatLeavesIsDroppedAndTheDiscoveryListShowsItsEmptyState() throws Exception {
        MainActivity senderHome = phones.home();
        MainActivity receiverHome = phones.home();
        FileSelectionActivity fsa = phones.openSender(senderHome);
        DeviceDiscoveryActivity dda = phones.discover(receiverHome);
        RecyclerView list = dda.findViewById(R.id.recycler_view);
        phones.await(() -> Phones.row(list, SENDER) != null);

        phones.leave(fsa);
        // Binding port 8888 succeeds only when nothing holds it, so this throws if the sender's
        // listener were still open.
        new java.net.ServerSocket(8888).close(); // its listener went with it
        // Polls because the peer is dropped only after discovery notices the sender is gone.
        phones.await(() -> dda.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // After the list empties, the screen goes back to its searching status.
        assertEquals("正在搜索设备...", text(dda, R.id.tv_status));
    }

    @Test
    public void aDeniedContactsPermissionLeavesTheContactsTabEmptyWithItsMessage() throws Exception {
        // No permissions are granted in this test, so each tab has to ask for its own.
        FileSelectionActivity fsa = phones.openSender(phones.home());
        // each tab asks for what it shows: the second tab (音频) for audio only
        ((ViewPager2) fsa.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        phones.idle();
        assertEquals(Collections.singletonList(Manifest.permission.READ_MEDIA_AUDIO),
                java.util.Arrays.asList(shadowOf(fsa).getLastRequestedPermission().requestedPermissions));
        ((ViewPager2) fsa.findViewById(R.id.view_pager)).setCurrentItem(4, false);
        phones.idle();
        // Page 4 is the contacts tab, which asks for contacts alone.
        ShadowActivity.PermissionsRequest asked = shadowOf(fsa).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.READ_CONTACTS), java.util.Arrays.asList(asked.requestedPermissions));
        // The denial is delivered by hand, as Robolectric does not answer permission requests
        // itself.
        fsa.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        phones.idle();
        assertEquals("联系人权限被拒绝，无法访问联系人", ShadowToast.getTextOfLatestToast());
        // ViewPager2's fragment adapter tags each page's fragment with "f" plus its item id, so
        // "f4" is the contacts page.
        RecyclerView contacts = fsa.getSupportFragmentManager().findFragmentByTag("f4").getView().findViewById(R.id.recycler_view);
        assertEquals(0, contacts.getAdapter().getItemCount());
    }
}
