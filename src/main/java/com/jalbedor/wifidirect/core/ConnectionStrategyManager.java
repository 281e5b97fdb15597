package com.jalbedor.wifidirect.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.jalbedor.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ConnectionStrategyManager - Manages fallback strategy between WiFi Direct and UDP broadcast
 * 
 * - Strategy: Try WiFi Direct first, fallback to UDP if:
 *   1. No location permission
 *   2. WiFi Direct fails or times out
 */
public class ConnectionStrategyManager {
    // Time to switch between strategies
    private static final long SWITCH_INTERVAL = 5000; // 5 seconds
    
    private static final String TAG = "ConnectionStrategyManager";
    
    // Timeout for WiFi Direct discovery
    private static final long WIFI_DIRECT_TIMEOUT = 5000; // 5 seconds
    
    private DiscoveryCallback discoveryCallback;
    private SwitchCallback switchCallback;
    
    private UdpDiscoveryManager udpDiscoveryManager;
    private WifiDirectManager wifiDirectManager;
    
    /**
     * Checked by every delayed task and callback, so work posted before stopDiscovery becomes a
     * no-op once it is false.
     */
    private volatile boolean isDiscovering = false;
    private volatile boolean hasLocationPermission = false;
    /**
     * Read by the timeout tasks: a timeout only switches to UDP if no other switch has already
     * cleared this flag.
     */
    private volatile boolean preferWifiDirect = true;
    private volatile long lastSwitchTime = 0;
    
    // Store reported devices to avoid duplicates
    private final Set<String> reportedWifiDevices = new HashSet<>();
    private final Set<String> reportedUdpDevices = new HashSet<>();
    
    // Store discovered devices for deduplication
    private final Map<String, DeviceInfo> discoveredDevices = new HashMap<>();
    
    private final Context context;
    private final String deviceName;
    private final String deviceType;
    
    // Main-thread handler for callbacks and timeouts
    private Handler mainHandler;
    
    public ConnectionStrategyManager(Context context, String deviceName, String deviceType) {
        // Application context so this long-lived object does not hold an Activity.
        this.context = context.getApplicationContext();
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.mainHandler = new Handler(Looper.getMainLooper());
        
        initializeManagers();
    }
    
    private void initializeManagers() {
        wifiDirectManager = new WifiDirectManager(context);
        udpDiscoveryManager = new UdpDiscoveryManager(context, deviceName, deviceType);
    }
    
    /**
     * Start discovery with fallback strategy
     */
    public void startDiscovery(DiscoveryCallback callback) {
        startDiscovery(callback, null);
    }
    
    /**
     * Start discovery with fallback strategy and switch callback
     */
    public void startDiscovery(DiscoveryCallback callback, SwitchCallback switchCallback) {
        // A second start while running is ignored and keeps the first callbacks.
        if (isDiscovering) {
            Logger.w(TAG, "Discovery already started");
            return;
        }
        
        this.discoveryCallback = callback;
        this.switchCallback = switchCallback;
        this.isDiscovering = true;
        
        // Check permissions
        checkPermissions();
        
        Logger.d(TAG, "Starting connection strategy discovery. Has location permission: " + hasLocationPermission);
        
        // Register WiFi Direct receiver
        wifiDirectManager.register();
        
        // Start discovery based on capabilities
        if (hasLocationPermission) {
            // Try WiFi Direct first
            startWifiDirectFirst();
        } else {
            // No location permission, use UDP only
            startUdpOnly();
        }
    }
    
    /**
     * Stop all discovery methods
     */
    public void stopDiscovery() {
        // Cleanup runs only once per session; pending handler tasks are removed, so a timeout or
        // retry of this session cannot act on a session started again within their delay.
        if (!isDiscovering) return;
        
        Logger.d(TAG, "Stopping connection strategy discovery");
        isDiscovering = false;
        mainHandler.removeCallbacksAndMessages(null);
        
        // Stop both managers
        wifiDirectManager.stopDiscovery();
        udpDiscoveryManager.stopDiscovery();
        
        // Unregister WiFi Direct receiver
        wifiDirectManager.unregister();
        
        // Clear reported devices
        reportedWifiDevices.clear();
        reportedUdpDevices.clear();
        discoveredDevices.clear();
    }
    
    /**
     * Check location permissions
     */
    private void checkPermissions() {
        hasLocationPermission = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Start with WiFi Direct as primary method
     */
    private void startWifiDirectFirst() {
        Logger.d(TAG, "Starting with WiFi Direct priority");
        
        // Set before the timeout is posted so the timeout sees WiFi Direct as still preferred
        // unless something switched first.
        preferWifiDirect = true;
        lastSwitchTime = System.currentTimeMillis();
        
        // Start WiFi Direct discovery
        wifiDirectManager.discoverPeers(new WifiDirectManager.DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {
                Logger.d(TAG, "WiFi Direct discovery started");
                notifyStrategySwitch("WiFi Direct", true);
            }
            
            @Override
            public void onPeersFound(List<WifiP2pDevice> peers) {
                // Convert and report WiFi Direct devices
                for (WifiP2pDevice peer : peers) {
                    reportWifiDirectDevice(peer);
                }
            }
            
            @Override
            public void onDiscoveryFailed(String reason) {
                Logger.w(TAG, "WiFi Direct discovery failed: " + reason);
                // Immediately fallback to UDP
                switchToUdp();
            }
        });
        
        // Set timeout for WiFi Direct
        mainHandler.postDelayed(() -> {
            // After 5000 ms without a switch, UDP takes over unless WiFi Direct has found peers.
            if (isDiscovering && preferWifiDirect && reportedWifiDevices.isEmpty()) {
                Logger.d(TAG, "WiFi Direct timeout, switching to UDP");
                switchToUdp();
            }
        }, WIFI_DIRECT_TIMEOUT);
    }
    
    /**
     * Switch to UDP broadcast as backup
     */
    private void switchToUdp() {
        // Can be reached from delayed tasks after stop; this guard keeps UDP from starting again.
        if (!isDiscovering) return;
        
        preferWifiDirect = false;
        lastSwitchTime = System.currentTimeMillis();
        
        // Stop WiFi Direct discovery
        wifiDirectManager.stopDiscovery();
        
        // Restart UDP if it is already running
        if (udpDiscoveryManager.isDiscovering()) {
            udpDiscoveryManager.stopDiscovery();
            // Short delay before restarting
            mainHandler.postDelayed(() -> {
                startUdpDiscovery();
            }, 100);
        } else {
            startUdpDiscovery();
        }
    }
    
    /**
     * Start UDP discovery
     */
    private void startUdpDiscovery() {
        udpDiscoveryManager.startDiscovery(new UdpDiscoveryManager.DiscoveryCallback() {
            @Override
            public void onDeviceFound(UdpDiscoveryManager.DiscoveredDevice device) {
                reportUdpDevice(device);
            }
            
            @Override
            public void onDeviceLost(UdpDiscoveryManager.DiscoveredDevice device) {
                DeviceInfo deviceInfo = convertUdpDevice(device, "lost");
                
                // Only report lost if we had previously reported found for this device
                if (discoveryCallback != null && reportedUdpDevices.contains(device.deviceId)) {
                    // Remove from reported devices
                    reportedUdpDevices.remove(device.deviceId);
                    // Remove from discovered devices map
                    String deviceKey = device.deviceName != null ? device.deviceName : device.deviceId;
                    // Removes by name, so a WiFi Direct entry with the same name is also dropped
                    // from deduplication.
                    discoveredDevices.remove(deviceKey);
                    
                    mainHandler.post(() -> {
                        discoveryCallback.onDeviceLost(deviceInfo);
                    });
                }
            }
            
            @Override
            public void onDiscoveryError(String error) {
                Logger.w(TAG, "UDP discovery error: " + error);
                if (discoveryCallback != null) {
                    mainHandler.post(() -> {
                        discoveryCallback.onDiscoveryError("UDP发现失败: " + error);
                    });
                }
                
                // If UDP fails and we have location permission, try WiFi Direct again
                if (hasLocationPermission && isDiscovering) {
                    mainHandler.postDelayed(() -> {
                        switchToWifiDirect();
                    }, SWITCH_INTERVAL);
                }
            }
        });
        
        // Second argument is the permission state, not whether WiFi Direct is active.
        notifyStrategySwitch("UDP广播", hasLocationPermission);
    }
    
    /**
     * Switch back to WiFi Direct
     */
    private void switchToWifiDirect() {
        // Without location permission WiFi Direct is never retried.
        if (!isDiscovering || !hasLocationPermission) return;
        
        Logger.d(TAG, "Switching back to WiFi Direct");
        
        preferWifiDirect = true;
        lastSwitchTime = System.currentTimeMillis();
        
        // Stop UDP discovery
        if (udpDiscoveryManager.isDiscovering()) {
            udpDiscoveryManager.stopDiscovery();
        }
        
        // Start WiFi Direct discovery again
        wifiDirectManager.discoverPeers(new WifiDirectManager.DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {
                notifyStrategySwitch("WiFi Direct", true);
            }
            
            @Override
            public void onPeersFound(List<WifiP2pDevice> peers) {
                for (WifiP2pDevice peer : peers) {
                    reportWifiDirectDevice(peer);
                }
            }
            
            @Override
            public void onDiscoveryFailed(String reason) {
                // If WiFi Direct fails again, fallback to UDP
                if (isDiscovering) {
                    // A repeat failure waits SWITCH_INTERVAL before falling back, unlike the first
                    // attempt, which falls back at once.
                    mainHandler.postDelayed(() -> {
                        switchToUdp();
                    }, SWITCH_INTERVAL);
                }
            }
        });
        
        // Set timeout for WiFi Direct
        mainHandler.postDelayed(() -> {
            if (isDiscovering && preferWifiDirect && reportedWifiDevices.isEmpty()) {
                switchToUdp();
            }
        }, WIFI_DIRECT_TIMEOUT);
    }
    
    /**
     * Start UDP only (no location permission)
     */
    private void startUdpOnly() {
        Logger.d(TAG, "Starting UDP only (no location permission)");
        
        // lastSwitchTime is left unchanged on this path; UDP errors here never trigger a switch.
        preferWifiDirect = false;
        
        udpDiscoveryManager.startDiscovery(new UdpDiscoveryManager.DiscoveryCallback() {
            @Override
            public void onDeviceFound(UdpDiscoveryManager.DiscoveredDevice device) {
                reportUdpDevice(device);
            }
            
            @Override
            public void onDeviceLost(UdpDiscoveryManager.DiscoveredDevice device) {
                DeviceInfo deviceInfo = convertUdpDevice(device, "lost");
                
                // Only report lost if we had previously reported found for this device
                if (discoveryCallback != null && reportedUdpDevices.contains(device.deviceId)) {
                    // Remove from reported devices
                    reportedUdpDevices.remove(device.deviceId);
                    // Remove from discovered devices map
                    String deviceKey = device.deviceName != null ? device.deviceName : device.deviceId;
                    discoveredDevices.remove(deviceKey);
                    
                    mainHandler.post(() -> {
                        discoveryCallback.onDeviceLost(deviceInfo);
                    });
                }
            }
            
            @Override
            public void onDiscoveryError(String error) {
                Logger.w(TAG, "UDP discovery error: " + error);
                if (discoveryCallback != null) {
                    mainHandler.post(() -> {
                        discoveryCallback.onDiscoveryError("UDP发现失败: " + error);
                    });
                }
            }
        });
        
        notifyStrategySwitch("UDP广播", false);
    }
    
    /**
     * Report WiFi Direct device
     */
    private void reportWifiDirectDevice(WifiP2pDevice peer) {
        if (!isDiscovering || discoveryCallback == null) return;
        
        // Check for duplicates by device address
        if (reportedWifiDevices.contains(peer.deviceAddress)) return;
        reportedWifiDevices.add(peer.deviceAddress);
        
        DeviceInfo deviceInfo = new DeviceInfo(
                peer.deviceAddress,
                peer.deviceName,
                null, // IP unknown
                TransferProtocol.DEFAULT_PORT,
                "wifi_direct",
                "unknown", // Device type unknown from WiFi Direct
                peer
        );
        
        // Index by name, falling back to address
        String deviceKey = peer.deviceName != null ? peer.deviceName : peer.deviceAddress;
        // Overwrites any UDP entry with the same name, which then keeps later UDP duplicates of
        // that name from being reported.
        discoveredDevices.put(deviceKey, deviceInfo);
        
        Logger.d(TAG, "Reporting WiFi Direct device: " + deviceInfo);
        mainHandler.post(() -> {
            discoveryCallback.onDeviceFound(deviceInfo);
        });
    }
    
    /**
     * Report UDP device
     */
    private void reportUdpDevice(UdpDiscoveryManager.DiscoveredDevice device) {
        if (!isDiscovering || discoveryCallback == null) return;
        
        // Check if device was already reported
        if (reportedUdpDevices.contains(device.deviceId)) {
            // Already reported, skip
            return;
        }
        
        DeviceInfo deviceInfo = convertUdpDevice(device, "found");
        
        // Check for existing device with same name
        String deviceKey = device.deviceName != null ? device.deviceName : device.deviceId;
        // A name already seen by either method suppresses this UDP device, even if its id differs.
        if (discoveredDevices.containsKey(deviceKey)) {
            DeviceInfo existing = discoveredDevices.get(deviceKey);
            if ("wifi_direct".equals(existing.discoveryMethod)) {
                // WiFi Direct version already exists, skip this UDP device
                Logger.d(TAG, "Skipping UDP device (WiFi Direct version exists): " + device.deviceName);
                return;
            } else if ("udp".equals(existing.discoveryMethod)) {
                // UDP version already exists, skip duplicate
                Logger.d(TAG, "Skipping duplicate UDP device: " + device.deviceName);
                return;
            }
        }
        
        // Double-check that we haven't already reported this device
        if (reportedUdpDevices.contains(device.deviceId)) {
            return;
        }
        
        // Mark as reported and store
        reportedUdpDevices.add(device.deviceId);
        discoveredDevices.put(deviceKey, deviceInfo);
        Logger.d(TAG, "Reporting UDP device: " + deviceInfo);
        mainHandler.post(() -> {
            discoveryCallback.onDeviceFound(deviceInfo);
        });
    }
    
    /**
     * Convert UDP device to DeviceInfo
     */
    private DeviceInfo convertUdpDevice(UdpDiscoveryManager.DiscoveredDevice device, String eventType) {
        return new DeviceInfo(
                device.deviceId,
                device.deviceName,
                device.ipAddress,
                device.tcpPort,
                "udp",
                device.deviceType,
                device
        );
    }
    
    /**
     * Notify strategy switch
     */
    private void notifyStrategySwitch(String strategy, boolean hasPermission) {
        if (switchCallback != null) {
            mainHandler.post(() -> {
                switchCallback.onStrategySwitched(strategy, hasPermission);
            });
        }
    }
    
    /**
     * Get WiFi Direct manager
     */
    public WifiDirectManager getWifiDirectManager() {
        return wifiDirectManager;
    }
    
    /**
     * Get UDP discovery manager
     */
    public UdpDiscoveryManager getUdpDiscoveryManager() {
        return udpDiscoveryManager;
    }
    
    /**
     * Check if currently discovering
     */
    public boolean isDiscovering() {
        return isDiscovering;
    }
    
    /**
     * Check if has location permission
     */
    public boolean hasLocationPermission() {
        return hasLocationPermission;
    }
    
    /**
     * Get current strategy
     */
    public String getCurrentStrategy() {
        // Reflects the preference flag, which the UDP-only path also sets false.
        return preferWifiDirect ? "WiFi Direct" : "UDP广播";
    }
    
    /**
     * Unified device information
     */
    public static class DeviceInfo {
        public final String deviceId;
        public final String deviceName;
        public final String ipAddress;
        public final int port;
        public final String discoveryMethod; // "wifi_direct" or "udp"
        public final String deviceType;
        public final Object originalDevice; // WifiP2pDevice or DiscoveredDevice
        
        public DeviceInfo(String deviceId, String deviceName, String ipAddress, int port, 
                          String discoveryMethod, String deviceType, Object originalDevice) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.ipAddress = ipAddress;
            this.port = port;
            this.discoveryMethod = discoveryMethod;
            this.deviceType = deviceType;
            this.originalDevice = originalDevice;
        }
        
        @Override
        public String toString() {
            return "DeviceInfo{" +
                    "deviceId='" + deviceId + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", discoveryMethod='" + discoveryMethod + '\'' +
                    ", deviceType='" + deviceType + '\'' +
                    '}';
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceInfo that = (DeviceInfo) o;
            return deviceId != null ? deviceId.equals(that.deviceId) : that.deviceId == null;
        }
        
        @Override
        public int hashCode() {
            return deviceId != null ? deviceId.hashCode() : 0;
        }
    }
    
    /**
     * Callback for strategy switch events
     */
    public interface SwitchCallback {
        void onStrategySwitched(String strategy, boolean hasPermission);
    }
    
    /**
     * Callback for discovery events
     */
    public interface DiscoveryCallback {
        void onDeviceFound(DeviceInfo device);
        void onDeviceLost(DeviceInfo device);
        void onDiscoveryError(String error);
    }
}
