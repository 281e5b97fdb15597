package com.jalbedor.login.ui.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 设备与日期工具。服务端日期格式为 yyyy-MM-dd HH:mm:ss。
 */
public class AppUtilsDevices {
    /**
     * Groups device lookups, one date parser with three checks built on it, a shared click
     * throttle and a random six-digit number. Every date check goes through parse, so an
     * unparsable string counts as expired and not lifetime, and it is shown unchanged.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** 到期时间在此年数之后视为终身会员 */
    private static final int LIFETIME_YEARS = 50;
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private static long lastClickTime;

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 按服务端格式解析日期，无法解析时为 null */
    public static Date parse(String date) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe; a
            // null date throws NullPointerException, which this catch does not handle.
            return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日期是否已经过去（已过期）；无法解析的日期按已过期处理。
     */
    public static boolean DateTimeSP(String date) {
        Date d = parse(date);
        // after is strict, so an expiry exactly equal to now also counts as past.
        return d == null || !d.after(new Date());
    }

    /**
     * 日期是否在 LIFETIME_YEARS 年之后（终身会员）。
     */
    public static boolean DateTimeSPYear(String date) {
        Date d = parse(date);
        if (d == null) {
            return false;
        }
        Calendar limit = Calendar.getInstance();
        // The limit is now plus 50 years, so an expiry 60 years ahead counts as lifetime and one
        // 10 years ahead does not.
        limit.add(Calendar.YEAR, LIFETIME_YEARS);
        return d.after(limit.getTime());
    }

    /**
     * 日期的显示形式 yyyy-MM-dd；无法解析时原样返回。
     */
    public static String Date2ms(String date) {
        Date d = parse(date);
        return d == null ? date : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
    }

    /**
     * 防连点：距上次点击超过 1 秒时返回 true（允许点击）。
     */
    public static boolean isFastClick() {
        long now = new Date().getTime();
        // lastClickTime is static and shared by every caller; a click 400 ms after the last
        // accepted one returns false and leaves the timestamp unchanged, so the window is measured
        // from the last accepted click.
        boolean allowed = now - lastClickTime >= MIN_CLICK_DELAY_TIME;
        if (allowed) {
            lastClickTime = now;
        }
        return allowed;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 匿名用户名后缀 */
    public static int getRandom() {
        // nextInt(900000) gives 0 to 899999, so the result is always between 100000 and 999999.
        return 100000 + new Random().nextInt(900000);
    }
}
