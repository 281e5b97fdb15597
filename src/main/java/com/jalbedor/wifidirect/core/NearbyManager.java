/*
 * Runs Google Nearby Connections behind a Wi-Fi Direct style API, as one instance shared across
 * the process: createGroup advertises this device, discoverPeers scans for others, and connect
 * requests a link to an endpoint that discovery reported. Found endpoints reach callers as
 * WifiP2pDevice objects whose deviceAddress holds the Nearby endpoint ID, which connect later
 * reads back. An incoming connection waits for the user to compare authentication digits and call
 * acceptConnection or rejectConnection. On success the manager records one connected endpoint,
 * stops advertising and discovery, and reports whether it was the advertising side. The connection
 * fields, listeners and flags are changed by both public calls and Nearby callbacks, and
 * stopAllEndpoints resets them all.
 */
package com.jalbedor.wifidirect.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nearby Connections 管理器
 * 
 * 使用 Google Play Services Nearby Connections API 实现设备间直接通信。
 */
public class NearbyManager {
    
    private static final String TAG = "WiFiDirect";
    
    // Nearby Connections 服务ID（用于设备发现）
    private static final String SERVICE_ID = "com.jalbedor.wifidirect";
    
    // 连接策略 - 点对点连接
    private static final Strategy STRATEGY = Strategy.P2P_POINT_TO_POINT;
    
    /**
     * Created lazily by getInstance under the class lock and kept for the life of the process; it
     * holds only the application context.
     */
    private static NearbyManager instance;
    
    private final Context context;
    /**
     * Every advertise, discover, connect and send call goes through this one client, so they all
     * share Nearby's state for this app.
     */
    private ConnectionsClient connectionsClient;
    
    // 连接状态
    private String connectedEndpointId;
    /**
     * Filled from pendingEndpointNames when a connection succeeds; stopAllEndpoints clears it, but
     * onDisconnected does not.
     */
    private String connectedEndpointName;
    /**
     * Set to Build.MODEL and sent as this device's name both when advertising and when requesting
     * a connection.
     */
    private String localEndpointName;
    /**
     * Maps endpoint ID to the remote name given in onConnectionInitiated; entries are removed on a
     * successful result, on rejectConnection, or by stopAllEndpoints.
     */
    private final Map<String, String> pendingEndpointNames = new ConcurrentHashMap<>();
    
    // 监听器
    private ConnectionCallback connectionCallback;
    /**
     * Gets every payload and transfer update that payloadCallback forwards; stopAllEndpoints sets
     * it to null, so callers must set it again after a reset.
     */
    private PayloadListener payloadListener;
    private DiscoveryCallback discoveryCallback;
    
    // 发现状态
    private boolean isAdvertising = false;
    private boolean isDiscovering = false;
    /**
     * Holds the endpoints found since the last discoverPeers call, which empties it;
     * onEndpointFound appends and onEndpointLost removes by ID.
     */
    private List<DiscoveredDevice> discoveredDevices = new ArrayList<>();
    
    /**
     * 发现的设备信息
     */
    private static class DiscoveredDevice {
        String endpointId;
        String endpointName;
        
        DiscoveredDevice(String endpointId, String endpointName) {
            this.endpointId = endpointId;
            this.endpointName = endpointName;
        }
    }
    
    /**
     * 连接状态回调
     */
    public interface ConnectionCallback {
        /**
         * isGroupOwner is true on the side that was advertising; groupOwnerAddress comes from
         * getGroupOwnerAddress, which reads this device's own interfaces.
         */
        void onConnected(boolean isGroupOwner, String groupOwnerAddress);
        void onDisconnected();
        void onConnectionFailed(String reason);
        void onGroupCreated();
        void onConnectionRequested();
        // 连接建立前：界面显示两端相同的验证码，用户核对后调用 acceptConnection / rejectConnection
        void onConnectionInitiated(String endpointId, String endpointName, String authenticationDigits);
    }
    
    /**
     * Payload 监听器（用于数据接收）
     */
    public interface PayloadListener {
        void onPayloadReceived(String endpointId, Payload payload);
        void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
    }
    
    /**
     * 设备发现回调
     */
    public interface DiscoveryCallback {
        void onPeersFound(List<WifiP2pDevice> devices);
        void onDiscoveryStarted();
        void onDiscoveryFailed(String reason);
    }

    private NearbyManager(Context context) {
        this.context = context.getApplicationContext();
        this.connectionsClient = Nearby.getConnectionsClient(this.context);
        // 获取本地设备名称作为端点名称
        this.localEndpointName = Build.MODEL;
    }

    /**
     * Only the first caller's context is used; later calls return the same instance and ignore the
     * context they pass.
     */
    public static synchronized NearbyManager getInstance(Context context) {
        if (instance == null) {
            instance = new NearbyManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 注册方法（空实现）
     */
    public void register() {
    }

    /**
     * 注销方法，停止所有端点
     */
    public void unregister() {
        // Does the same full reset as disconnect and removeGroup, because register has nothing to
        // undo.
        stopAllEndpoints();
    }

    /**
     * 创建群组（实际上是开始广播）
     */
    public void createGroup(ConnectionCallback callback) {
        // Stored before advertising starts, so that onConnectionInitiated can reach it when a peer
        // connects; with no callback set, incoming requests are rejected.
        this.connectionCallback = callback;
        
        // 开始广播自己，让其他设备可以发现
        AdvertisingOptions advertisingOptions = new AdvertisingOptions.Builder()
                .setStrategy(STRATEGY)
                .build();
        
        connectionsClient.startAdvertising(
                localEndpointName,
                SERVICE_ID,
                connectionLifecycleCallback,
                advertisingOptions)
                .addOnSuccessListener(unused -> {
                    // isAdvertising becomes true only after Nearby confirms, and
                    // onConnectionResult later reads it to decide the isGroupOwner value.
                    isAdvertising = true;
                    if (callback != null) {
                        callback.onGroupCreated();
                    }
                })
                .addOnFailureListener(e -> {
                    if (callback != null) {
                        callback.onConnectionFailed("广告启动失败: " + e.getMessage());
                    }
                });
    }

    /**
     * 发现对等设备
     */
    public void discoverPeers(DiscoveryCallback callback) {
        this.discoveryCallback = callback;
        // The list is emptied even if the permission check below fails, so a previous peer list is
        // lost either way.
        this.discoveredDevices.clear();
        
        // Only discovery runs this Bluetooth permission check; createGroup starts advertising
        // without it.
        if (!hasBluetoothPermissions()) {
            if (callback != null) {
                callback.onDiscoveryFailed("缺少蓝牙权限，请在设置中授予权限");
            }
            return;
        }
        
        // 开始扫描附近的设备
        DiscoveryOptions discoveryOptions = new DiscoveryOptions.Builder()
                .setStrategy(STRATEGY)
                .build();
        
        connectionsClient.startDiscovery(
                SERVICE_ID,
                endpointDiscoveryCallback,
                discoveryOptions)
                .addOnSuccessListener(unused -> {
                    isDiscovering = true;
                    if (callback != null) {
                        callback.onDiscoveryStarted();
                    }
                })
                .addOnFailureListener(e -> {
                    if (callback != null) {
                        callback.onDiscoveryFailed("设备发现失败: " + e.getMessage());
                    }
                });
    }

    /**
     * 连接到发现的设备
     */
    public void connect(WifiP2pDevice device, ConnectionCallback callback) {
        this.connectionCallback = callback;
        
        // 通过设备的endpointId请求连接
        String endpointId = device.deviceAddress;
        
        // deviceAddress carries the Nearby endpoint ID that onEndpointFound stored there. Success
        // here only means the request was sent; the link still has to pass onConnectionInitiated
        // and onConnectionResult.
        connectionsClient.requestConnection(
                localEndpointName,
                endpointId,
                connectionLifecycleCallback)
                .addOnSuccessListener(unused -> {
                    if (callback != null) {
                        callback.onConnectionRequested();
                    }
                })
                .addOnFailureListener(e -> {
                    if (callback != null) {
                        callback.onConnectionFailed("连接请求失败: " + e.getMessage());
                    }
                });
    }

    /**
     * 用户核对验证码后接受连接
     */
    public void acceptConnection(String endpointId) {
        // Must follow onConnectionInitiated for the same endpointId; passing payloadCallback here
        // is what sends received payloads on to payloadListener.
        connectionsClient.acceptConnection(endpointId, payloadCallback);
    }

    /**
     * 用户拒绝连接
     */
    public void rejectConnection(String endpointId) {
        // The name is dropped first so pendingEndpointNames keeps no entry for an endpoint that
        // will not connect.
        pendingEndpointNames.remove(endpointId);
        connectionsClient.rejectConnection(endpointId);
    }

    /**
     * 停止发现
     */
    public void stopDiscovery() {
        // Guarded by the flag so that stopDiscovery is sent only while discovery is known to be
        // running.
        if (isDiscovering) {
            connectionsClient.stopDiscovery();
            isDiscovering = false;
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        stopAllEndpoints();
    }

    /**
     * 移除群组
     */
    public void removeGroup() {
        stopAllEndpoints();
    }

    /**
     * 停止所有端点
     */
    private void stopAllEndpoints() {
        // A single Nearby call disconnects and stops both advertising and discovery, and the lines
        // after it reset all local state to match.
        connectionsClient.stopAllEndpoints();
        isAdvertising = false;
        isDiscovering = false;
        connectedEndpointId = null;
        connectedEndpointName = null;
        payloadListener = null;
        pendingEndpointNames.clear();
    }

    /**
     * 获取群组主IP地址（使用本地IP替代）
     */
    public String getGroupOwnerAddress() {
        // 返回本地IP，取不到时使用默认地址
        String localIp = getLocalIpAddress();
        if (localIp != null) {
            return localIp;
        }
        // Used only when neither a matching interface nor WifiManager gave an address.
        return "192.168.49.1";
    }

    /**
     * 获取本地IP地址（仅查找 p2p/wlan/wifi 接口，其次取WiFi连接地址）
     */
    private String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String name = networkInterface.getName().toLowerCase();
                
                // Names are matched by substring in enumeration order, so the first interface
                // whose name contains p2p, wlan or wifi with a usable address wins.
                if (name.contains("p2p") || name.contains("wlan") || name.contains("wifi")) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                            String ip = address.getHostAddress();
                            // The '.' check keeps IPv4 text only, because IPv6 addresses are
                            // written with colons.
                            if (ip != null && ip.contains(".") && !ip.startsWith("127.")) {
                                return ip;
                            }
                        }
                    }
                }
            }
            
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // getIpAddress packs the IPv4 address with its first octet in the low byte, so
                // shifting by 0, 8, 16 and 24 gives the octets in order: for example 0x0101A8C0
                // becomes 192.168.1.1. A value of 0 means no address.
                int ipInt = wifiManager.getConnectionInfo().getIpAddress();
                if (ipInt != 0) {
                    return String.format("%d.%d.%d.%d",
                        (ipInt & 0xff),
                        (ipInt >> 8 & 0xff),
                        (ipInt >> 16 & 0xff),
                        (ipInt >> 24 & 0xff));
                }
            }
            
        } catch (Exception e) {
            // 忽略
        }
        // Null also covers any exception while the interfaces are listed; getGroupOwnerAddress
        // turns it into the fixed fallback.
        return null;
    }

    /**
     * 是否为群组主（即是否正在广播）
     */
    public boolean isGroupOwner() {
        // Turns false once a connection succeeds, because onConnectionResult stops advertising;
        // after that it no longer tells which side owned the group.
        return isAdvertising;
    }

    /**
     * 是否已连接到设备
     */
    public boolean isConnected() {
        return connectedEndpointId != null;
    }
    
    /**
     * 获取已连接设备的Endpoint ID
     */
    public String getConnectedEndpointId() {
        return connectedEndpointId;
    }
    
    /**
     * 获取已连接设备名称
     */
    public String getConnectedEndpointName() {
        return connectedEndpointName;
    }

    /**
     * 设置Payload监听器
     */
    public void setPayloadListener(PayloadListener listener) {
        this.payloadListener = listener;
    }
    
    /**
     * 清除Payload监听器
     */
    public void clearPayloadListener(PayloadListener listener) {
        // Clears only when the same instance is passed, so an older listener being torn down can't
        // remove a newer one.
        if (this.payloadListener == listener) {
            this.payloadListener = null;
        }
    }

    /**
     * 发送字节数据
     */
    public void sendBytes(byte[] data) {
        // Sends only to the one connected endpoint, and throws before any successful result or
        // after a disconnect.
        if (connectedEndpointId == null) {
            throw new IllegalStateException("未连接到任何设备");
        }
        
        Payload payload = Payload.fromBytes(data);
        connectionsClient.sendPayload(connectedEndpointId, payload);
    }

    /**
     * 发送Payload，返回其ID
     */
    public long sendPayload(Payload payload) {
        if (connectedEndpointId == null) {
            throw new IllegalStateException("未连接到任何设备");
        }
        
        // The ID is read before sending so the caller can match it against later
        // PayloadTransferUpdate events.
        long payloadId = payload.getId();
        connectionsClient.sendPayload(connectedEndpointId, payload);
        return payloadId;
    }
    
    /**
     * 检查蓝牙权限
     */
    private boolean hasBluetoothPermissions() {
        // Android 12 (S) and later need the scan, advertise and connect runtime permissions;
        // earlier versions check the older BLUETOOTH and BLUETOOTH_ADMIN pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                   ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                   ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                   ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }
    }

    // ==================== 内部回调 ====================
    
    /**
     * 连接生命周期回调
     */
    private final ConnectionLifecycleCallback connectionLifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
            // 不自动接受：交给用户核对验证码，无人处理时拒绝
            pendingEndpointNames.put(endpointId, connectionInfo.getEndpointName());
            // With no callback there is nothing to show the digits, so the request is rejected at
            // once instead of being left waiting.
            if (connectionCallback != null) {
                connectionCallback.onConnectionInitiated(endpointId, connectionInfo.getEndpointName(),
                        connectionInfo.getAuthenticationDigits());
            } else {
                connectionsClient.rejectConnection(endpointId);
            }
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution result) {
            if (result.getStatus().isSuccess()) {
                connectedEndpointId = endpointId;
                // The name is taken out of the pending map here, so a successful endpoint leaves
                // no pending entry behind.
                connectedEndpointName = pendingEndpointNames.remove(endpointId);
                // advertising = group owner
                boolean isGo = isAdvertising;
                // 停止广播和发现
                if (isAdvertising) {
                    // isGo was read just before this reset, because clearing isAdvertising first
                    // would make every result report false.
                    connectionsClient.stopAdvertising();
                    isAdvertising = false;
                }
                if (isDiscovering) {
                    stopDiscovery();
                }
                
                if (connectionCallback != null) {
                    // The address reported here is read from this device's interfaces, not the
                    // peer's.
                    connectionCallback.onConnected(isGo, getGroupOwnerAddress());
                }
            } else {
                if (connectionCallback != null) {
                    connectionCallback.onConnectionFailed("连接失败: " + result.getStatus());
                }
            }
        }

        @Override
        public void onDisconnected(String endpointId) {
            // Only the ID is cleared, which is enough to make isConnected false and make sends
            // throw.
            connectedEndpointId = null;
            if (connectionCallback != null) {
                connectionCallback.onDisconnected();
            }
        }
    };
    
    /**
     * 端点发现回调
     */
    private final EndpointDiscoveryCallback endpointDiscoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
            // Each find appends and the whole list is sent again, so callers get the full list
            // every time; a repeated endpoint ID adds a second entry.
            discoveredDevices.add(new DiscoveredDevice(endpointId, info.getEndpointName()));
            // 转换为WifiP2pDevice格式
            List<WifiP2pDevice> wifiDevices = new ArrayList<>();
            for (DiscoveredDevice device : discoveredDevices) {
                WifiP2pDevice wifiDevice = new WifiP2pDevice();
                wifiDevice.deviceName = device.endpointName;
                wifiDevice.deviceAddress = device.endpointId;
                wifiDevice.status = WifiP2pDevice.CONNECTED;
                wifiDevices.add(wifiDevice);
            }
            
            if (discoveryCallback != null) {
                discoveryCallback.onPeersFound(wifiDevices);
            }
        }

        @Override
        public void onEndpointLost(String endpointId) {
            // No callback fires when a device is lost, so the removal only shows in the next
            // onPeersFound list.
            discoveredDevices.removeIf(device -> device.endpointId.equals(endpointId));
        }
    };
    
    /**
     * Payload回调
     */
    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            // A payload that arrives while no listener is set is dropped.
            if (payloadListener != null) {
                payloadListener.onPayloadReceived(endpointId, payload);
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            if (payloadListener != null) {
                payloadListener.onPayloadTransferUpdate(endpointId, update);
            }
        }
    };
}
