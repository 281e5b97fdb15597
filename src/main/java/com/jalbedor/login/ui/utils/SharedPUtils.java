/*
 * Stores login and membership state in one private preferences file under fixed keys. Every
 * accessor opens the file through the application context, so any Context works and no activity
 * reference is kept. Writes use apply, which updates memory at once and saves to disk in the
 * background. Reads return "" for strings and false for flags when a key was never written.
 */
package com.jalbedor.login.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbedor.login.ui.bean.UserBean;

/**
 * 登录与会员状态的本地存储。
 */
public final class SharedPUtils {
    private static final String PREFS_NAME = "user_login";

    private static final String KEY_NICK_NAME = "nickName";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ICON = "icon";
    private static final String KEY_SEX = "sex";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_SUCCESS = "userSuccess";
    private static final String KEY_IS_VIP = "isVip";
    private static final String KEY_IS_VIP_LIFE = "isVipLife";
    private static final String KEY_VIP_EXPIRE = "vipExpire";
    private static final String KEY_VIP_NAME = "vipName";
    private static final String KEY_ANONYMITY_NAME = "appsetAnonyMityName";

    private SharedPUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Generic reader for any key in the same file, including keys that have no dedicated accessor
     * here.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setUserLogin(Context context, String nickName, String token, String icon, String sex, String userId) {
        // All five profile values go through one editor, so a single apply saves them together.
        prefs(context).edit()
                .putString(KEY_NICK_NAME, nickName)
                .putString(KEY_TOKEN, token)
                .putString(KEY_ICON, icon)
                .putString(KEY_SEX, sex)
                .putString(KEY_USER_ID, userId)
                .apply();
    }

    /**
     * Rebuilds a UserBean.User from three of the five stored profile fields, in the order user id,
     * icon, token; nick name and sex are not read.
     */
    public static UserBean.User getUserLogin(Context context) {
        SharedPreferences sp = prefs(context);
        return new UserBean.User(sp.getString(KEY_USER_ID, ""), sp.getString(KEY_ICON, ""), sp.getString(KEY_TOKEN, ""));
    }

    public static boolean getUserSuccess(Context context) {
        return prefs(context).getBoolean(KEY_USER_SUCCESS, false);
    }

    /**
     * The login page sets this true right after it stores the profile.
     */
    public static void setUserSuccess(Context context, boolean success) {
        prefs(context).edit().putBoolean(KEY_USER_SUCCESS, success).apply();
    }

    public static boolean getIsVip(Context context) {
        return prefs(context).getBoolean(KEY_IS_VIP, false);
    }

    public static void setIsVip(Context context, boolean vip) {
        prefs(context).edit().putBoolean(KEY_IS_VIP, vip).apply();
    }

    public static boolean getIsVipLife(Context context) {
        return prefs(context).getBoolean(KEY_IS_VIP_LIFE, false);
    }

    /**
     * Written apart from isVip; the login page keeps it false whenever it sets isVip to false.
     */
    public static void setIsVipLife(Context context, boolean vipLife) {
        prefs(context).edit().putBoolean(KEY_IS_VIP_LIFE, vipLife).apply();
    }

    public static String getVipExpire(Context context) {
        return prefs(context).getString(KEY_VIP_EXPIRE, "");
    }

    public static void setVipExpire(Context context, String expire) {
        prefs(context).edit().putString(KEY_VIP_EXPIRE, expire).apply();
    }

    public static String getVipName(Context context) {
        return prefs(context).getString(KEY_VIP_NAME, "");
    }

    public static void setVipName(Context context, String name) {
        prefs(context).edit().putString(KEY_VIP_NAME, name).apply();
    }

    public static String getAppsetAnonyMityName(Context context) {
        return prefs(context).getString(KEY_ANONYMITY_NAME, "");
    }

    /**
     * Anonymous name lives under its own key and is not touched by the login writes.
     */
    public static void setAppsetAnonyMityName(Context context, String name) {
        prefs(context).edit().putString(KEY_ANONYMITY_NAME, name).apply();
    }
}
