/*
 * Watches connectivity per Context object. registNetWork attaches one receiver for the
 * connectivity broadcast and remembers it in a shared static map, and unRegistNetWork detaches it
 * again. On each broadcast the receiver logs the state and shows a short toast when no network is
 * connected, so calls should come in pairs for the same Context.
 */
package com.jalbedor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络变化监听：页面创建时注册、销毁时取消；断网时提示。
 */
public class ServiceUtils {
    /**
     * One receiver per Context object, shared by all callers; an entry and its Context stay here
     * until unRegistNetWork removes them.
     */
    private static final Map<Context, BroadcastReceiver> RECEIVERS = new HashMap<>();

    public static void registNetWork(Context context) {
        // A second registration for the same Context is ignored, so no duplicate receivers or
        // toasts.
        if (RECEIVERS.containsKey(context)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the loss of connectivity shows a toast; a restored connection is just
                // logged.
                Logger.d("ServiceUtils", "网络变化: connected=" + NetworkUtils.isConnected());
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showShort("当前网络不可用~");
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Stored after registering so unRegistNetWork can find and detach this exact receiver.
        RECEIVERS.put(context, receiver);
    }

    public static void unRegistNetWork(Context context) {
        // remove returns null for an unknown or already removed Context, so a second call does
        // nothing.
        BroadcastReceiver receiver = RECEIVERS.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }
}
