/*
 * Receiver-side screen that lists nearby senders found through a connection strategy manager,
 * connects to the one the user taps, and hands off to the waiting-receive screen. onCreate builds
 * the views and managers. A stored first-visit flag and a once-per-day date stamp then decide
 * whether to ask for fine location or go straight to discovery. Every discovery callback feeds one
 * shared device list that is copied into the adapter. A main-looper handler restarts discovery
 * about every 10 s while no connection is in progress. A separate handler runs a 5 s connect
 * timeout that falls back from Wi-Fi Direct to a UDP entry with the same name.
 */
package com.jalbedor.wifidirect.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.lib.okpermission.PermissionLauncher;
import com.jalbedor.utils.Logger;
import com.jalbedor.wifidirect.core.ConnectionStrategyManager;
import com.jalbedor.wifidirect.core.UdpDiscoveryManager;
import com.jalbedor.wifidirect.core.WifiDirectManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 设备发现Activity（接收方）
 * 智能切换策略：首次使用UDP，之后每天最多请求一次位置权限，授予则混合模式，拒绝则UDP模式
 */
public class DeviceDiscoveryActivity extends AppCompatActivity {

    /**
     * Request code passed to the permission launcher and matched again in
     * onRequestPermissionsResult to recognise the location request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 2001;
    /**
     * A stored true means the discovery page has been entered before; a missing key reads as false
     * and sends checkLocationPermission down the first-visit path.
     */
    private static final String KEY_FIRST_ENTER_DISCOVERY_PAGE = "first_enter_discovery_page";
    /**
     * Holds the yyyy-MM-dd string of the last day a location request was launched, which limits
     * prompts to one per calendar day.
     */
    private static final String KEY_LAST_LOCATION_PERMISSION_REQUEST_DATE_DISCOVERY = "last_location_permission_request_date_discovery";

    private RecyclerView recyclerView;
    private TextView tvStatus;
    private View layoutEmpty;

    private DeviceListAdapter deviceAdapter;
    /**
     * Main-looper handler for delayed discovery restarts; each removeCallbacksAndMessages(null) on
     * it drops every pending restart and retry at once.
     */
    private Handler discoveryHandler;
    /**
     * Kept separate so that cancelling the connect timeout never clears the discovery schedule,
     * and clearing the schedule never cancels the timeout.
     */
    private Handler connectionTimeoutHandler;
    /**
     * The single pending timeout task, kept so cancelConnectionTimeout can remove exactly this
     * callback; null when none is armed.
     */
    private Runnable connectionTimeoutRunnable;

    // 智能连接策略管理器
    private ConnectionStrategyManager connectionStrategyManager;
    private WifiDirectManager wifiDirectManager;

    // 当前连接的设备和模式
    private ConnectionStrategyManager.DeviceInfo currentConnectingDevice;
    private String currentConnectionMode; // "wifi_direct" 或 "udp"

    // 搜索状态提示相关
    private Animation searchingAnimation;
    /**
     * True from a tap until success, failure or reset; it blocks new taps, the onResume restart
     * and scheduled restarts.
     */
    private boolean isConnecting = false;
    /**
     * Entries are keyed by deviceId through addOrUpdateDevice and removeDevice; the adapter always
     * gets a fresh copy, so later edits here don't change its data.
     */
    private List<ConnectionStrategyManager.DeviceInfo> discoveredDevices = new ArrayList<>();
    /**
     * Tells startDiscovery whether a stop and a 300 ms wait are needed before starting again, and
     * keeps onResume from starting a second session.
     */
    private boolean isDiscovering = false;
    /**
     * Stops checkLocationPermission from launching a second request before the first result
     * arrives; cleared in both launcher callbacks and in onRequestPermissionsResult.
     */
    private boolean isRequestingLocationPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_discovery);

        // Views, the adapter and discoveryHandler must exist before discovery can start, because
        // discovery callbacks write to them.
        initViews();
        // Creates the strategy manager that checkLocationPermission may start discovery through in
        // the next step.
        initConnectionStrategy();

        // 初始化连接超时Handler
        connectionTimeoutHandler = new Handler();

        // 智能检查是否需要请求位置权限（UDP模式会在内部启动发现）
        checkLocationPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 重新注册WiFi Direct广播接收器
        if (wifiDirectManager != null) {
            wifiDirectManager.register();
        }

        // 只有当没有在发现且没有在连接时才重新启动发现
        // 避免在页面切换或连接过程中重复启动发现
        if (!isDiscovering && !isConnecting) {
            // When checkLocationPermission returned true in onCreate, nothing was started yet, so
            // this first resume begins discovery; on its other paths isDiscovering is usually
            // already set and this is skipped.
            startDiscovery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Activity暂停时不停止发现或连接
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 清理所有Handler消息，避免内存泄漏
        if (discoveryHandler != null) {
            // Drops every pending restart and retry before the reference is nulled, so no delayed
            // task calls startDiscovery after destruction.
            discoveryHandler.removeCallbacksAndMessages(null);
            discoveryHandler = null;
        }

        if (connectionTimeoutHandler != null) {
            // cancelConnectionTimeout uses connectionTimeoutHandler, so it has to run before that
            // field is nulled.
            cancelConnectionTimeout();
            connectionTimeoutHandler = null;
        }

        // 清理连接状态
        resetConnectionState();

        if (connectionStrategyManager != null) {
            // isDiscovering is still read below to decide whether the Wi-Fi Direct manager also
            // needs its discovery stopped.
            connectionStrategyManager.stopDiscovery();
            connectionStrategyManager = null;
        }

        if (wifiDirectManager != null) {
            if (isDiscovering) {
                wifiDirectManager.stopDiscovery();
                isDiscovering = false;
            }
            // Paired with the register calls in initConnectionStrategy and onResume.
            wifiDirectManager.unregister();
            wifiDirectManager = null;
        }

        // 清理设备列表
        discoveredDevices.clear();
        if (deviceAdapter != null) {
            // The adapter receives an empty list to match the cleared shared list.
            deviceAdapter.updateDevices(new ArrayList<>());
        }
    }

    private void initViews() {
        // 返回按钮
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        // TextView with animation
        tvStatus = findViewById(R.id.tv_status);
        layoutEmpty = findViewById(R.id.layout_empty);
        recyclerView = findViewById(R.id.recycler_view);

        // 创建淡入淡出动画用于搜索状态
        searchingAnimation = new AlphaAnimation(0.3f, 1.0f);
        // Alpha runs from 0.3 to 1.0 over 800 ms and then reverses indefinitely, so one full pulse
        // takes 1.6 s until setNormalStatus clears it.
        searchingAnimation.setDuration(800);
        searchingAnimation.setRepeatMode(Animation.REVERSE);
        searchingAnimation.setRepeatCount(Animation.INFINITE);

        // 初始化为搜索状态
        setSearchingStatus("正在搜索设备...");
        // The list starts visible with the empty layout hidden; updateEmptyState only toggles them
        // once a device is found or lost.
        layoutEmpty.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Taps are rejected while connecting or when the device lacks a deviceId; otherwise they
        // go to connectToDevice.
        deviceAdapter = new DeviceListAdapter(new ArrayList<>(), deviceInfo -> {
            if (isConnecting) {
                Toast.makeText(this, "正在连接中，请稍候...", Toast.LENGTH_SHORT).show();
                return;
            }
            if (deviceInfo != null && deviceInfo.deviceId != null) {
                connectToDevice(deviceInfo);
            } else {
                Toast.makeText(this, "设备信息无效", Toast.LENGTH_SHORT).show();
            }
        });
        recyclerView.setAdapter(deviceAdapter);

        // Every discovery restart, error retry and the 10 s schedule is posted on this handler.
        discoveryHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置搜索状态文字（带动画）
     */
    private void setSearchingStatus(String text) {
        tvStatus.setText(text);
        // Restarts the shared pulse on every call, whereas doStartDiscovery only changes the text.
        tvStatus.startAnimation(searchingAnimation);
    }

    /**
     * 设置普通状态文字（无动画）
     */
    private void setNormalStatus(String text) {
        tvStatus.setText(text);
        // Clearing the animation returns the view to its normal opacity.
        tvStatus.clearAnimation();
    }

    /**
     * 获取设备名称
     */
    private String getDeviceName() {
        // Tries sources in order and returns the first non-blank one: the adapter name, the secure
        // bluetooth_name setting, the system device_name setting, and finally Build.MODEL, which
        // is returned unchecked.
        String deviceName = null;

        // 方法1：尝试获取蓝牙名称
        try {
            // Every exception in a step is swallowed, so a failing source just moves on to the
            // next one.
            android.bluetooth.BluetoothAdapter bluetoothAdapter = android.bluetooth.BluetoothAdapter
                    .getDefaultAdapter();
            if (bluetoothAdapter != null) {
                deviceName = bluetoothAdapter.getName();
                if (deviceName != null && !deviceName.trim().isEmpty()) {
                    return deviceName;
                }
            }
        } catch (Exception e) {
        }

        // 方法2：尝试Settings.Secure
        try {
            deviceName = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                return deviceName;
            }
        } catch (Exception e) {
        }

        // 方法3：尝试Settings.System的device_name
        try {
            deviceName = Settings.System.getString(getContentResolver(), "device_name");
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                return deviceName;
            }
        } catch (Exception e) {
        }

        // 方法4：使用Build.MODEL
        return android.os.Build.MODEL;
    }

    private void initConnectionStrategy() {
        // Computed once and passed to the strategy manager together with the role string
        // "receiver".
        String localDeviceName = getDeviceName();

        // 使用智能连接策略管理器
        connectionStrategyManager = new ConnectionStrategyManager(this, localDeviceName, "receiver");

        // 初始化WiFi Direct管理器（用于连接）
        wifiDirectManager = new WifiDirectManager(this);
        // Registered here and again on each onResume; unregistered only in onDestroy.
        wifiDirectManager.register();
    }

    /**
     * 智能检查位置权限并决定发现策略
     * 策略规则：
     * 1. 首次进入设备发现页面：使用UDP模式，不请求权限
     * 2. 第二次及以后进入：检查权限状态和时间
     * - 有权限：使用混合模式
     * - 无权限：当天已申请过，使用UDP模式
     * - 无权限且当天未申请：申请权限
     *
     * @return true 如果有权限，可以开始设备发现；false 如果需要等待权限或已启动UDP模式
     */
    private boolean checkLocationPermission() {
        // The same prefs file holds both the first-visit flag and the last request date.
        SharedPreferences prefs = getSharedPreferences("file_transfer_prefs", MODE_PRIVATE);

        // 1. 检查是否是首次进入设备发现页面
        boolean hasEnteredDiscoveryPage = prefs.getBoolean(KEY_FIRST_ENTER_DISCOVERY_PAGE, false);
        // First visit: the flag is written and discovery starts without ever prompting.
        if (!hasEnteredDiscoveryPage) {
            // 首次进入，使用UDP模式，不请求权限，不提示
            Logger.d("DeviceDiscoveryActivity", "首次进入设备发现页面，使用UDP模式");

            // 标记已进入过设备发现页面
            prefs.edit().putBoolean(KEY_FIRST_ENTER_DISCOVERY_PAGE, true).apply();

            // 直接以UDP模式启动设备发现
            startUdpDiscovery();
            // Returns false because discovery has already been started here.
            return false;
        }

        // 2. 第二次及以后进入，检查权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // 有权限时使用混合模式（UDP + WiFi Direct）
            Logger.d("DeviceDiscoveryActivity", "已有位置权限，使用混合模式");
            // Returns true without starting discovery; the caller is expected to start it, as
            // onResume and the connection callbacks do.
            return true;
        }

        // 3. 无权限，检查今天是否已经申请过
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The stored date and today are compared as plain strings, so a new day is seen as soon as
        // the local yyyy-MM-dd text changes.
        String lastRequestDate = prefs.getString(KEY_LAST_LOCATION_PERMISSION_REQUEST_DATE_DISCOVERY, "");

        // Already asked today, so discovery runs without prompting.
        if (today.equals(lastRequestDate)) {
            // 今天已申请过，不再申请，直接使用UDP模式
            Logger.d("DeviceDiscoveryActivity", "今天已申请过权限，使用UDP模式");
            startUdpDiscovery();
            return false;
        }

        // 4. 防止重复请求
        if (isRequestingLocationPermission) {
            // A request is already in flight and its callback will start discovery, so nothing is
            // done here.
            return false;
        }
        // Set before the launcher runs, so a re-entry during the prompt takes the early return
        // above.
        isRequestingLocationPermission = true;

        // 5. 今天首次请求权限
        Logger.d("DeviceDiscoveryActivity", "今天首次申请位置权限");

        // 使用okpermission请求位置权限
        new PermissionLauncher()
                .with(this, REQUEST_LOCATION_PERMISSION)
                .granted(new PermissionLauncher.PermissionSuccess() {
                    @Override
                    public void onGranted() {
                        // 权限已授予，开始使用混合模式
                        runOnUiThread(() -> {
                            // The flag reset and the discovery start run together on the UI
                            // thread.
                            isRequestingLocationPermission = false;
                            Toast.makeText(DeviceDiscoveryActivity.this,
                                    "位置权限已授予，开始搜索设备...",
                                    Toast.LENGTH_SHORT).show();

                            // 未在发现中时启动设备发现
                            if (!isDiscovering) {
                                // The isDiscovering check avoids restarting a session that
                                // onResume or the scheduler already began.
                                startDiscovery();
                            }
                        });

                        // 记录权限授予事件
                        Track.event(DeviceDiscoveryActivity.this, "permission_location_granted");
                    }
                })
                .denied(new PermissionLauncher.PermissionFail() {
                    @Override
                    public void onDenied(List<String> rejectPermissionList) {
                        // 用户拒绝权限，切换到UDP模式
                        runOnUiThread(() -> {
                            // A denial still leads to discovery, just without location; the date
                            // stamp below prevents a second prompt until the next day.
                            isRequestingLocationPermission = false;
                            Toast.makeText(DeviceDiscoveryActivity.this,
                                    "位置权限被拒绝，使用快速查找",
                                    Toast.LENGTH_SHORT).show();

                            // 切换到UDP模式继续查找设备
                            startUdpDiscovery();
                        });

                        // 记录权限拒绝事件
                        Track.event(DeviceDiscoveryActivity.this, "permission_location_denied");
                    }
                })
                .request(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        new String[]{"位置权限"},
                        new String[]{"开启后可以提高传输速度。"}
                );

        // 记录今天已申请权限（在请求发出后就记录，避免重复申请）
        prefs.edit()
                .putString(KEY_LAST_LOCATION_PERMISSION_REQUEST_DATE_DISCOVERY, today)
                .apply();

        // The date is stamped as soon as the request is launched rather than on its result, so
        // even an unanswered prompt counts for today; false tells callers that discovery will come
        // from a callback or has already started.
        return false; // 等待授权结果
    }

    /**
     * 启动UDP模式发现
     */
    private void startUdpDiscovery() {
        // Uses the same entry point as full discovery; which transports run is left to the
        // strategy manager.
        Logger.d("DeviceDiscoveryActivity", "启动UDP模式设备发现");
        // UDP模式由ConnectionStrategyManager内部处理
        // 只需要调用startDiscovery()即可
        startDiscovery();
    }

    private void startDiscovery() {
        // 如果正在发现中，先停止
        if (isDiscovering) {
            // Stops the old session and waits 300 ms before doStartDiscovery; the isFinishing
            // check drops the restart if the activity is closing.
            connectionStrategyManager.stopDiscovery();
            isDiscovering = false;
            // 延迟重新启动
            if (discoveryHandler != null) {
                discoveryHandler.postDelayed(() -> {
                    if (!isFinishing()) {
                        doStartDiscovery();
                    }
                }, 300);
                // With discoveryHandler null (after onDestroy), execution falls through and starts
                // immediately without the wait.
                return;
            }
        }

        doStartDiscovery();
    }

    private void doStartDiscovery() {
        // 清除之前的定时任务（避免重复任务）
        if (discoveryHandler != null) {
            // Clearing here also cancels any pending error retry or 5 s recheck, leaving only the
            // schedule posted at the end.
            discoveryHandler.removeCallbacksAndMessages(null);
        }

        // 只更新文字，不重新启动动画
        tvStatus.setText("正在搜索设备...");
        // Set before starting so that onResume and the permission callback don't start a second
        // session.
        isDiscovering = true;

        // 使用智能连接策略管理器进行发现
        connectionStrategyManager.startDiscovery(new ConnectionStrategyManager.DiscoveryCallback() {
            @Override
            public void onDeviceFound(ConnectionStrategyManager.DeviceInfo deviceInfo) {
                runOnUiThread(() -> {
                    // The toast shows only for the first device added to an empty list: empty,
                    // then add, size 1, toast. A later update to that same device returns false
                    // and shows nothing.
                    boolean isNewDevice = addOrUpdateDevice(deviceInfo);
                    if (isNewDevice && discoveredDevices.size() == 1) {
                        // 第一次发现设备，显示提示
                        Toast.makeText(DeviceDiscoveryActivity.this,
                                "发现设备，请点击设备建立连接", Toast.LENGTH_SHORT).show();
                    }
                    // 更新状态为普通文字
                    setNormalStatus("发现 " + discoveredDevices.size() + " 个设备，请点击设备建立连接");
                    // A copy is passed so the adapter never holds the shared list itself.
                    deviceAdapter.updateDevices(new ArrayList<>(discoveredDevices));
                    updateEmptyState();
                });
            }

            @Override
            public void onDeviceLost(ConnectionStrategyManager.DeviceInfo deviceInfo) {
                runOnUiThread(() -> {
                    removeDevice(deviceInfo);
                    // An empty list brings back the pulsing search text; otherwise the count text
                    // is refreshed.
                    if (discoveredDevices.isEmpty()) {
                        // 设备列表为空，恢复搜索状态
                        setSearchingStatus("正在搜索设备...");
                    } else {
                        setNormalStatus("发现 " + discoveredDevices.size() + " 个设备，请点击设备建立连接");
                    }
                    deviceAdapter.updateDevices(new ArrayList<>(discoveredDevices));
                    updateEmptyState();
                });
            }

            @Override
            public void onDiscoveryError(String error) {
                runOnUiThread(() -> {
                    setNormalStatus("设备发现失败: " + error);
                    // Cleared so that the retry's startDiscovery goes straight to doStartDiscovery
                    // without a stop-and-wait.
                    isDiscovering = false;
                    Toast.makeText(DeviceDiscoveryActivity.this, "设备发现失败: " + error, Toast.LENGTH_SHORT).show();

                    // 发现失败时，如果未在连接且页面未关闭，延迟重新启动
                    if (!isConnecting && !isFinishing() && discoveryHandler != null) {
                        discoveryHandler.postDelayed(() -> {
                            if (!isConnecting && !isFinishing()) {
                                startDiscovery();
                            }
                        }, 2000);
                    }
                });
            }
        }, new ConnectionStrategyManager.SwitchCallback() {
            @Override
            public void onStrategySwitched(String newStrategy, boolean hasPermission) {
                runOnUiThread(() -> {
                    // A strategy switch only restores the pulsing status; the device list is kept
                    // as it is.
                    setSearchingStatus("正在搜索设备");
                });
            }
        });

        // 设置定时任务：每10秒重新启动发现
        scheduleRestartDiscovery();
    }

    private boolean addOrUpdateDevice(ConnectionStrategyManager.DeviceInfo deviceInfo) {
        // Linear scan by deviceId: a match is replaced in place, keeping its position, otherwise
        // the device is appended; returns whether it was appended. Every stored deviceId must be
        // non-null, since equals is called on it.
        boolean isNew = true;
        for (int i = 0; i < discoveredDevices.size(); i++) {
            if (discoveredDevices.get(i).deviceId.equals(deviceInfo.deviceId)) {
                discoveredDevices.set(i, deviceInfo);
                isNew = false;
                break;
            }
        }
        if (isNew) {
            discoveredDevices.add(deviceInfo);
        }
        return isNew;
    }

    private void removeDevice(ConnectionStrategyManager.DeviceInfo deviceInfo) {
        // Removes every entry with a matching deviceId, so Wi-Fi Direct and UDP entries that share
        // an id both go.
        discoveredDevices.removeIf(device -> device.deviceId.equals(deviceInfo.deviceId));
    }

    private void scheduleRestartDiscovery() {
        if (discoveryHandler != null) {
            // Clearing first keeps a single schedule, so repeated calls restart the 10 s countdown
            // instead of stacking timers.
            discoveryHandler.removeCallbacksAndMessages(null);
            // A fired restart goes through doStartDiscovery and back here, giving a cycle of about
            // 10.3 s when the session is running: 10 s, then the 300 ms stop-and-wait.
            discoveryHandler.postDelayed(() -> {
                // 只有在不在连接状态时才重新启动发现
                if (!isConnecting && !isFinishing()) {
                    startDiscovery();
                } else if (isConnecting) {
                    // 如果正在连接，延迟5秒后再检查
                    discoveryHandler.postDelayed(() -> {
                        // While connecting there is one recheck after 5 s; if a connection is
                        // still in progress then, nothing reschedules until another call, such as
                        // onResume or a connection callback, starts discovery.
                        if (!isConnecting && !isFinishing()) {
                            startDiscovery();
                        }
                    }, 5000);
                }
            }, 10000); // 每10秒重新启动一次发现
        }
    }

    private void connectToDevice(ConnectionStrategyManager.DeviceInfo device) {
        if (isConnecting) {
            return;
        }

        if (device == null || device.deviceId == null) {
            Toast.makeText(this, "设备信息无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // 保存当前连接的设备和模式，用于超时处理
        currentConnectingDevice = device;
        // The mode comes from how the device was discovered; it picks the connect path and later
        // the timeout's fallback.
        currentConnectionMode = device.discoveryMethod;

        // Set before arming the timeout and connecting, so taps and scheduled restarts are blocked
        // for the whole attempt.
        isConnecting = true;
        setNormalStatus("正在连接到 " + device.deviceName + "...");

        // 启动连接超时检测（5秒）
        startConnectionTimeout();

        // 根据设备类型执行不同的连接逻辑
        if ("wifi_direct".equals(device.discoveryMethod)) {
            connectViaWifiDirect(device);
        } else if ("udp".equals(device.discoveryMethod)) {
            connectViaUdp(device);
        } else {
            Toast.makeText(this, "不支持的设备类型", Toast.LENGTH_SHORT).show();
            // Unknown method: the timeout is removed and the state cleared at once, so the user
            // can tap again.
            isConnecting = false;
            cancelConnectionTimeout();
            resetConnectionState();
        }
    }

    /**
     * 启动连接超时检测
     */
    private void startConnectionTimeout() {
        // Cancelling first keeps at most one timeout pending.
        cancelConnectionTimeout(); // 先取消之前的超时检测

        // The task re-checks isConnecting, so a timeout that fires after success or reset does
        // nothing.
        connectionTimeoutRunnable = () -> {
            if (isConnecting && !isFinishing()) {
                runOnUiThread(() -> handleConnectionTimeout());
            }
        };

        // handleConnectionTimeout runs 5 s after a tap; for Wi-Fi Direct a tap at t=0 leads to a
        // UDP fallback attempt at t=5 s.
        connectionTimeoutHandler.postDelayed(connectionTimeoutRunnable, 5000); // 5秒超时
    }

    /**
     * 处理连接超时
     */
    private void handleConnectionTimeout() {
        // currentConnectingDevice is null after resetConnectionState, so a late timeout is
        // ignored.
        if (currentConnectingDevice == null) {
            return;
        }

        // wifi_direct falls back to UDP, udp shows the final dialog, and any other mode does
        // nothing.
        if ("wifi_direct".equals(currentConnectionMode)) {
            // WiFi Direct连接超时，切换到UDP模式
            switchToUdpConnection(currentConnectingDevice);
        } else if ("udp".equals(currentConnectionMode)) {
            // UDP连接也超时，显示最终提示
            showFinalConnectionTimeoutDialog();
        }
    }

    /**
     * 切换到UDP连接模式
     */
    private void switchToUdpConnection(ConnectionStrategyManager.DeviceInfo wifiDirectDevice) {
        // 从已发现的设备列表中找到同一设备的UDP连接信息
        ConnectionStrategyManager.DeviceInfo udpDevice = findUdpDeviceForWifiDirect(wifiDirectDevice);

        // The fallback target is a UDP entry with the same deviceName, found by
        // findUdpDeviceForWifiDirect.
        if (udpDevice != null) {
            setNormalStatus("WiFi Direct连接超时，尝试UDP连接...");
            // The mode changes to udp before connecting, so any later timeout is treated as a UDP
            // attempt.
            currentConnectionMode = "udp";
            connectViaUdp(udpDevice);
        } else {
            // 没有找到对应的UDP设备，重新启动扫描UDP
            setNormalStatus("连接失败，正在重新扫描设备...");

            // 移除这个WiFi Direct设备，因为它不可连接
            removeWifiDirectDevice(wifiDirectDevice);

            // Discovery restarts using only the UDP manager, and then the connection state is
            // cleared so taps work again.
            startUdpOnlyDiscovery();
            resetConnectionState();
        }
    }

    /**
     * 显示最终连接超时提示
     */
    private void showFinalConnectionTimeoutDialog() {
        // The dialog cannot be cancelled, so the button, which closes the activity, is the only
        // way out.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("连接超时")
                .setMessage("连接时间过长，请关闭此页面重新打开后再次尝试连接。")
                .setPositiveButton("确定", (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 重置连接状态
     */
    private void resetConnectionState() {
        // Doesn't cancel the timeout; callers that need that call cancelConnectionTimeout
        // themselves.
        currentConnectingDevice = null;
        currentConnectionMode = null;
        isConnecting = false;
    }

    /**
     * 取消连接超时检测
     */
    private void cancelConnectionTimeout() {
        // The null check makes repeated cancels harmless; connectionTimeoutHandler must still be
        // non-null here, which is why onDestroy calls this before nulling it.
        if (connectionTimeoutRunnable != null) {
            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
            connectionTimeoutRunnable = null;
        }
    }

    private void connectViaWifiDirect(ConnectionStrategyManager.DeviceInfo device) {
        // 检查位置权限（WiFi Direct需要权限）
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，按策略检查是否请求权限
            checkLocationPermission();
            // Without fine location the attempt ends here, and checkLocationPermission may prompt
            // or just start discovery. The timeout armed in connectToDevice stays pending but
            // finds isConnecting false when it fires.
            isConnecting = false;
            return;
        }

        if (wifiDirectManager == null) {
            Toast.makeText(this, "WiFi Direct 管理器未初始化", Toast.LENGTH_SHORT).show();
            isConnecting = false;
            return;
        }

        // 检查设备类型
        if (!(device.originalDevice instanceof WifiP2pDevice)) {
            // A wifi_direct entry must carry a WifiP2pDevice as its originalDevice; anything else
            // aborts the attempt.
            Toast.makeText(this, "WiFi Direct设备信息错误", Toast.LENGTH_SHORT).show();
            isConnecting = false;
            return;
        }

        WifiP2pDevice p2pDevice = (WifiP2pDevice) device.originalDevice;

        // Each callback moves to the UI thread because it touches views and the shared connection
        // state.
        wifiDirectManager.connect(p2pDevice, new WifiDirectManager.ConnectionCallback() {
            @Override
            public void onConnectionRequested() {
                runOnUiThread(() -> setNormalStatus("连接请求已发送..."));
            }

            @Override
            public void onGroupCreated() {
                runOnUiThread(() -> setNormalStatus("组已创建..."));
            }

            @Override
            public void onConnected(boolean isGroupOwner, String groupOwnerAddress) {
                runOnUiThread(() -> {
                    // The timeout is cancelled first so that it cannot start a UDP fallback during
                    // the hand-off.
                    cancelConnectionTimeout(); // 连接成功，取消超时检测
                    setNormalStatus("连接成功！");

                    // 连接成功，跳转到等待接收Activity
                    Intent intent = new Intent(DeviceDiscoveryActivity.this, WaitingReceiveActivity.class);
                    // WaitingReceiveActivity receives the peer name, the group-owner role and the
                    // owner address; it is started before this activity finishes.
                    intent.putExtra("remote_device", device.deviceName);
                    intent.putExtra("is_group_owner", isGroupOwner);
                    intent.putExtra("group_owner_address", groupOwnerAddress);
                    startActivity(intent);

                    // 重置连接状态
                    resetConnectionState();
                    finish();
                });
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> {
                    cancelConnectionTimeout(); // 连接断开，取消超时检测
                    setNormalStatus("连接断开");
                    resetConnectionState();
                    // 重新启动发现
                    if (!isFinishing() && checkLocationPermission()) {
                        // Only restarts here when checkLocationPermission returns true; on its
                        // false paths it has either started discovery itself or is waiting for a
                        // permission result.
                        startDiscovery();
                    }
                });
            }

            @Override
            public void onConnectionFailed(String error) {
                runOnUiThread(() -> {
                    cancelConnectionTimeout(); // 连接失败，取消超时检测
                    setNormalStatus("连接失败: " + error);
                    resetConnectionState();
                    Toast.makeText(DeviceDiscoveryActivity.this, "连接失败: " + error, Toast.LENGTH_SHORT).show();
                    // 重新启动发现
                    if (!isFinishing() && checkLocationPermission()) {
                        startDiscovery();
                    }
                });
            }
        });
    }

    private void connectViaUdp(ConnectionStrategyManager.DeviceInfo device) {
        // UDP设备无需额外握手，直接跳转到等待接收页面
        runOnUiThread(() -> {
            // There is no handshake, so success is declared immediately and the timeout is
            // cancelled at once.
            cancelConnectionTimeout(); // UDP连接成功，取消超时检测
            setNormalStatus("连接成功！");

            // UDP连接成功后，跳转到等待接收Activity
            Intent intent = new Intent(DeviceDiscoveryActivity.this, WaitingReceiveActivity.class);
            intent.putExtra("remote_device", device.deviceName);
            // For UDP the peer IP is sent as both group_owner_address and remote_device_address,
            // and connection_type "udp" marks the path.
            intent.putExtra("group_owner_address", device.ipAddress);
            intent.putExtra("connection_type", "udp");
            intent.putExtra("remote_device_address", device.ipAddress);
            startActivity(intent);

            // 重置连接状态
            resetConnectionState();
            finish();
        });
    }

    private void updateEmptyState() {
        // Exactly one of the empty layout and the list is visible, depending on whether the shared
        // list is empty.
        if (discoveredDevices.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reacts only to the location request code used by checkLocationPermission, and resets the
        // same in-flight flag as the launcher callbacks.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // 重置请求标志
            isRequestingLocationPermission = false;

            // An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予
                Toast.makeText(this, "位置权限已授予，开始搜索设备...", Toast.LENGTH_SHORT).show();

                // If a session is already running, startDiscovery stops it and restarts after 300
                // ms.
                startDiscovery();
            } else {
                // 权限被拒绝，显示提示
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("需要位置权限")
                        .setMessage("快速传输功能需要位置权限才能工作。\n\n" +
                                "如果您拒绝授予权限，将无法发现和连接设备。\n\n" +
                                "您可以在系统设置中手动授予位置权限。")
                        .setPositiveButton("去设置", (dialog, which) -> {
                            // 打开应用设置页面
                            try {
                                // Opens this app's details page in system settings; if the launch
                                // fails, a toast is shown instead.
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(android.net.Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", (dialog, which) -> {
                            // 用户取消，关闭页面
                            finish();
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * 查找WiFi Direct设备对应的UDP设备
     *
     * @param wifiDirectDevice WiFi Direct设备
     * @return 对应的UDP设备，如果没有找到则返回null
     */
    private ConnectionStrategyManager.DeviceInfo findUdpDeviceForWifiDirect(ConnectionStrategyManager.DeviceInfo wifiDirectDevice) {
        // Returns null when there is no Wi-Fi Direct device or no name to match on.
        if (wifiDirectDevice == null || discoveredDevices == null) {
            return null;
        }

        // Matching is by exact deviceName, not deviceId, and the first UDP entry wins; two UDP
        // peers both named X would resolve to the earlier one in the list.
        String targetName = wifiDirectDevice.deviceName;
        if (targetName == null) {
            return null;
        }

        // 在已发现的设备中查找同名的UDP设备
        for (ConnectionStrategyManager.DeviceInfo device : discoveredDevices) {
            if ("udp".equals(device.discoveryMethod) &&
                    device.deviceName != null &&
                    device.deviceName.equals(targetName)) {
                return device;
            }
        }

        return null;
    }

    /**
     * 移除WiFi Direct设备
     *
     * @param wifiDirectDevice 要移除的WiFi Direct设备
     */
    private void removeWifiDirectDevice(ConnectionStrategyManager.DeviceInfo wifiDirectDevice) {
        // Only the wifi_direct entry with the same deviceId is removed; a UDP entry with that id
        // stays.
        if (wifiDirectDevice == null || discoveredDevices == null) {
            return;
        }

        // 移除这个WiFi Direct设备
        discoveredDevices.removeIf(device ->
                "wifi_direct".equals(device.discoveryMethod) &&
                        device.deviceId != null &&
                        device.deviceId.equals(wifiDirectDevice.deviceId)
        );

        // 更新UI
        runOnUiThread(() -> {
            // Only the adapter and the empty state are refreshed here; the caller has already set
            // the status text.
            deviceAdapter.updateDevices(new ArrayList<>(discoveredDevices));
            updateEmptyState();
        });
    }

    /**
     * 启动仅UDP扫描模式
     */
    private void startUdpOnlyDiscovery() {
        // Does nothing once onDestroy has nulled the manager.
        if (connectionStrategyManager == null) return;

        // 停止当前的发现
        connectionStrategyManager.stopDiscovery();

        // 清除Handler消息
        if (discoveryHandler != null) {
            // Clears the 10 s schedule and any retries before the new session; a fresh schedule is
            // posted at the end.
            discoveryHandler.removeCallbacksAndMessages(null);
        }

        // 启动仅UDP模式的发现
        setSearchingStatus("正在搜索设备...");
        // Marked as discovering so that onResume doesn't start a second session on top of this
        // one.
        isDiscovering = true;

        // 直接使用ConnectionStrategyManager内部的UdpDiscoveryManager
        UdpDiscoveryManager udpManager = connectionStrategyManager.getUdpDiscoveryManager();
        // The restart scheduled after this calls startDiscovery, so after about 10 s discovery
        // goes back through the strategy manager's normal mode.
        if (udpManager != null) {
            udpManager.startDiscovery(new UdpDiscoveryManager.DiscoveryCallback() {
                @Override
                public void onDeviceFound(UdpDiscoveryManager.DiscoveredDevice device) {
                    // 转换为DeviceInfo格式
                    ConnectionStrategyManager.DeviceInfo deviceInfo = new ConnectionStrategyManager.DeviceInfo(
                            device.deviceId,
                            device.deviceName,
                            device.ipAddress,
                            device.tcpPort,
                            "udp",
                            device.deviceType,
                            device
                    );
                    // Each found device is wrapped as a DeviceInfo with method "udp" and the raw
                    // device as its original, then goes through the same list, toast and status
                    // steps as in doStartDiscovery.
                    runOnUiThread(() -> {
                        boolean isNewDevice = addOrUpdateDevice(deviceInfo);
                        if (isNewDevice && discoveredDevices.size() == 1) {
                            Toast.makeText(DeviceDiscoveryActivity.this,
                                    "发现设备，请点击设备建立连接", Toast.LENGTH_SHORT).show();
                        }
                        setNormalStatus("发现 " + discoveredDevices.size() + " 个设备，请点击设备建立连接");
                        deviceAdapter.updateDevices(new ArrayList<>(discoveredDevices));
                        updateEmptyState();
                    });
                }

                @Override
                public void onDeviceLost(UdpDiscoveryManager.DiscoveredDevice device) {
                    // The lost device is rebuilt the same way only so that removeDevice can match
                    // its deviceId.
                    ConnectionStrategyManager.DeviceInfo deviceInfo = new ConnectionStrategyManager.DeviceInfo(
                            device.deviceId,
                            device.deviceName,
                            device.ipAddress,
                            device.tcpPort,
                            "udp",
                            device.deviceType,
                            device
                    );
                    runOnUiThread(() -> {
                        removeDevice(deviceInfo);
                        if (discoveredDevices.isEmpty()) {
                            setSearchingStatus("正在搜索设备...");
                        } else {
                            setNormalStatus("发现 " + discoveredDevices.size() + " 个设备，请点击设备建立连接");
                        }
                        deviceAdapter.updateDevices(new ArrayList<>(discoveredDevices));
                        updateEmptyState();
                    });
                }

                @Override
                public void onDiscoveryError(String error) {
                    runOnUiThread(() -> {
                        Logger.w("DeviceDiscoveryActivity", "UDP discovery error: " + error);
                        setNormalStatus("设备搜索失败: " + error);
                        // Unlike doStartDiscovery, no 2 s retry is posted here; the pending 10 s
                        // schedule may still restart discovery.
                        isDiscovering = false;
                    });
                }
            });

            // 设置定时任务：10秒后重新启动发现
            scheduleRestartDiscovery();
        }
    }
}
