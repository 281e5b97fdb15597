/*
 * Robolectric tests for ConnectionStrategyManager and WifiDirectManager, driven on the main
 * looper. A custom WifiP2pManager shadow answers peer discovery with success, or with a chosen
 * failure code. start() can therefore push the manager into Wi-Fi Direct or straight into UDP.
 * Peer lists and connection changes then arrive as system broadcasts, and the looper is idled so
 * the receivers run. The found and strategies lists collect what the two callbacks report, in
 * order. Granting or withholding fine location decides the first strategy, and advancing the
 * looper clock by five seconds exercises the fallback to UDP.
 */
package com.jalbedor.wifidirect.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Discovery through ConnectionStrategyManager: Wi-Fi Direct peers first, UDP as the fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectionStrategyManagerTest.PeerDiscoveryShadow.class)
public class ConnectionStrategyManagerTest {

    /** Robolectric's Wi-Fi P2P shadow with peer discovery answered (the framework call needs the system service). */
    @Implements(WifiP2pManager.class)
    public static class PeerDiscoveryShadow extends ShadowWifiP2pManager {
        /**
         * Reason code handed to onFailure by discoverPeers; any negative value makes discovery
         * succeed instead. It is static, so setUp resets it, and within a test it applies to every
         * manager started after it is set.
         */
        static int failure = -1;
        /**
         * Counts createGroup calls for the whole run; it is static and setUp does not reset it.
         */
        public static int groupsCreated;

        /**
         * Answers on the calling thread through the listener, without the system service, so the
         * outcome depends only on failure.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            if (failure >= 0) listener.onFailure(failure);
            else listener.onSuccess();
        }

        /**
         * Counts the call, then defers to Robolectric's own createGroup so its listener handling
         * is kept.
         */
        @Implementation
        protected void createGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            groupsCreated++;
            super.createGroup(c, listener);
        }

        /**
         * Does nothing and never calls the listener back.
         */
        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every DeviceInfo passed to onDeviceFound, in arrival order; a duplicate report would appear
     * as an extra entry.
     */
    private final List<ConnectionStrategyManager.DeviceInfo> found = new ArrayList<>();
    /**
     * Each strategy report as "name/hasPermission", for example "WiFi Direct/true".
     */
    private final List<String> strategies = new ArrayList<>();

    @Before
    public void setUp() {
        // Restores successful peer discovery in case an earlier test set a failure code.
        PeerDiscoveryShadow.failure = -1;
        // Loopback broadcast address, so UDP discovery stays inside this machine.
        System.setProperty("wifidirect.broadcast.address", "127.255.255.255");
    }

    /**
     * Creates a receiver-role manager named "Receiver Phone" and starts discovery with callbacks
     * that append to found and strategies. It then idles the main looper so anything posted during
     * start has run before the caller asserts.
     */
    private ConnectionStrategyManager start() {
        ConnectionStrategyManager csm = new ConnectionStrategyManager(context, "Receiver Phone", "receiver");
        csm.startDiscovery(new ConnectionStrategyManager.DiscoveryCallback() {
            @Override public void onDeviceFound(ConnectionStrategyManager.DeviceInfo device) { found.add(device); }
            @Override public void onDeviceLost(ConnectionStrategyManager.DeviceInfo device) { }
            @Override public void onDiscoveryError(String error) { }
        }, (strategy, hasPermission) -> strategies.add(strategy + "/" + hasPermission));
        shadowOf(Looper.getMainLooper()).idle();
        return csm;
    }

    /**
     * Only name and MAC are set; the MAC is what the tests expect back as DeviceInfo.deviceId.
     */
    private static WifiP2pDevice peer(String name, String mac) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = mac;
        return d;
    }

    /**
     * Sends the peers-changed broadcast the system sends after a scan, carrying exactly these
     * peers, then idles so registered receivers handle it.
     */
    private void broadcastPeers(WifiP2pDevice... peers) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peers))));
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiDirectPeersReachTheStrategyAsWifiDirectDevices() {
        // With fine location granted the first strategy is expected to be Wi-Fi Direct with
        // hasPermission true.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionStrategyManager csm = start();
        assertEquals(Arrays.asList("WiFi Direct/true"), strategies);

        WifiP2pDevice sender = peer("Sender Phone", "02:00:00:00:00:01");
        broadcastPeers(sender, peer("Other", "02:00:00:00:00:02"));
        broadcastPeers(sender); // the same peer again is not reported twice

        // Two distinct peers across both broadcasts: the repeated sender adds no third entry.
        assertEquals(2, found.size());
        // The order of the two reports is not fixed by the test, so the sender is picked out by
        // name.
        ConnectionStrategyManager.DeviceInfo d = "Sender Phone".equals(found.get(0).deviceName) ? found.get(0) : found.get(1);
        assertEquals("wifi_direct", d.discoveryMethod);
        assertEquals("Sender Phone", d.deviceName);
        assertEquals("02:00:00:00:00:01", d.deviceId);
        // The port expected for a Wi-Fi Direct device, the same TCP port the UDP test expects a
        // sender to announce.
        assertEquals(8888, d.port);
        // The very WifiP2pDevice from the broadcast is expected to be kept on the DeviceInfo.
        assertEquals(sender, d.originalDevice);
        csm.stopDiscovery();
    }

    @Test
    public void wifiDirectThatFindsPeersStaysPastTheTimeout() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionStrategyManager csm = start();
        broadcastPeers(peer("Sender Phone", "02:00:00:00:00:01"));
        // 6000 ms is past the 5000 ms after which the next test sees the fallback. A peer found
        // earlier keeps the strategy at Wi-Fi Direct, and UDP never starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(Arrays.asList("WiFi Direct/true"), strategies);
        assertEquals("WiFi Direct", csm.getCurrentStrategy());
        assertTrue(!csm.getUdpDiscoveryManager().isDiscovering());
        csm.stopDiscovery();
    }

    @Test
    public void noPeersOrAFailedWifiDirectFallsBackToUdp() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionStrategyManager csm = start();
        // Right after start UDP is idle while Wi-Fi Direct searches.
        assertTrue(!csm.getUdpDiscoveryManager().isDiscovering());
        // With no peers, moving the looper clock 5000 ms fires the fallback: a second strategy
        // report, and UDP discovering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(Arrays.asList("WiFi Direct/true", "UDP广播/true"), strategies);
        assertTrue(csm.getUdpDiscoveryManager().isDiscovering());
        assertEquals("UDP广播", csm.getCurrentStrategy());
        csm.stopDiscovery();

        // Wi-Fi Direct refused by the system: UDP at once
        strategies.clear();
        // A BUSY failure from discoverPeers leaves no Wi-Fi Direct entry in the expected list: UDP
        // is reported and running straight after start, with no waiting for the timeout.
        PeerDiscoveryShadow.failure = WifiP2pManager.BUSY;
        ConnectionStrategyManager busy = start();
        assertEquals(Arrays.asList("UDP广播/true"), strategies);
        assertTrue(busy.getUdpDiscoveryManager().isDiscovering());
        busy.stopDiscovery();
    }

    @Test
    public void withoutLocationPermissionOnlyUdpFindsTheSender() throws Exception {
        System.setProperty("wifidirect.broadcast.address", "127.255.255.255");
        setWifiAddress("127.0.0.2");
        UdpDiscoveryManager sender = new UdpDiscoveryManager(context, "Sender Phone", "sender");
        sender.startDiscovery(new UdpDiscoveryManager.DiscoveryCallback() {
            @Override public void onDeviceFound(UdpDiscoveryManager.DiscoveredDevice device) { }
            @Override public void onDeviceLost(UdpDiscoveryManager.DiscoveredDevice device) { }
            @Override public void onDiscoveryError(String error) { }
        });
        Thread.sleep(300);
        setWifiAddress("127.0.0.3");

        // No permission was granted in this test, so the only expected strategy report is UDP with
        // hasPermission false.
        ConnectionStrategyManager csm = start();
        assertEquals(Arrays.asList("UDP广播/false"), strategies);
        // UDP runs on real sockets and threads, so this polls real time for up to five seconds. It
        // idles the looper on each pass so callbacks posted there get delivered.
        long end = System.currentTimeMillis() + 5000;
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        sender.stopDiscovery();
        csm.stopDiscovery();

        // Exactly one device, the sender, reported with the address it started under.
        assertEquals(1, found.size());
        assertEquals("udp", found.get(0).discoveryMethod);
        assertEquals("Sender Phone", found.get(0).deviceName);
        assertEquals("127.0.0.2", found.get(0).ipAddress);
    }

    @Test
    public void connectingHandsOnTheGroupOwnersAddress() throws Exception {
        // Uses WifiDirectManager on its own; register() comes before the broadcasts so its
        // receiver sees them.
        WifiDirectManager manager = new WifiDirectManager(context);
        manager.register();
        List<String> events = new ArrayList<>();
        manager.connect(peer("Sender Phone", "02:00:00:00:00:01"), new WifiDirectManager.ConnectionCallback() {
            @Override public void onConnectionRequested() { events.add("requested"); }
            @Override public void onGroupCreated() { }
            @Override public void onConnected(boolean isGroupOwner, String groupOwnerAddress) { events.add("connected " + isGroupOwner + " " + groupOwnerAddress); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onConnectionFailed(String reason) { events.add("failed"); }
        });
        // Lets connect's listener run, which should record "requested" first.
        shadowOf(Looper.getMainLooper()).idle();

        // A formed group in which this device is a client and the owner is at 127.0.0.1.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // A CONNECTED network info together with the P2P info, as sent when a group forms.
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isConnected());

        // A DISCONNECTED change carrying no P2P info, which should end the connection.
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, 13, 0, true, NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        // Expected order: requested, then connected with isGroupOwner false and the owner's
        // address, then disconnected, with no failure.
        assertEquals(Arrays.asList("requested", "connected false 127.0.0.1", "disconnected"), events);
        // Unregisters so the receiver does not outlive the test.
        manager.unregister();
    }

    /**
     * Sets the address that WifiManager's connection info reports, through Robolectric shadows.
     */
    private void setWifiAddress(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
