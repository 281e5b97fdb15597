package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VipPayHelperTest {
    @Rule
    public BackendRule backend = new BackendRule();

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
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.rv_prices)).getAdapter().getItemCount());

        // not logged in: paying opens the login screen first
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult login = nextStarted(host);
        assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        UserLoginActivity loginScreen = Robolectric.buildActivity(UserLoginActivity.class, login.intent).setup().get();
        ((EditText) loginScreen.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) loginScreen.findViewById(R.id.et_password)).setText("123456");
        loginScreen.findViewById(R.id.btn_login).performClick();

        // the login event resumes the payment: WeChat H5 for the first (annual) plan
        ShadowActivity.IntentForResult pay = nextStarted(host);
        assertEquals(WebViewActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals("wx", pay.intent.getStringExtra("payType"));
        Intent result = BackendRule.closePayPage(pay.intent);
        assertFalse(result.getBooleanExtra("isSuccess", true));

        helper.onActivityResult(pay.requestCode, Activity.RESULT_OK, result);
        BackendRule.await(() -> ShadowLog.getLogsForTag("VipPayHelper").stream().anyMatch(l -> l.msg.startsWith("GetUserInfo response")));
        assertTrue(SharedPUtils.getUserSuccess(host));
        assertFalse(SharedPUtils.getIsVip(host));
    }
}
