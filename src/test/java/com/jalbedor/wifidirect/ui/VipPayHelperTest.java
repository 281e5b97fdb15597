/*
 * Checks VipPayHelper's plan dialog and payment flow against BackendRule, whose await,
 * closePayPage and toastText helpers the tests use. The helper runs on a bare activity. The tests
 * drive the login screen it starts and hand that screen's result back by calling onActivityResult
 * themselves. They then check the next started activity, the helper's log lines, stored user state
 * and EventBus registration. A gateway test points the backend.url property at a local HttpServer
 * that answers every request with an HTML page.
 */
package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.ui.UserLoginActivity;
import com.jalbedor.ui.WebViewActivity;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class VipPayHelperTest {
    /**
     * A new backend for each test.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Polls until Robolectric reports a started-for-result activity. Each call takes that intent
     * off the queue, so consecutive calls return consecutive launches. The one-element array lets
     * the lambda hand the value out.
     */
    private static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BackendRule.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test
    public void plansLoginGateThenUnpaidPayment() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VipPayHelper helper = new VipPayHelper(host);
        helper.show();
        BackendRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's price list holds three plans.
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.rv_prices)).getAdapter().getItemCount());

        // not logged in: paying opens the login screen first
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult login = nextStarted(host);
        assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is built from the helper's own intent, so it runs as if launched by it.
        UserLoginActivity loginScreen = Robolectric.buildActivity(UserLoginActivity.class, login.intent).setup().get();
        ((EditText) loginScreen.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) loginScreen.findViewById(R.id.et_password)).setText("123456");
        // Signs in against the rule's backend with the typed phone and password.
        loginScreen.findViewById(R.id.btn_login).performClick();

        // the login event resumes the payment: WeChat H5 for the first (annual) plan
        ShadowActivity.IntentForResult pay = nextStarted(host);
        // With no second button press, the next launch is the pay page.
        assertEquals(WebViewActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals("wx", pay.intent.getStringExtra("payType"));
        // the login screen's own result follows its event: no second plan dialog
        helper.onActivityResult(login.requestCode, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        // Exactly one fetchPrices log line means the login result did not reload the plans.
        assertEquals(1, ShadowLog.getLogsForTag("VipPayHelper").stream().filter(l -> l.msg.startsWith("fetchPrices")).count());
        Intent result = BackendRule.closePayPage(pay.intent);
        // The default of true makes a missing extra fail this check as well.
        assertFalse(result.getBooleanExtra("isSuccess", true));

        helper.onActivityResult(pay.requestCode, Activity.RESULT_OK, result);
        // Waits for the user info request that follows the pay result.
        BackendRule.await(() -> ShadowLog.getLogsForTag("VipPayHelper").stream().anyMatch(l -> l.msg.startsWith("GetUserInfo response")));
        assertTrue(SharedPUtils.getUserSuccess(host));
        // Logged in but not VIP, because the payment was not completed.
        assertFalse(SharedPUtils.getIsVip(host));
    }

    /**
     * Shows the helper's dialog and waits until it is the latest AlertDialog.
     */
    private static AlertDialog planDialog(VipPayHelper helper) {
        helper.show();
        BackendRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCancelledLoginEndsTheHelpersSubscription() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VipPayHelper helper = new VipPayHelper(host);
        planDialog(helper).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult login = nextStarted(host);
        UserLoginActivity loginScreen = Robolectric.buildActivity(UserLoginActivity.class, login.intent).setup().get();
        // Backing out of login without signing in.
        loginScreen.findViewById(R.id.iv_back).performClick();
        helper.onActivityResult(login.requestCode, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        // After the cancelled login's result, the helper must no longer be an EventBus subscriber.
        assertFalse(EventBus.getDefault().isRegistered(helper));
    }

    @Test
    public void aPayAnswerThatIsNoJsonEndsWithAToast() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Logs in first through a standalone login screen, so the dialog's positive button goes
        // straight to payment.
        UserLoginActivity loginScreen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) loginScreen.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) loginScreen.findViewById(R.id.et_password)).setText("123456");
        loginScreen.findViewById(R.id.btn_login).performClick();
        BackendRule.await(() -> SharedPUtils.getUserSuccess(host));
        AlertDialog dialog = planDialog(new VipPayHelper(host));

        // a gateway in front of the pay endpoint answers with its own page
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        // The pay request is expected to reach this server through the backend.url property.
        System.setProperty("backend.url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            BackendRule.await(() -> "支付数据异常".equals(BackendRule.toastText()));
        } finally {
            // Stopped in finally so the server goes away even when the wait fails.
            gateway.stop(0);
        }
        // The bad answer must end in the toast only, with no pay page started.
        assertNull(shadowOf(host).getNextStartedActivity()); // no pay page
    }
}
