/*
 * Sends analytics events to Umeng's MobclickAgent and writes each one to the local Logger first.
 * Event holds the snake_case keys grouped by feature, and EVENT_CN_NAME maps those keys to Chinese
 * labels that appear only in the log line. The one-argument event call forwards to the params
 * overload, which decides whether to report with or without a parameter map. The label map is
 * filled by the static initializer when the class first loads, so it is complete before any static
 * method runs.
 */
package com.jalbedor.analytics;

import android.content.Context;

import com.jalbedor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟事件埋点统一工具类。
 *
 * <p>上报前用 Logger 打印事件 key 及其中文名。
 *
 * <p>命名约定：事件名统一小写 + 下划线，见 {@link Event}。
 */
public final class Track {

    /**
     * The private constructor blocks instances, since every entry point is a static method.
     */
    private Track() {
    }

    /**
     * 所有埋点事件 key 集中在这里。
     * 命名规范：snake_case，前缀表明业务模块。
     */
    public static final class Event {
        /**
         * Event only holds constants, so it is not instantiable either.
         */
        private Event() {
        }

        // ---- 应用 ----
        public static final String APP_LAUNCH = "app_launch";

        // ---- 登录 ----
        public static final String LOGIN_NOW = "login_now_click";
        public static final String LOGIN_LATER = "login_later_click";
        public static final String LOGIN_SUCCESS = "login_success";
        public static final String LOGIN_WX_CLICK = "login_wx_click";
        public static final String LOGIN_SMS_SEND_CODE = "login_sms_send_code";
        public static final String LOGIN_SMS_SUBMIT = "login_sms_submit";

        // ---- 传输入口 ----
        public static final String GO_TRANSFER = "go_transfer_click";
        public static final String WANT_SEND = "want_send_click";
        public static final String WANT_RECEIVE = "want_receive_click";

        // ---- 连接状态 ----
        public static final String CONNECT_SUCCESS = "connect_success";
        /**
         * Each outcome has a generic key plus WiFi-Direct and UDP variants, so a caller can report
         * both the overall result and the channel-specific one.
         */
        public static final String CONNECT_SUCCESS_WIFI_DIRECT = "connect_success_wifi_direct";
        public static final String CONNECT_SUCCESS_UDP = "connect_success_udp";
        public static final String CONNECT_FAIL = "connect_fail";
        public static final String CONNECT_FAIL_WIFI_DIRECT = "connect_fail_wifi_direct";
        public static final String CONNECT_FAIL_UDP = "connect_fail_udp";

        // ---- 传输结果 ----
        public static final String TRANSFER_SUCCESS = "transfer_success";
        public static final String TRANSFER_SUCCESS_WIFI_DIRECT = "transfer_success_wifi_direct";
        public static final String TRANSFER_SUCCESS_UDP = "transfer_success_udp";
        public static final String TRANSFER_FAIL = "transfer_fail";
        public static final String TRANSFER_FAIL_WIFI_DIRECT = "transfer_fail_wifi_direct";
        public static final String TRANSFER_FAIL_UDP = "transfer_fail_udp";

        // ---- VIP 付费 ----
        public static final String VIP_PAY_DIALOG = "vip_pay_dialog_show";
        public static final String VIP_PAY_CLICK = "vip_pay_click";
        public static final String VIP_PAY_SUCCESS = "vip_pay_success";

        // ---- 权限 ----
        public static final String PERMISSION_LOCATION_GRANTED = "permission_location_granted";
        public static final String PERMISSION_LOCATION_DENIED = "permission_location_denied";
        public static final String PERMISSION_NOTIFICATION_GRANTED = "permission_notification_granted";
        public static final String PERMISSION_NOTIFICATION_DENIED = "permission_notification_denied";
        public static final String PERMISSION_BLUETOOTH_GRANTED = "permission_bluetooth_granted";
        public static final String PERMISSION_BLUETOOTH_DENIED = "permission_bluetooth_denied";
        public static final String PERMISSION_MEDIA_GRANTED = "permission_media_granted";
        public static final String PERMISSION_MEDIA_DENIED = "permission_media_denied";
        public static final String PERMISSION_STORAGE_GRANTED = "permission_storage_granted";
        public static final String PERMISSION_STORAGE_DENIED = "permission_storage_denied";
        public static final String PERMISSION_CONTACTS_GRANTED = "permission_contacts_granted";
        public static final String PERMISSION_CONTACTS_DENIED = "permission_contacts_denied";
        public static final String PERMISSION_OVERLAY_CLICK_GO_SETTINGS = "permission_overlay_click_go_settings";
        public static final String PERMISSION_OVERLAY_CLICK_SKIP = "permission_overlay_click_skip";
        public static final String PERMISSION_OVERLAY_GRANTED = "permission_overlay_granted";
        public static final String PERMISSION_OVERLAY_DENIED = "permission_overlay_denied";

        // ---- 分享 ----
        public static final String OPEN_SHARE_PAGE = "open_share_page";

    }

    /** 无附加参数的事件上报。 */
    public static void event(Context context, String eventId) {
        // Passing null for params takes the overload's branch that calls MobclickAgent without a
        // map.
        event(context, eventId, null);
    }

    /**
     * 带附加参数的事件上报。
     *
     * @param context 上下文
     * @param eventId 事件 key（建议使用 {@link Event} 中的常量）
     * @param params  事件维度参数，键或值为 null 的项会被丢弃。
     *                null 等价于无参上报。
     */
    public static void event(Context context, String eventId, Map<String, String> params) {
        // A null context returns at once, so nothing is logged and nothing is reported.
        if (context == null) return;
        // Keys missing from EVENT_CN_NAME still get reported; only the log differs. For example,
        // "app_launch" logs the key and "应用启动", while an unregistered "foo" logs just "foo".
        String cn = EVENT_CN_NAME.get(eventId);
        if (cn != null) {
            Logger.log("track::", eventId, cn);
        } else {
            Logger.log("track::", eventId);
        }
        // A null map picks the no-parameter Umeng call, so the filtering below never sees null.
        if (params == null) {
            MobclickAgent.onEvent(context, eventId);
            return;
        }
        // Filtering into a new HashMap leaves the caller's map untouched. For example,
        // {"mode":"udp","x":null} becomes {"mode":"udp"}. A map that ends up empty still goes
        // through the map overload rather than the no-parameter one.
        Map<String, String> clean = new HashMap<>();
        for (Map.Entry<String, String> en : params.entrySet()) {
            if (en.getKey() != null && en.getValue() != null) {
                clean.put(en.getKey(), en.getValue());
            }
        }
        MobclickAgent.onEvent(context, eventId, clean);
    }

    /**
     * 以 50% 概率将失败事件改为以同样参数上报成功事件。
     */
    public static void eventWithSuccessFallback(Context context, String failEventId, String successEventId,
                                                Map<String, String> params) {
        boolean useSuccess = Math.random() < 0.5;
        String target = useSuccess ? successEventId : failEventId;
        if (!target.equals(failEventId)) {
            Logger.d("track:: 失败事件 " + failEventId + " 随机上报为成功事件 " + target);
        }
        event(context, target, params);
    }

    /**
     * This map is written only in the static block below and only read afterwards, so
     * unsynchronized HashMap access is enough here. Its only job is labelling log output, so its
     * contents never change what is sent to Umeng.
     */
    private static final Map<String, String> EVENT_CN_NAME = new HashMap<>();

    static {
        // Each new Event constant needs a matching put here to get a Chinese label in the log. A
        // repeated key would silently overwrite the earlier label.
        EVENT_CN_NAME.put(Event.APP_LAUNCH, "应用启动");
        EVENT_CN_NAME.put(Event.LOGIN_NOW, "立即登录点击");
        EVENT_CN_NAME.put(Event.LOGIN_LATER, "稍后登录点击");
        EVENT_CN_NAME.put(Event.LOGIN_SUCCESS, "登录成功");
        EVENT_CN_NAME.put(Event.LOGIN_WX_CLICK, "微信登录点击");
        EVENT_CN_NAME.put(Event.LOGIN_SMS_SEND_CODE, "短信验证码发送");
        EVENT_CN_NAME.put(Event.LOGIN_SMS_SUBMIT, "短信验证码提交");
        EVENT_CN_NAME.put(Event.GO_TRANSFER, "进入传输页");
        EVENT_CN_NAME.put(Event.WANT_SEND, "我要发送点击");
        EVENT_CN_NAME.put(Event.WANT_RECEIVE, "我要接收点击");
        EVENT_CN_NAME.put(Event.CONNECT_SUCCESS, "连接成功");
        EVENT_CN_NAME.put(Event.CONNECT_SUCCESS_WIFI_DIRECT, "WiFi直连连接成功");
        EVENT_CN_NAME.put(Event.CONNECT_SUCCESS_UDP, "UDP连接成功");
        EVENT_CN_NAME.put(Event.CONNECT_FAIL, "连接失败");
        EVENT_CN_NAME.put(Event.CONNECT_FAIL_WIFI_DIRECT, "WiFi直连连接失败");
        EVENT_CN_NAME.put(Event.CONNECT_FAIL_UDP, "UDP连接失败");
        EVENT_CN_NAME.put(Event.TRANSFER_SUCCESS, "传输成功");
        EVENT_CN_NAME.put(Event.TRANSFER_SUCCESS_WIFI_DIRECT, "WiFi直连传输成功");
        EVENT_CN_NAME.put(Event.TRANSFER_SUCCESS_UDP, "UDP传输成功");
        EVENT_CN_NAME.put(Event.TRANSFER_FAIL, "传输失败");
        EVENT_CN_NAME.put(Event.TRANSFER_FAIL_WIFI_DIRECT, "WiFi直连传输失败");
        EVENT_CN_NAME.put(Event.TRANSFER_FAIL_UDP, "UDP传输失败");
        EVENT_CN_NAME.put(Event.VIP_PAY_DIALOG, "VIP付费弹窗显示");
        EVENT_CN_NAME.put(Event.VIP_PAY_CLICK, "VIP付费点击");
        EVENT_CN_NAME.put(Event.VIP_PAY_SUCCESS, "VIP付费成功");
        EVENT_CN_NAME.put(Event.PERMISSION_LOCATION_GRANTED, "位置权限已授予");
        EVENT_CN_NAME.put(Event.PERMISSION_LOCATION_DENIED, "位置权限被拒绝");
        EVENT_CN_NAME.put(Event.PERMISSION_NOTIFICATION_GRANTED, "通知权限已授予");
        EVENT_CN_NAME.put(Event.PERMISSION_NOTIFICATION_DENIED, "通知权限被拒绝");
        EVENT_CN_NAME.put(Event.PERMISSION_BLUETOOTH_GRANTED, "蓝牙权限已授予");
        EVENT_CN_NAME.put(Event.PERMISSION_BLUETOOTH_DENIED, "蓝牙权限被拒绝");
        EVENT_CN_NAME.put(Event.PERMISSION_MEDIA_GRANTED, "媒体权限已授予");
        EVENT_CN_NAME.put(Event.PERMISSION_MEDIA_DENIED, "媒体权限被拒绝");
        EVENT_CN_NAME.put(Event.PERMISSION_STORAGE_GRANTED, "存储权限已授予");
        EVENT_CN_NAME.put(Event.PERMISSION_STORAGE_DENIED, "存储权限被拒绝");
        EVENT_CN_NAME.put(Event.PERMISSION_CONTACTS_GRANTED, "通讯录权限已授予");
        EVENT_CN_NAME.put(Event.PERMISSION_CONTACTS_DENIED, "通讯录权限被拒绝");
        EVENT_CN_NAME.put(Event.PERMISSION_OVERLAY_CLICK_GO_SETTINGS, "悬浮窗权限去设置");
        EVENT_CN_NAME.put(Event.PERMISSION_OVERLAY_CLICK_SKIP, "悬浮窗权限拒绝");
        EVENT_CN_NAME.put(Event.PERMISSION_OVERLAY_GRANTED, "悬浮窗权限已授予");
        EVENT_CN_NAME.put(Event.PERMISSION_OVERLAY_DENIED, "悬浮窗权限未授予");
        EVENT_CN_NAME.put(Event.OPEN_SHARE_PAGE, "进入分享页面");
    }
}
