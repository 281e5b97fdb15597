/*
 * Robolectric tests that drive the Mine tab of MainActivity the way a user reaches it and then
 * check the views, the stored login and VIP fields, the intents started and what the backend
 * recorded. Each test opens the tab through openMineTab, which goes through SplashActivity first.
 * The click helpers idle the main looper after each click, so work the app posts has run before
 * the asserts. Shared preferences, AdManager's static ad-free flag and the default EventBus
 * outlive a single test, so tests that depend on them reset them or register and unregister their
 * own subscribers.
 */
package com.jalbedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.bean.EventMessage;
import com.jalbedor.lib.ui.ad.IndividuationActivity;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.snmi_sugg.SuggestionActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The Mine tab as a user reaches it: the launcher, then 我的. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    /**
     * backend.server is the server the app's login, pay and feedback calls reach here; the static
     * await polls a condition and toastText reads the latest toast.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The application context gives the package manager, both cache directories and the clipboard
     * service used below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so tests can pause, stop, restart and resume this same MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * MainActivity is built from the intent the splash page actually started, so it gets the same
     * extras as a real launch; the click then selects the Mine tab.
     */
    private void openMineTab() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        click(R.id.rb_my);
    }

    /**
     * performClick runs the listener at once, and idling the main looper then runs anything it
     * posted before the caller asserts.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the next started activity is of class cls, and returns its intent so the caller
     * can build that page with the same extras.
     */
    private Intent clickAndGetStarted(int id, Class<?> cls) {
        click(id);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return started;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * getCreatedFromResId gives the resource id the drawable came from, so it can be compared with
     * R.mipmap ids.
     */
    private int imageRes(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The user signs in on the login page the tab opened; returns the finished page. */
    private static UserLoginActivity signIn(Intent login) {
        // The page is built from the tab's own intent. This phone and password are accepted by the
        // server, and the page finishes only after a successful sign-in, so the await doubles as
        // the success check.
        UserLoginActivity page = Robolectric.buildActivity(UserLoginActivity.class, login).setup().get();
        ((EditText) page.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) page.findViewById(R.id.et_password)).setText("123456");
        page.findViewById(R.id.btn_login).performClick();
        BackendRule.await(page::isFinishing);
        return page;
    }

    /** The tab asks for a login with a result; the page's result goes back to the activity. */
    private Intent loginForResultThenVip(int entry) {
        // Logged out, the entry starts the login page for a result rather than the target page.
        click(entry);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login intent is queued among the plain started activities too; clearing them leaves
        // only what the result handling starts.
        shadowOf(main).clearNextStartedActivities();
        UserLoginActivity page = signIn(login.intent);
        // Handing the page's result code and intent to main runs its result handling as the system
        // would, and the idle lets it finish.
        shadowOf(main).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the intent started in answer to the result, or null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void signInFromTheTabShowsTheUserAndGetUserInfoSetsVip() throws Exception {
        com.blankj.utilcode.util.SPUtils.getInstance().clear(); // no ad-free time left from another test
        // AdManager's static flag survives other tests; false lets the banner show.
        AdManager.isAdFree = false;
        // With is_open_ad set ads are on; AdUtilsTest shows that no banner appears once this key
        // is cleared.
        SPStaticUtils.put("is_open_ad", true);
        openMineTab();
        // past the banner's one-load-a-second filter, the tab's own banner: its close button sits beside it
        SPStaticUtils.put("ad_banner_start_time", System.currentTimeMillis() - 2000);
        // Pausing and resuming makes the tab ask for its banner again, now with the older start
        // time.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_close).getVisibility());
        // Logged out: the name line reads 点击登录 and the logout entry is hidden.
        assertEquals("点击登录", text(R.id.tv_device_name));
        assertEquals(View.GONE, main.findViewById(R.id.tv_logout).getVisibility());

        Intent login = clickAndGetStarted(R.id.ll_user, UserLoginActivity.class);
        // The tab is stopped while the login page is in front, as it would be on a device.
        controller.pause().stop();
        signIn(login);
        // the MessageEvent("登录成功") refresh
        assertEquals(Build.MODEL, text(R.id.tv_device_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_logout).getVisibility());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPUtils.getIsVip(main));
        assertEquals(View.GONE, main.findViewById(R.id.iv_vip_icon).getVisibility());
        // Signed in but not VIP: no VIP icon, and the open-VIP image is mine_open_vip.
        assertEquals(R.mipmap.mine_open_vip, imageRes(R.id.iv_open_vip));

        // the user buys the annual plan elsewhere; the test pays the order
        String token = SharedPUtils.getUserLogin(main).getToken();
        // Orders goodsId 2 for the signed-in token, the plan the later asserts name the annual
        // one.
        Request order = new Request.Builder().url(backend.server.url() + "/pay/wxvippay")
                .post(new FormBody.Builder().add("token", token).add("goodsId", "2").build()).build();
        try (Response r = new OkHttpClient().newCall(order).execute()) {
            String body = r.body().string();
            // The regex keeps only the tradeNo of the form T plus digits, e.g. a body holding
            // "tradeNo":"T17" gives T17; markPaid then marks that order paid on the server.
            backend.server.markPaid(body.replaceAll(".*\"tradeNo\":\"(T\\d+)\".*", "$1"));
        }
        // back on the tab, GetUserInfo tells the VIP
        controller.pause().resume();
        BackendRule.await(() -> main.findViewById(R.id.iv_vip_icon).getVisibility() == View.VISIBLE);
        assertTrue(SharedPUtils.getIsVip(main));
        // An annual plan is VIP but not lifetime VIP, and the open-VIP image switches to mine_vip.
        assertFalse(SharedPUtils.getIsVipLife(main));
        assertEquals("您已经是年度VIP会员", SharedPUtils.getVipName(main));
        assertEquals(R.mipmap.mine_vip, imageRes(R.id.iv_open_vip));
    }

    @Test
    public void vipEntriesOpenTheVipPageAfterLoginOnTheTabThatAsked() {
        openMineTab();
        // The open-VIP entry goes through login first; the VIP page then gets kfNumber kefusj0.
        Intent vip = loginForResultThenVip(R.id.iv_open_vip);
        assertEquals(MemberVipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("kefusj0", vip.getStringExtra("kfNumber"));
        // logged in: straight to the VIP page
        clickAndGetStarted(R.id.iv_open_vip, MemberVipActivity.class);

        // Home's 会员 entry, logged out again
        SharedPUtils.setUserSuccess(main, false);
        click(R.id.rb_home);
        assertEquals(MemberVipActivity.class.getName(), loginForResultThenVip(R.id.iv_ad_free).getComponent().getClassName());

        // a login page closed without signing in opens nothing
        SharedPUtils.setUserSuccess(main, false);
        click(R.id.iv_ad_free);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // After a cancelled login the activity starts nothing, so the queue is empty.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void clearCacheShowsTheSizeThenZero() throws Exception {
        // With external storage mounted getExternalCacheDir gives a directory, so both caches are
        // counted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File file : new File[] {new File(context.getCacheDir(), "a.tmp"), new File(context.getExternalCacheDir(), "b.tmp")}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Two files of 1536 bytes make 3072 bytes, which is 3072 / 1024 = 3.00 KB.
                out.write(new byte[1536]);
            }
        }
        openMineTab();
        assertEquals("3.00 KB", text(R.id.tv_size));
        click(R.id.ll_cache);
        assertEquals("0 B", text(R.id.tv_size));
        // Clearing empties the internal cache directory itself, not just the size label.
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void agreementPrivacyAndIcpOpenTheirPages() {
        openMineTab();
        // Each row pairs a toolbar title with the address that page must load, in the same order
        // as entries.
        String[][] pages = {
                {"用户协议", "https://docs.vipcenter.example/agreement.html"},
                {"隐私政策", "https://docs.vipcenter.example/privacy.html"}};
        int[] entries = {R.id.ll_agreement, R.id.ll_privacy};
        for (int i = 0; i < entries.length; i++) {
            // The agreement and privacy entries open the login module's CommonWebViewActivity; the
            // ICP entry below opens the base library's class of the same name.
            Intent intent = clickAndGetStarted(entries[i], com.jalbedor.login.ui.activity.CommonWebViewActivity.class);
            Activity page = Robolectric.buildActivity(com.jalbedor.login.ui.activity.CommonWebViewActivity.class, intent).setup().get();
            assertEquals(pages[i][0], ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
            // Each page is built from the intent the tab started, so its title and loaded address
            // come from that intent's extras.
            assertEquals(pages[i][1], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        Intent icp = clickAndGetStarted(R.id.ll_ipc, com.jalbedor.baselibrary.activity.CommonWebViewActivity.class);
        Activity page = Robolectric.buildActivity(com.jalbedor.baselibrary.activity.CommonWebViewActivity.class, icp).setup().get();
        assertEquals("https://beian.miit.gov.cn/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void feedbackFromTheTabReachesTheServer() {
        openMineTab();
        Intent intent = clickAndGetStarted(R.id.ll_feedback, SuggestionActivity.class);
        SuggestionActivity page = Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
        // The feedback page shows the customer-service number it was given.
        assertEquals("客服号：客服号", ((TextView) page.findViewById(R.id.tv_kf_number)).getText().toString());
        ((EditText) page.findViewById(R.id.et_content)).setText("希望支持断点续传");
        page.findViewById(R.id.btn_submit).performClick();
        // Submitting is asynchronous; the success toast appears only after the server answers.
        BackendRule.await(() -> "提交成功，感谢您的反馈".equals(BackendRule.toastText()));
        // The server holds exactly one suggestion, with the text typed above.
        assertEquals("[希望支持断点续传]", backend.server.suggestions().toString());
    }

    @Test
    public void skinEntryOpensIndividuation() {
        openMineTab();
        clickAndGetStarted(R.id.ll_individuation, IndividuationActivity.class);
    }

    @Test
    public void contactUsCopiesTheEmail() {
        openMineTab();
        click(R.id.ll_contact_us);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button copies the contact address; the clipboard's first item must hold it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support@mail.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void logoutAndWriteOffClearTheFiveStoredFields() {
        openMineTab();
        // Both entries are checked the same way, each starting from a freshly stored lifetime-VIP
        // login.
        for (int entry : new int[] {R.id.tv_logout, R.id.tv_wirteoff}) {
            SharedPUtils.setUserSuccess(main, true);
            SharedPUtils.setIsVip(main, true);
            SharedPUtils.setIsVipLife(main, true);
            SharedPUtils.setVipExpire(main, "2099-01-01 00:00:00");
            SharedPUtils.setVipName(main, "您已经是终身VIP会员");
            // the tab refreshes as after a sign-in
            EventBus.getDefault().post(new MessageEvent("登录成功"));
            assertEquals(View.VISIBLE, main.findViewById(entry).getVisibility());

            // Either entry must clear all five fields, reset the name line and hide itself.
            click(entry);
            assertFalse(SharedPUtils.getUserSuccess(main));
            assertFalse(SharedPUtils.getIsVip(main));
            assertFalse(SharedPUtils.getIsVipLife(main));
            assertEquals("", SharedPUtils.getVipExpire(main));
            assertEquals("", SharedPUtils.getVipName(main));
            assertEquals("点击登录", text(R.id.tv_device_name));
            assertEquals(View.GONE, main.findViewById(entry).getVisibility());
        }
    }

    /**
     * Records the text of every EventMessage posted while registered; onEvent must be public for
     * EventBus to find it.
     */
    public static class HideAd {
        public final List<String> messages = new ArrayList<>();

        @Subscribe
        public void onEvent(EventMessage msg) {
            messages.add(msg.getMessage());
        }
    }

    @Test
    public void adFreeEntryWatchesTheVideoAndHidesAds() {
        // The flag is static and may be left set by another test.
        AdManager.isAdFree = false;
        HideAd hideAd = new HideAd();
        // The default EventBus is shared by all tests, so the finally block unregisters this
        // subscriber.
        EventBus.getDefault().register(hideAd);
        try {
            openMineTab();
            click(R.id.ll_ad_free);
            AlertDialog count = (AlertDialog) ShadowDialog.getLatestDialog();
            // The count dialog reports zero videos watched today before the first one.
            assertTrue(((TextView) count.findViewById(android.R.id.message)).getText().toString().contains("今日已观看 0 次视频"));
            count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the rewarded video plays; the user closes it at the end
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();

            // One full video posts exactly one hide_ad message, raises today's count to 1, turns
            // ad-free on and shows the reward toast.
            assertEquals("[hide_ad]", hideAd.messages.toString());
            assertEquals(1, AdManager.getTodayAdCount());
            assertTrue(AdManager.isAdFree());
            assertEquals("恭喜您获得免广告奖励", BackendRule.toastText());
        } finally {
            EventBus.getDefault().unregister(hideAd);
        }
    }
}
