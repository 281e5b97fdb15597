/*
 * Starts the app the way the launcher does, then starts every activity the manifest declares, then
 * taps the Home tab's entries and checks which screen each one starts or which dialog it shows. A
 * backend rule answers the network calls. The utilcode store is cleared after each test because it
 * outlives the test. Main-looper idling after each tap lets posted work run before the next
 * started intent is read from the activity's shadow. Later tests cover the VIP expiry reminder,
 * the Home fragment coming back from the back stack, a delayed Wi-Fi recheck after leaving Home,
 * and a cancelled login reaching the pay helper.
 */
package com.jalbedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.wifidirect.core.ConnectionStrategyManagerTest;
import com.jalbedor.wifidirect.ui.DeviceDiscoveryActivity;
import com.jalbedor.wifidirect.ui.FileSelectionActivity;
import com.jalbedor.wifidirect.ui.TransferHistoryActivity;
import com.syritec.qianyi.bean.UserInfo;
import com.blankj.utilcode.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** The start, every screen of the manifest, and the Home tab's entries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectionStrategyManagerTest.PeerDiscoveryShadow.class)
public class MainScreensTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The Robolectric application, used for the package manager, the system services and the
     * stored settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearStore() {
        SPUtils.getInstance().clear(); // utilcode keeps its store across tests
    }

    /**
     * Builds MainActivity through create, start and resume, then idles so the Home fragment's
     * posted work has run.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns the next activity the tap started, or null if it started none. Each read takes that
     * intent off the shadow's queue, so a second read after one tap finds nothing.
     */
    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheHomeTab() {
        // The package manager's launch intent for this app, so the splash screen gets the intent
        // the launcher would send.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // SplashActivity starts MainActivity and finishes itself during setup, with no idling
        // needed.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the intent Splash sent, so any extras it carries are used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof MainFragment);
        assertEquals("我要发送", ((TextView) main.findViewById(R.id.card_send)).getText().toString());
    }

    @Test
    public void everyActivityInTheManifestStartsWithItsLayout() throws Exception {
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A floor on the count, so the loop below cannot pass by finding no activities.
        assertTrue(activities.length >= 18);
        for (ActivityInfo info : activities) {
            // Every screen gets the same intent carrying every extra any caller sends; each screen
            // reads only its own keys.
            Intent intent = new Intent(context, Class.forName(info.name));
            // the extras each screen's callers give
            intent.putExtra("kfNumber", "kefusj0");
            intent.putExtra("url", "https://docs.vipcenter.example/agreement.html");
            intent.putExtra("title_name", "用户协议");
            intent.putExtra("extra_url", "https://downloads.example/app.apk");
            intent.putExtra("payUri", "https://pay.shop.example/h5");
            intent.putExtra("payType", "wx");
            intent.putExtra("orderId", "T1");
            intent.putExtra("type", "memberVip");
            intent.putExtra("goodsMoney", 66.0);
            intent.putExtra("tab", "received");
            intent.putExtra("remote_device", "Sender Phone");
            intent.putExtra("group_owner_address", "127.0.0.1");
            intent.putExtra("connection_type", "udp");
            UserInfo peer = new UserInfo();
            peer.setIp("127.0.0.3");
            peer.setAlias("Receiver Phone");
            // The same peer is sent both as a single parcelable and as a one-element list, for
            // screens that take one receiver or many.
            intent.putExtra("info", peer);
            intent.putExtra("users", new ArrayList<>(Collections.singletonList(peer)));
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // A screen that finishes itself during setup is not asked for a layout.
            if (!controller.get().isFinishing()) {
                ViewGroup content = controller.get().findViewById(android.R.id.content);
                assertTrue(info.name + " shows its layout", content.getChildCount() > 0);
            }
            // Each screen is torn down before the next one starts, and the idle runs what destroy
            // posted.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void homeEntriesOpenTheirScreens() {
        MainActivity main = startMain();

        assertEquals(TransferHistoryActivity.class.getName(),
                clickAndGetStarted(main, R.id.iv_history).getComponent().getClassName());
        Intent share = clickAndGetStarted(main, R.id.iv_share);
        assertEquals(ShareQrActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://downloads.example/app.apk", share.getStringExtra("extra_url"));

        // the VIP entry: login first, the VIP page once logged in
        assertEquals(UserLoginActivity.class.getName(),
                clickAndGetStarted(main, R.id.iv_ad_free).getComponent().getClassName());
        // Marks the user as logged in, so the second tap on the same entry opens the VIP page.
        SharedPUtils.setUserSuccess(context, true);
        assertEquals(MemberVipActivity.class.getName(),
                clickAndGetStarted(main, R.id.iv_ad_free).getComponent().getClassName());

        // 我要发送 with Wi-Fi off: the code's Wi-Fi dialog, nothing started
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the send tap stops at the dialog.
        wifi.setWifiEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        main.findViewById(R.id.card_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Null means the tap started no screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // Closed so that a later dialog lookup does not find this one.
        dialog.dismiss();

        // Wi-Fi on: 我要发送 opens the file picker; with all-files access 我要接收 and scan open the discovery
        wifi.setWifiEnabled(true);
        assertEquals(FileSelectionActivity.class.getName(),
                clickAndGetStarted(main, R.id.card_send).getComponent().getClassName());
        // An external storage directory plus an allowed MANAGE_EXTERNAL_STORAGE op give the app
        // all-files access.
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(DeviceDiscoveryActivity.class.getName(),
                clickAndGetStarted(main, R.id.card_receive).getComponent().getClassName());
        // Scan is tapped on a freshly started MainActivity.
        assertEquals(DeviceDiscoveryActivity.class.getName(),
                clickAndGetStarted(startMain(), R.id.iv_scan).getComponent().getClassName());
    }

    @Test
    public void vipExpiryReminderShowsOnTheMainScreen() {
        // A VIP whose expiry is 24 hours from now, written in the same date form the app stores.
        SharedPUtils.setIsVip(context, true);
        SharedPUtils.setVipExpire(context, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
        MainActivity main = startMain();
        // Two seconds of looper time let a delayed reminder appear.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The renewal view tells the reminder apart from other dialogs.
        assertNotNull(dialog.findViewById(R.id.tv_renewal));
    }

    @Test
    public void theHomeTabComesBackFromTheBackStack() {
        MainActivity main = startMain();
        // another page over Home on the back stack: Home's view goes, the fragment stays
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, new MineFragment()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // popBackStackImmediate returns true only when there was an entry to pop, and card_send is
        // found only if Home's view was built again.
        assertTrue(main.getSupportFragmentManager().popBackStackImmediate());
        assertEquals("我要发送", ((TextView) main.findViewById(R.id.card_send)).getText().toString());
    }

    @Test
    public void leavingHomeWhileTheAppSwitchesWifiOnShowsNothingLater() {
        MainActivity main = startMain();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        // below Android 10 the app switches Wi-Fi on itself and looks again 1.5 s later
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // SDK_INT is a static field set by reflection; the finally puts back 35 even if the click
        // throws, so later code sees the usual level.
        try {
            main.findViewById(R.id.card_send).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        wifi.setWifiEnabled(false); // still coming on
        main.findViewById(R.id.rb_my).performClick(); // the user leaves Home for 我的
        // Two seconds run past the 1.5 s recheck that the send tap scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Mine is still shown: the recheck that ran after Home was left neither switched the
        // screen nor threw.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof MineFragment);
    }

    @Test
    public void aLoginCancelledFromHomesVipDialogReachesItsHelper() {
        // after the first send, a user who isn't VIP gets the pay dialog on 我要发送
        SPUtils.getInstance().put("first_send_done", true);
        MainActivity main = startMain();
        main.findViewById(R.id.card_send).performClick();
        // The pay dialog appears only after network work, so the test polls for an AlertDialog
        // rather than idling once.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the polling lambda store what it found, since a lambda may only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BackendRule.await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult login = started[0];
        assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // the user backs out of the login screen: its result reaches the helper, which lets go
        UserLoginActivity loginScreen = Robolectric.buildActivity(UserLoginActivity.class, login.intent).setup().get();
        loginScreen.findViewById(R.id.iv_back).performClick();
        // Hands the login screen's result code and intent back to MainActivity, as if the system
        // had returned them.
        shadowOf(main).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        // The helper lives in a private field of the Home fragment and is read by reflection.
        Object helper = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.fl_content), "vipPayHelper");
        // Once the cancelled login has reached it, the helper is no longer registered on the
        // EventBus.
        assertFalse(EventBus.getDefault().isRegistered(helper));
    }
}
