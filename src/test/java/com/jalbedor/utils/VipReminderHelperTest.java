/*
 * Tests which reminder, if any, VipReminderHelper.showReminderDialog shows for the VIP flag,
 * lifetime flag and expiry time stored for the activity.
 */
package com.jalbedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.jalbedor.R;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.view.VipRenewalReminderDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VipReminderHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Stores an expiry of now plus days in the yyyy-MM-dd HH:mm:ss form; the VIP flag is set only
     * for a positive days.
     */
    private void storeVipExpiringInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        SharedPUtils.setIsVip(activity, days > 0);
        SharedPUtils.setVipExpire(activity, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(c.getTime()));
    }

    private String shownTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing VipRenewalReminderDialog; its title tells which
        // reminder was chosen.
        assertTrue(dialog instanceof VipRenewalReminderDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void remindsExpiredAndExpiringVip() {
        // Two days past, the VIP flag is false yet the expired reminder is shown.
        storeVipExpiringInDays(-2);
        VipReminderHelper.showReminderDialog(activity);
        assertEquals("会员已过期", shownTitle());

        ShadowDialog.getLatestDialog().dismiss();
        // One day ahead, the reminder says the membership is about to end.
        storeVipExpiringInDays(1);
        VipReminderHelper.showReminderDialog(activity);
        assertEquals("会员即将到期", shownTitle());
    }

    @Test
    public void staysQuietForNonVipDistantOrLifetimeExpiry() {
        VipReminderHelper.showReminderDialog(activity);
        storeVipExpiringInDays(30);
        VipReminderHelper.showReminderDialog(activity);
        storeVipExpiringInDays(1);
        SharedPUtils.setIsVipLife(activity, true);
        VipReminderHelper.showReminderDialog(activity);
        // No dialog at all: nothing stored, 30 days ahead, and a lifetime VIP whose stored expiry
        // is only a day away all stay quiet.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
