/*
 * Parses the text of a connection QR code, a JSON object, into a device name, an IP address and a
 * port using Gson.
 */
package com.jalbedor.wifidirect.utils;

import com.google.gson.Gson;

/**
 * 连接二维码：内容是一段 JSON，{"deviceName":"…","ipAddress":"…","port":8888}。
 */
public final class QRCodeUtils {

    private QRCodeUtils() {
    }

    public static class ConnectionInfo {
        public String deviceName;
        public String ipAddress;
        public int port;
    }

    /**
     * 解析二维码内容；不是 JSON 时抛出 JsonSyntaxException。
     */
    public static ConnectionInfo parseConnectionInfo(String content) {
        // Fields missing from the JSON keep their Java defaults, null or 0.
        return new Gson().fromJson(content, ConnectionInfo.class);
    }
}
