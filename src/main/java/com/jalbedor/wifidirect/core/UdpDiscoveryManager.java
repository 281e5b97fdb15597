/*
 * Finds other devices on the local network over UDP and reports them through a callback.
 * startDiscovery runs three tasks on one thread pool: a listener that parses incoming datagrams
 * into a device map, a broadcaster that announces this device every two seconds, and a cleanup
 * loop that drops devices not heard from recently. The device map is shared by all three and
 * guarded by devicesLock, while volatile flags tell the loops when to stop. Callbacks are posted
 * to the main looper thread. stopDiscovery closes the sockets and shuts down the pool, and a later
 * startDiscovery builds a new pool.
 */
package com.jalbedor.wifidirect.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.jalbedor.utils.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP设备发现管理器
 * 通过UDP广播机制发现局域网内的其他设备
 */
public class UdpDiscoveryManager {
    
    private static final String TAG = "UdpDiscoveryManager";
    
    // UDP配置
    private static final int BROADCAST_PORT = TransferProtocol.UDP_DISCOVERY_PORT; // 广播端口（与TCP端口8888不同）
    // 广播地址可用系统属性 wifidirect.broadcast.address 改写（测试与本机运行指向本机回环广播）
    private static final String BROADCAST_ADDRESS = System.getProperty("wifidirect.broadcast.address", "255.255.255.255");
    /**
     * Datagrams longer than this are cut to 4096 bytes before being decoded.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * With broadcasts every 2000 ms plus a lookup per received packet, the cache limits the Wi-Fi
     * and interface lookup to once per 5000 ms window.
     */
    private static final long IP_CACHE_DURATION = 5000; // IP缓存时间（毫秒）
    private static final long BROADCAST_INTERVAL = 2000; // 广播间隔（毫秒）
    /**
     * With a 2000 ms broadcast interval, a peer must miss about five announcements to expire;
     * cleanup runs every 5000 ms, so loss is reported between 10 and about 15 seconds after the
     * last packet.
     */
    private static final long DEVICE_TIMEOUT = 10000; // 设备超时时间（毫秒）
    
    // 回调接口
    public interface DiscoveryCallback {
        void onDeviceFound(DiscoveredDevice device);
        void onDeviceLost(DiscoveredDevice device);
        void onDiscoveryError(String error);
    }
    
    /**
     * 发现的设备信息
     */
    public static class DiscoveredDevice {
        public final String deviceId;
        public final String deviceName;
        public final String ipAddress;
        public final int tcpPort;
        public final String deviceType;
        public final long lastSeen;
        
        public DiscoveredDevice(String deviceId, String deviceName, String ipAddress, int tcpPort, String deviceType) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.ipAddress = ipAddress;
            this.tcpPort = tcpPort;
            this.deviceType = deviceType;
            this.lastSeen = System.currentTimeMillis();
        }
        
        public void updateLastSeen() {
            // 实例不可变，发现过程中会创建新实例来更新时间
        }
        
        /**
         * Strictly greater than: with lastSeen 1000, the device is still current at 11000 and
         * expired at 11001.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - lastSeen > DEVICE_TIMEOUT;
        }
        
        @Override
        public String toString() {
            return "DiscoveredDevice{" +
                    "deviceId='" + deviceId + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", ipAddress='" + ipAddress + '\'' +
                    ", tcpPort=" + tcpPort +
                    ", deviceType='" + deviceType + '\'' +
                    '}';
        }
    }
    
    private final Context context;
    private final String deviceId;
    private final String deviceName;
    private final String deviceType;
    
    /**
     * Both sockets are created inside worker tasks, not the constructor, and are closed either by
     * closeSockets or by the task that made them.
     */
    private DatagramSocket broadcastSocket;
    private DatagramSocket listenSocket;
    private ExecutorService executorService;
    private Handler mainHandler;
    
    /**
     * Read by the worker threads on every loop pass: isDiscovering drives the broadcast and
     * cleanup loops, isListening the receive loop.
     */
    private volatile boolean isDiscovering = false;
    private volatile boolean isListening = false;
    
    private DiscoveryCallback callback;
    
    // 已发现的设备列表
    private final Map<String, DiscoveredDevice> discoveredDevices = new HashMap<>();
    /**
     * discoveredDevices is a plain HashMap; every read and write, from the listener, cleanup,
     * stopDiscovery and getDiscoveredDevices, goes through this lock.
     */
    private final Object devicesLock = new Object();
    
    // IP地址缓存
    private volatile String cachedLocalIp;
    private volatile long cachedIpTimestamp;
    
    public UdpDiscoveryManager(Context context, String deviceName, String deviceType) {
        // Keeps the application context, not the given one, for the WifiManager lookup.
        this.context = context.getApplicationContext();
        this.deviceId = generateDeviceId();
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executorService = Executors.newCachedThreadPool();
    }
    
    /**
     * 生成设备ID
     */
    private String generateDeviceId() {
        // The first eight characters of a random UUID, its leading hex group; a new ID is made for
        // every instance.
        return UUID.randomUUID().toString().substring(0, 8);
    }
    
    /**
     * 开始设备发现
     */
    public void startDiscovery(DiscoveryCallback callback) {
        // A second call while running only logs; the earlier callback stays in place.
        if (isDiscovering) {
            Logger.w(TAG, "Discovery already started");
            return;
        }
        
        this.callback = callback;
        this.isDiscovering = true;
        
        Logger.d(TAG, "Starting UDP discovery for device: " + deviceName + " (" + deviceType + ")");
        
        try {
            // 重新创建ExecutorService（如果需要）
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newCachedThreadPool();
                Logger.d(TAG, "Created new executor service");
            }
            
            // 启动监听线程
            startListening();
            
            // 启动广播线程
            startBroadcasting();
            
            // 启动设备清理线程
            startCleanupTimer();
            
        } catch (Exception e) {
            // stopDiscovery resets the flags and clears the map before the error is posted using
            // the callback passed in.
            Logger.e(TAG, "Failed to start discovery", e);
            stopDiscovery();
            if (callback != null) {
                mainHandler.post(() -> callback.onDiscoveryError("启动发现失败: " + e.getMessage()));
            }
        }
    }
    
    /**
     * 停止设备发现
     */
    public void stopDiscovery() {
        Logger.d(TAG, "Stopping UDP discovery");
        
        // Flags are cleared first so each loop sees them false once its blocking call returns.
        isDiscovering = false;
        isListening = false;
        
        // 关闭Socket
        closeSockets();

        // 关闭线程池
        if (executorService != null && !executorService.isShutdown()) {
            // shutdownNow interrupts the sleeping broadcaster and cleanup threads, which break out
            // on InterruptedException.
            executorService.shutdownNow();
        }
        
        synchronized (devicesLock) {
            // Devices are dropped without onDeviceLost callbacks.
            discoveredDevices.clear();
        }
    }
    
    /**
     * 启动监听线程
     */
    private void startListening() {
        executorService.execute(() -> {
            try {
                // Created unbound so SO_REUSEADDR can be set before binding, which it must be to
                // take effect; it then binds the wildcard address on BROADCAST_PORT.
                listenSocket = new DatagramSocket(null);
                listenSocket.setReuseAddress(true);
                listenSocket.setBroadcast(true);
                listenSocket.bind(new InetSocketAddress(BROADCAST_PORT));

                // A stopDiscovery that ran before this socket existed could not close it: the
                // listener then does not start and closes the socket itself.
                isListening = isDiscovering;
                if (!isListening) listenSocket.close();
                Logger.d(TAG, "UDP listener started on port " + BROADCAST_PORT);

                // One buffer and packet serve every receive; only the first getLength() bytes of
                // each datagram are decoded.
                byte[] buffer = new byte[BUFFER_SIZE];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while (isListening && !listenSocket.isClosed()) {
                    try {
                        listenSocket.receive(packet);
                        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        // The datagram's source address, compared with the local IP to skip this
                        // device's own packets.
                        String senderAddress = packet.getAddress().getHostAddress();

                        handleIncomingMessage(message, senderAddress);

                    } catch (IOException e) {
                        // After stopDiscovery closes the socket, receive fails as expected, so
                        // errors are only logged while still listening.
                        if (isListening) {
                            Logger.w(TAG, "UDP receive error", e);
                        }
                    }
                }

            } catch (Exception e) {
                // Failures such as a failed bind end only the listener task and are posted to the
                // main thread as onDiscoveryError.
                Logger.e(TAG, "UDP listener failed", e);
                if (callback != null) {
                    mainHandler.post(() -> callback.onDiscoveryError("监听失败: " + e.getMessage()));
                }
            }
        });
    }
    
    /**
     * 启动广播线程
     */
    private void startBroadcasting() {
        executorService.execute(() -> {
            try {
                // Bound to an ephemeral port; setBroadcast is required to send to a broadcast
                // address.
                broadcastSocket = new DatagramSocket();
                broadcastSocket.setBroadcast(true);

                Logger.d(TAG, "UDP broadcaster started");

                while (isDiscovering && !broadcastSocket.isClosed()) {
                    try {
                        sendDiscoveryBroadcast();
                        // Each pass sends once and sleeps 2000 ms; an interrupt from shutdownNow
                        // ends the loop.
                        Thread.sleep(BROADCAST_INTERVAL);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        // Other failures, such as a send with no network, are retried after a
                        // one-second pause.
                        Logger.w(TAG, "Broadcast error", e);
                        try {
                            Thread.sleep(1000); // 短暂延迟后重试
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                }
                // A socket created after stopDiscovery closed the sockets is closed here.
                if (!isDiscovering) broadcastSocket.close();

            } catch (Exception e) {
                Logger.e(TAG, "UDP broadcaster failed", e);
            }
        });
    }
    
    /**
     * 发送发现广播
     */
    private void sendDiscoveryBroadcast() throws IOException {
        String localIp = getLocalIpAddress();
        // No announcement is sent without a local IP; the loop sleeps and tries again next pass.
        if (localIp == null) {
            Logger.w(TAG, "Cannot get local IP address");
            return;
        }
        
        // The advertised TCP port is always the protocol's DEFAULT_PORT, and the advertised IP is
        // the cached local address.
        TransferProtocol.UdpDiscoveryMessage message = new TransferProtocol.UdpDiscoveryMessage(
                TransferProtocol.UDP_MSG_DEVICE_DISCOVERY, deviceId, deviceName, localIp, TransferProtocol.DEFAULT_PORT, deviceType);
        
        String messageJson = message.toJson();
        byte[] messageBytes = messageJson.getBytes(StandardCharsets.UTF_8);
        
        // Resolved on every send; for an IP literal no name lookup takes place.
        InetAddress broadcastAddr = InetAddress.getByName(BROADCAST_ADDRESS);
        DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, 
                broadcastAddr, BROADCAST_PORT);
        
        broadcastSocket.send(packet);
        Logger.v(TAG, "Sent discovery broadcast: " + messageJson);
    }
    
    /**
     * 处理接收到的消息
     */
    private void handleIncomingMessage(String message, String senderAddress) {
        try {
            TransferProtocol.UdpDiscoveryMessage discoveryMsg = 
                TransferProtocol.UdpDiscoveryMessage.fromJson(message);
            
            // Messages that fromJson cannot turn into an object, or that report themselves
            // expired, are ignored.
            if (discoveryMsg == null || discoveryMsg.isExpired()) {
                return;
            }
            
            // 忽略自己发送的消息
            String localIp = getLocalIpAddress();
            // Drops this device's own broadcasts, which loop back because the listener shares the
            // broadcast port.
            if (deviceId.equals(discoveryMsg.deviceId)) {
                return;
            }
            
            // 确保不是自己的IP（双重检查）
            if (localIp != null && (localIp.equals(senderAddress) || localIp.equals(discoveryMsg.ipAddress))) {
                return;
            }
            
            // Only discovery messages are recorded; other types are parsed and then ignored.
            if (TransferProtocol.UDP_MSG_DEVICE_DISCOVERY.equals(discoveryMsg.type)) {
                synchronized (devicesLock) {
                    DiscoveredDevice existingDevice = discoveredDevices.get(discoveryMsg.deviceId);
                    // A new instance per packet sets lastSeen to now, so replacing the entry
                    // resets its expiry.
                    DiscoveredDevice newDevice = new DiscoveredDevice(discoveryMsg.deviceId, discoveryMsg.deviceName, discoveryMsg.ipAddress, discoveryMsg.tcpPort, discoveryMsg.deviceType);
                    
                    // onDeviceFound fires only for an unknown ID; later packets with a changed
                    // name or address update the map without a callback.
                    if (existingDevice == null) {
                        // 新设备
                        discoveredDevices.put(discoveryMsg.deviceId, newDevice);
                        Logger.d(TAG, "New device discovered: " + newDevice);
                        
                        if (callback != null) {
                            mainHandler.post(() -> callback.onDeviceFound(newDevice));
                        }
                    } else {
                        // 更新已存在设备的最后见到时间
                        discoveredDevices.put(discoveryMsg.deviceId, newDevice);
                    }
                }
            }
            
        } catch (Exception e) {
            // Any exception while parsing or handling is logged with the raw text, and the receive
            // loop continues.
            Logger.w(TAG, "Failed to parse UDP message: " + message, e);
        }
    }
    
    /**
     * 启动设备清理定时器
     */
    private void startCleanupTimer() {
        executorService.execute(() -> {
            while (isDiscovering) {
                try {
                    // The first check comes only after a full five-second sleep.
                    Thread.sleep(5000); // 每5秒检查一次
                    
                    synchronized (devicesLock) {
                        // Expired devices are gathered first and removed afterwards, because
                        // removing from a HashMap while iterating its values would throw
                        // ConcurrentModificationException.
                        List<DiscoveredDevice> expiredDevices = new ArrayList<>();
                        
                        for (DiscoveredDevice device : discoveredDevices.values()) {
                            if (device.isExpired()) {
                                expiredDevices.add(device);
                            }
                        }
                        
                        for (DiscoveredDevice device : expiredDevices) {
                            discoveredDevices.remove(device.deviceId);
                            Logger.d(TAG, "Device expired: " + device);
                            
                            if (callback != null) {
                                mainHandler.post(() -> callback.onDeviceLost(device));
                            }
                        }
                    }
                    
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
    }
    
    /**
     * 获取本地IP地址（带缓存）
     */
    private String getLocalIpAddress() {
        long currentTime = System.currentTimeMillis();
        
        // 检查缓存是否有效
        if (cachedLocalIp != null && (currentTime - cachedIpTimestamp) < IP_CACHE_DURATION) {
            return cachedLocalIp;
        }
        
        // 重新获取IP地址
        String localIp = getLocalIpAddressInternal();
        cachedLocalIp = localIp;
        cachedIpTimestamp = currentTime;
        
        return localIp;
    }
    
    /**
     * 获取本地IP地址（内部方法）
     */
    private String getLocalIpAddressInternal() {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                // WifiInfo returns the address with the first octet in the low byte: 0x0100A8C0
                // gives 192, 168, 0, 1, i.e. 192.168.0.1. Zero means no address, and the interface
                // scan is used instead.
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                if (ipAddress != 0) {
                    return String.format("%d.%d.%d.%d",
                            (ipAddress & 0xff),
                            (ipAddress >> 8 & 0xff),
                            (ipAddress >> 16 & 0xff),
                            (ipAddress >> 24 & 0xff));
                }
            }
            
            // 备用方法：遍历网络接口
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface intf : Collections.list(interfaces)) {
                for (InterfaceAddress addr : intf.getInterfaceAddresses()) {
                    InetAddress inetAddr = addr.getAddress();
                    if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                        return inetAddr.getHostAddress();
                    }
                }
            }
            
        } catch (Exception e) {
            Logger.w(TAG, "Failed to get local IP", e);
        }
        
        return null;
    }
    
    /**
     * 清理IP缓存
     */
    public void clearIpCache() {
        // Makes the next getLocalIpAddress call look up the address again, whatever its age.
        cachedLocalIp = null;
        cachedIpTimestamp = 0;
    }
    
    /**
     * 关闭Socket
     */
    private void closeSockets() {
        try {
            // Closing here unblocks the listener's receive; a socket still being created in a
            // worker is closed by that worker instead.
            if (broadcastSocket != null && !broadcastSocket.isClosed()) {
                broadcastSocket.close();
            }
            if (listenSocket != null && !listenSocket.isClosed()) {
                listenSocket.close();
            }
        } catch (Exception e) {
            Logger.w(TAG, "Error closing sockets", e);
        }
    }
    
    /**
     * 获取当前发现的设备列表
     */
    public List<DiscoveredDevice> getDiscoveredDevices() {
        synchronized (devicesLock) {
            // A copy taken under the lock, so the caller's list does not change as devices come
            // and go.
            return new ArrayList<>(discoveredDevices.values());
        }
    }
    
    /**
     * 是否正在发现
     */
    public boolean isDiscovering() {
        return isDiscovering;
    }
    
    /**
     * 获取设备ID
     */
    public String getDeviceId() {
        // The same random ID that is sent in this device's broadcasts.
        return deviceId;
    }
}
