/*
 * Drives Wi-Fi P2P through one WifiP2pManager channel: the caller registers the broadcast
 * receiver, then either creates a group or discovers peers and connects, and results come back
 * through DiscoveryCallback and ConnectionCallback. Action listeners only report whether a request
 * was accepted; the real connect and disconnect arrive later as CONNECTION_CHANGED broadcasts,
 * which handleBroadcast turns into onConnected or onDisconnected. Connection state, the saved
 * connect config and the group-owner flag are shared by the request methods, the broadcast handler
 * and reconnect, so register must run before any request for those events to arrive.
 */
package com.jalbedor.wifidirect.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.jalbedor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * WifiDirectManager - WiFi P2P (WiFi Direct) 的发现、建组与连接
 *
 * 发送端 createGroup 成为组长，接收端 discoverPeers + connect 加入；连接后 onConnected 给出组长地址，
 * 即接收端要连接的 TCP 服务端地址。
 */
@SuppressLint("MissingPermission")
public class WifiDirectManager {
    private static final String TAG = "WifiDirectManager";

    /**
     * Application context, so the manager can outlive the Activity that created it without holding
     * on to it.
     */
    private final Context context;
    private final WifiP2pManager manager;
    /**
     * Null when the device has no P2P service; each use of the channel is guarded by a manager
     * null check.
     */
    private final WifiP2pManager.Channel channel;

    /**
     * Non-null exactly while registered; register and unregister use it as the on/off flag.
     */
    private BroadcastReceiver receiver;
    /**
     * Set by discoverPeers and cleared by stopDiscovery, so peer lists and P2P-disabled events go
     * nowhere once discovery stops.
     */
    private DiscoveryCallback discoveryCallback;
    /**
     * Callback of the latest createGroup or connect call; each call replaces the previous one.
     */
    private ConnectionCallback connectionCallback;
    /**
     * Gets the same connection events as connectionCallback, but is skipped when it is the same
     * object so nothing is delivered twice.
     */
    private ConnectionCallback globalConnectionCallback;

    /**
     * Set in onGroupFormed and cleared on disconnect or removeGroup; the handler uses it to report
     * each disconnect once.
     */
    private volatile boolean connected = false;
    private volatile boolean keepAlive = false;
    private String connectedDeviceName;
    // 最近一次主动连接的配置，保活时断开后用它重连
    private WifiP2pConfig lastConfig;
    /**
     * Lets reconnect rebuild the group when no connect config is saved.
     */
    private boolean isGroupOwner = false;

    public WifiDirectManager(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel runs its listeners on the main looper, so they and the broadcast handler
        // share the main thread.
        this.channel = manager != null ? manager.initialize(this.context, Looper.getMainLooper(), null) : null;
    }

    /**
     * 注册 WiFi P2P 广播
     */
    public void register() {
        // Registering twice is ignored, so at most one receiver is active.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handleBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        if (receiver == null) return;
        // The framework throws IllegalArgumentException if the receiver is no longer registered;
        // it is ignored and the field is still cleared so register can run again.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {}
        receiver = null;
    }

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Defaults to -1 when the extra is missing, which matches no state; only the disabled
            // state is reported, and only while a discovery callback is set.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED && discoveryCallback != null) {
                discoveryCallback.onDiscoveryFailed("WiFi Direct 未开启");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // When the broadcast carries no peer list, it is fetched asynchronously with
            // requestPeers and delivered through the same method.
            WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (list != null) {
                deliverPeers(list);
            } else if (manager != null) {
                manager.requestPeers(channel, this::deliverPeers);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            // NetworkInfo decides when present; otherwise a formed group counts as connected, e.g.
            // NetworkInfo null and groupFormed true gives true.
            boolean nowConnected = networkInfo != null ? networkInfo.isConnected() : info != null && info.groupFormed;
            // A connected state without group info is ignored: neither connect nor disconnect is
            // reported.
            if (nowConnected && info != null && info.groupFormed) {
                onGroupFormed(info, group);
            } else if (!nowConnected && connected) {
                connected = false;
                connectedDeviceName = null;
                Logger.d(TAG, "WiFi Direct disconnected");
                notifyDisconnected();
                // The retry runs after the callbacks, so listeners see onDisconnected first.
                if (keepAlive) {
                    reconnect();
                }
            }
        }
    }

    private void deliverPeers(WifiP2pDeviceList list) {
        if (discoveryCallback != null) {
            discoveryCallback.onPeersFound(new ArrayList<>(list.getDeviceList()));
        }
    }

    private void onGroupFormed(WifiP2pInfo info, WifiP2pGroup group) {
        connected = true;
        isGroupOwner = info.isGroupOwner;
        if (group != null) {
            if (info.isGroupOwner) {
                // With several clients the loop leaves the last client's name; with none, the
                // previous name stays.
                for (WifiP2pDevice client : group.getClientList()) {
                    connectedDeviceName = client.deviceName;
                }
            } else if (group.getOwner() != null) {
                connectedDeviceName = group.getOwner().deviceName;
            }
        }
        // Null when the info has no owner address; the callbacks then receive null.
        String ownerAddress = info.groupOwnerAddress != null ? info.groupOwnerAddress.getHostAddress() : null;
        Logger.d(TAG, "WiFi Direct connected, group owner: " + info.isGroupOwner + ", address: " + ownerAddress);
        if (connectionCallback != null) connectionCallback.onConnected(info.isGroupOwner, ownerAddress);
        if (globalConnectionCallback != null && globalConnectionCallback != connectionCallback) {
            globalConnectionCallback.onConnected(info.isGroupOwner, ownerAddress);
        }
    }

    private void notifyDisconnected() {
        if (connectionCallback != null) connectionCallback.onDisconnected();
        if (globalConnectionCallback != null && globalConnectionCallback != connectionCallback) {
            globalConnectionCallback.onDisconnected();
        }
    }

    private void notifyFailed(String reason) {
        if (connectionCallback != null) connectionCallback.onConnectionFailed(reason);
        if (globalConnectionCallback != null && globalConnectionCallback != connectionCallback) {
            globalConnectionCallback.onConnectionFailed(reason);
        }
    }

    /**
     * 开始搜索附近设备，结果经 PEERS_CHANGED 广播交给 callback
     */
    public void discoverPeers(DiscoveryCallback callback) {
        // The listener below reads this field when it fires, not the argument, so results arriving
        // after stopDiscovery are dropped.
        this.discoveryCallback = callback;
        if (manager == null) {
            callback.onDiscoveryFailed("设备不支持 WiFi Direct");
            return;
        }
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (discoveryCallback != null) discoveryCallback.onDiscoveryStarted();
            }

            @Override
            public void onFailure(int reason) {
                if (discoveryCallback != null) discoveryCallback.onDiscoveryFailed(reasonText(reason));
            }
        });
    }

    public void stopDiscovery() {
        // Cleared first so peer broadcasts or a pending listener result arriving afterwards are
        // dropped.
        discoveryCallback = null;
        if (manager != null) {
            // No listener, so the outcome of stopping is not reported.
            manager.stopPeerDiscovery(channel, null);
        }
    }

    /**
     * 作为组长建组（发送端）
     */
    public void createGroup(ConnectionCallback callback) {
        this.connectionCallback = callback;
        // A group owner keeps no connect config, so reconnect recreates the group instead of
        // connecting.
        this.lastConfig = null;
        if (manager == null) {
            notifyFailed("设备不支持 WiFi Direct");
            return;
        }
        manager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Set as soon as the request is accepted; onConnected still comes only from the
                // connection broadcast.
                isGroupOwner = true;
                if (connectionCallback != null) connectionCallback.onGroupCreated();
            }

            @Override
            public void onFailure(int reason) {
                notifyFailed("建组失败: " + reasonText(reason));
            }
        });
    }

    /**
     * 连接到一个设备（接收端）
     */
    public void connect(WifiP2pDevice device, ConnectionCallback callback) {
        this.connectionCallback = callback;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // 让对方（发送端）做组长
        config.groupOwnerIntent = 0;
        // Saved for keep-alive; the groupOwnerIntent set above ranges from 0 to 15, and 0 asks for
        // the least chance of owning the group. createGroup and removeGroup clear the saved
        // config.
        lastConfig = config;
        if (manager == null) {
            notifyFailed("设备不支持 WiFi Direct");
            return;
        }
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Means only that the request was accepted; the connection itself is reported
                // later by the broadcast.
                if (connectionCallback != null) connectionCallback.onConnectionRequested();
            }

            @Override
            public void onFailure(int reason) {
                notifyFailed("连接失败: " + reasonText(reason));
            }
        });
    }

    /**
     * Called from the broadcast handler after a disconnect while keep-alive is on; no listener is
     * passed, so success shows only as a later connection broadcast.
     */
    private void reconnect() {
        if (manager == null) return;
        Logger.d(TAG, "Keep-alive: reconnecting");
        if (lastConfig != null) {
            manager.connect(channel, lastConfig, null);
        } else if (isGroupOwner) {
            manager.createGroup(channel, null);
        }
    }

    /**
     * 断开连接并移除组；保活不会重连
     */
    public void disconnect() {
        // No listener is passed, so the outcome is not reported.
        removeGroup(null);
    }

    /**
     * 清理上一次会话（移除组），完成后执行 onReady；没有组可移除也算准备好
     */
    public void prepareFreshSession(Runnable onReady) {
        // onReady runs on both success and failure, so the caller always continues.
        removeGroup(new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (onReady != null) onReady.run();
            }

            @Override
            public void onFailure(int reason) {
                if (onReady != null) onReady.run();
            }
        });
    }

    /**
     * Clears keep-alive, the saved config and the connection state before asking the framework, so
     * the disconnect broadcast the removal causes finds connected false and neither reports
     * onDisconnected nor reconnects.
     */
    private void removeGroup(WifiP2pManager.ActionListener listener) {
        keepAlive = false;
        lastConfig = null;
        connected = false;
        connectedDeviceName = null;
        if (manager == null) {
            // Without P2P there is nothing to remove, so the listener succeeds at once.
            if (listener != null) listener.onSuccess();
            return;
        }
        manager.removeGroup(channel, listener);
    }

    public void enableConnectionKeepAlive() {
        // Affects later disconnects only; any removeGroup call turns it off again.
        keepAlive = true;
    }

    public void disableConnectionKeepAlive() {
        keepAlive = false;
    }

    public void setGlobalConnectionCallback(ConnectionCallback callback) {
        this.globalConnectionCallback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getCurrentConnectedDeviceName() {
        // Null until a group forms with a known peer, and again after a disconnect.
        return connectedDeviceName;
    }

    private static String reasonText(int reason) {
        // Maps failure codes to messages; any other code becomes the generic text with its number,
        // e.g. ERROR (0) gives WiFi Direct 错误(0).
        switch (reason) {
            case WifiP2pManager.P2P_UNSUPPORTED: return "设备不支持 WiFi Direct";
            case WifiP2pManager.BUSY: return "WiFi Direct 忙";
            default: return "WiFi Direct 错误(" + reason + ")";
        }
    }

    /**
     * 连接状态回调
     */
    public interface ConnectionCallback {
        /**
         * Fired when a connect request is accepted, before any connection exists.
         */
        void onConnectionRequested();
        void onGroupCreated();
        /**
         * groupOwnerAddress is the owner's IP as text and may be null.
         */
        void onConnected(boolean isGroupOwner, String groupOwnerAddress);
        /**
         * Fired only after an earlier onConnected, and not after disconnect or
         * prepareFreshSession.
         */
        void onDisconnected();
        /**
         * Also fired synchronously when the device has no P2P service.
         */
        void onConnectionFailed(String reason);
    }

    /**
     * 设备发现回调
     */
    public interface DiscoveryCallback {
        void onDiscoveryStarted();
        /**
         * May fire many times per discovery, once per peer-list broadcast or requestPeers result.
         */
        void onPeersFound(List<WifiP2pDevice> peers);
        void onDiscoveryFailed(String reason);
    }
}
