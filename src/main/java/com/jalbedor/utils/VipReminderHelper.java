/*
 * Decides from the saved membership data whether to show a renewal dialog, and opens
 * MemberVipActivity when the user taps renew. The checks run in order: activity state and lifetime
 * flag, a non-empty expiry string, then the expired test or the near-expiry window.
 */
package com.jalbedor.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.ui.MemberVipActivity;
import com.jalbedor.view.VipRenewalReminderDialog;

import java.util.Date;

/**
 * 会员到期提醒：保存的会员已过期或 REMIND_DAYS 天内到期时弹出续费提醒，终身会员不提醒。
 */
public class VipReminderHelper {
    /**
     * Window in days; expiresSoon turns it into 259,200,000 ms (3 × 24 × 60 × 60 × 1000).
     */
    private static final long REMIND_DAYS = 3;

    public static void showReminderDialog(final Activity activity) {
        // Finishing activities and lifetime members get no dialog.
        if (activity == null || activity.isFinishing() || SharedPUtils.getIsVipLife(activity)) {
            return;
        }
        String expire = SharedPUtils.getVipExpire(activity);
        if (TextUtils.isEmpty(expire)) {
            return;
        }
        // Its result is treated as already expired and also tells the dialog which of its two
        // states to show.
        boolean expired = AppUtilsDevices.DateTimeSP(expire);
        if (!expired && !expiresSoon(expire)) {
            return;
        }
        // The dialog receives the expiry as milliseconds converted from the same saved string.
        VipRenewalReminderDialog dialog = new VipRenewalReminderDialog(activity, AppUtilsDevices.Date2ms(expire), expired);
        dialog.setOnDialogClickListener(new VipRenewalReminderDialog.OnDialogClickListener() {
            @Override
            public void onLaterClick() {
            }

            @Override
            public void onRenewalClick() {
                Intent intent = new Intent(activity, MemberVipActivity.class);
                intent.putExtra("kfNumber", "kefusj0");
                activity.startActivity(intent);
            }
        });
        dialog.show();
    }

    private static boolean expiresSoon(String expire) {
        Date end = AppUtilsDevices.parse(expire);
        // A failed parse means no reminder. Any gap up to the limit counts, including a negative
        // gap for a date already past; e.g. 2 days left is 172,800,000 ms, under 259,200,000, so
        // true.
        return end != null && end.getTime() - new Date().getTime() <= REMIND_DAYS * 24 * 60 * 60 * 1000L;
    }
}
