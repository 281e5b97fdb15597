/*
 * Holds one WifiManager taken from the application context and joins a WPA network in one call:
 * Wi-Fi is switched on if it is off, a configuration is added, then enabled.
 */
package com.syritec.qianyi.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * 连接扫码得到的热点
 */
public class WifiUtils {
    private static WifiUtils instance;
    private final WifiManager wifiManager;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtils(context);
        }
        return instance;
    }

    /** 以 WPA 密码加入 ssid 所指的网络，成功加入返回 true */
    public boolean connectWifiPws(String ssid, String pwd) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the key inside double quotes; unquoted strings
        // would be read as hex.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        int netId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, and enableNetwork is not tried then. A true result
        // means the request was accepted, not that the link is already up.
        return netId != -1 && wifiManager.enableNetwork(netId, true);
    }
}
