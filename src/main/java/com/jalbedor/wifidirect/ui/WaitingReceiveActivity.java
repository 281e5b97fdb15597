/*
 * Runs the receiving side of a file transfer. It reads the sender's name, address and connection
 * type from the launching intent, starts a foreground service, and then repeatedly builds a
 * FileReceiver that connects to the sender at TransferProtocol.DEFAULT_PORT. Connection errors
 * lead to new attempts until a cap is reached. Receiver callbacks drive the status text, the
 * shared ReceiveProgressManager, service notifications and analytics events, and each finished or
 * finally failed transfer is saved as a TransferRecord on a background executor. onDestroy and
 * disconnectAndReturn undo the receiver, the WiFi Direct manager and the service; the flags
 * isDestroyed and isTransferServiceStarted gate what runs after that.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.wifidirect.core.FileReceiver;
import com.jalbedor.wifidirect.core.TransferProtocol;
import com.jalbedor.wifidirect.core.WifiDirectManager;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.database.TransferRecord;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;
import com.jalbedor.wifidirect.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 等待接收界面 - 作为接收端等待发送端连接并接收文件
 * 连接发送端的文件传输Server，接收文件
 */
public class WaitingReceiveActivity extends AppCompatActivity {
    // UI组件
    private ImageView ivBack;
    private TextView tvStatus;
    private TextView tvRemoteDevice;
    private TextView tvConnectionStatus;
    private Button btnSwitchToSend;

    // 传输状态指示器
    private FrameLayout flTransferStatus;
    private ImageView ivTransferStatus;
    private TextView tvTransferBadge;
    private View vTransferStatusOverlay;

    // 文件接收相关
    private FileReceiver fileReceiver;
    /**
     * Host for every FileReceiver, taken from the "group_owner_address" extra in both modes; when
     * null or empty no connection attempt is scheduled or run.
     */
    private String remoteDeviceAddress;
    private String remoteDeviceName;
    /**
     * Count announced by the sender in onFileListReceived; saveTransferRecord falls back to it
     * when the stored file list is empty.
     */
    private int receivingFileCount = 0;
    /**
     * Decides whether back, from the icon or the system, asks for confirmation or simply leaves.
     */
    private boolean isConnected = false;
    // 标记 Activity 是否已销毁
    private volatile boolean isDestroyed = false;
    /**
     * Indexed by the sender's file index; onFileStart pads it with blank items so a file always
     * lands in its own slot.
     */
    private List<FileItem> receivingFiles = new ArrayList<>();

    // 添加标记，避免重复启动服务
    private boolean isTransferServiceStarted = false;

    // 数据库相关
    private TransferDatabase transferDatabase;
    /**
     * A single thread, so record inserts run one after another off the main thread; once onDestroy
     * shuts it down, saveTransferRecord returns without saving.
     */
    private ExecutorService recordExecutor;
    /**
     * Set in onWaiting and again in onFileListReceived; 0 means never set, and saveTransferRecord
     * then uses the current time.
     */
    private long transferStartTime;
    /**
     * Total announced by the sender; it is preferred over the summed sizes of the received files
     * when a record's total is stored.
     */
    private long totalReceiveSize;

    // UI 更新优化
    private Handler progressUpdateHandler;

    /**
     * Progress is reposted when the percentage moves by at least this much or when
     * PROGRESS_UPDATE_INTERVAL milliseconds have passed since the last post.
     */
    private static final int PROGRESS_UPDATE_THRESHOLD = 1;
    private static final long PROGRESS_UPDATE_INTERVAL = 200;
    /**
     * Starts at -1 so that the first progress callback, even at 0%, always differs by at least the
     * threshold and is posted.
     */
    private int lastReportedProgress = -1;
    private long lastProgressUpdateTime = 0;

    // 初始传输连接延迟3秒
    private static final long INITIAL_TRANSFER_CONNECTION_DELAY = 3000;
    /**
     * Delay between a connection error and the next attempt; combined with
     * MAX_TRANSFER_CONNECTION_RETRY this allows at most five FileReceiver attempts.
     */
    private static final long TRANSFER_CONNECTION_RETRY_INTERVAL = 3000;
    private static final int MAX_TRANSFER_CONNECTION_RETRY = 5;
    /**
     * Incremented at the start of each attempt and reset to 0 by the two start methods, so it
     * counts attempts, first one included.
     */
    private int transferConnectionRetryCount = 0;
    private Handler transferConnectionHandler;
    /**
     * One shared runnable instance, so the initial post, the retries and removeCallbacks in
     * onConnected all refer to the same queued task.
     */
    private Runnable transferConnectionRunnable;

    // 连接类型 ("wifi_direct" 或 "udp")
    private String currentConnectionType = "unknown";

    private Animation rotateAnimation;
    private WifiDirectManager wifiDirectManager;

    // 前台服务进度通知的 extra 键
    private static final String EXTRA_PROGRESS = "progress";
    private static final String EXTRA_SPEED = "speed";
    private static final String EXTRA_REMAINING = "remaining";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_receive);
        
        // 保持屏幕常亮，避免传输过程中屏幕关闭
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();
        initData();
        
        // 初始化数据库
        transferDatabase = TransferDatabase.getInstance(this);
        recordExecutor = Executors.newSingleThreadExecutor();

        // 初始化 Handler
        progressUpdateHandler = new Handler(Looper.getMainLooper());
        // Both handlers run on the main looper and must exist before startWaitingForFiles, which
        // posts transferConnectionRunnable to transferConnectionHandler.
        transferConnectionHandler = new Handler(Looper.getMainLooper());
        // Every scheduled attempt, whether the first or a retry, goes through this lambda into
        // attemptTransferConnection.
        transferConnectionRunnable = () -> attemptTransferConnection();
        
        initWifiDirect();
        
        // 开始等待接收文件
        startWaitingForFiles();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvStatus = findViewById(R.id.tv_status);
        tvRemoteDevice = findViewById(R.id.tv_remote_device);
        tvConnectionStatus = findViewById(R.id.tv_connection_status);
        btnSwitchToSend = findViewById(R.id.btn_switch_to_send);

        // 传输状态指示器
        flTransferStatus = findViewById(R.id.fl_transfer_status);
        ivTransferStatus = findViewById(R.id.iv_transfer_status);
        tvTransferBadge = findViewById(R.id.tv_transfer_badge);
        vTransferStatusOverlay = findViewById(R.id.v_transfer_status_overlay);

        // 加载旋转动画
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);

        // Same rule as onBackPressed: a connected session needs confirmation, otherwise the screen
        // just closes.
        ivBack.setOnClickListener(v -> {
            if (isConnected) {
                showDisconnectConfirmDialog();
            } else {
                finish();
            }
        });

        // 传输状态指示器点击
        View.OnClickListener openHistoryListener = v -> {
            // If the history screen cannot be started, the exception is caught and a toast is
            // shown instead of a crash.
            try {
                Intent intent = new Intent(this, TransferHistoryActivity.class);
                intent.putExtra("tab", "received");
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "无法打开传输记录", Toast.LENGTH_SHORT).show();
            }
        };
        // Both the frame and its overlay open the history screen on its "received" tab.
        flTransferStatus.setOnClickListener(openHistoryListener);
        vTransferStatusOverlay.setOnClickListener(openHistoryListener);

        // 切换到发送按钮
        btnSwitchToSend.setOnClickListener(v -> {
            // 跳转到文件选择界面，选择要发送的文件
            Intent intent = new Intent(this, FileSelectionActivity.class);
            startActivity(intent);
            // Finishing here makes onDestroy cancel the receiver, tear down the WiFi Direct
            // manager and stop the service before sending starts.
            finish();
        });
    }



    /**
     * Both branches show the same connected texts and start the service; only the non-UDP branch
     * also sends connect_success_wifi_direct, and any type other than "udp", null included, takes
     * that branch.
     */
    private void initData() {
        // 从Intent获取发送端信息
        remoteDeviceName = getIntent().getStringExtra("remote_device");
        remoteDeviceAddress = getIntent().getStringExtra("group_owner_address");
        String connectionType = getIntent().getStringExtra("connection_type");

        // This default name is the one later shown, sent with events and stored in records.
        if (remoteDeviceName == null) {
            remoteDeviceName = "未知设备";
        }
        tvRemoteDevice.setText(remoteDeviceName);

        // UDP连接
        if ("udp".equals(connectionType)) {
            tvConnectionStatus.setText("已连接");
            tvStatus.setText("等待接收文件...");
            isConnected = true;
            
            // 启动前台服务保持连接
            startTransferForegroundService(remoteDeviceName);
        } else {
            tvConnectionStatus.setText("已连接");
            tvStatus.setText("等待接收文件...");
            isConnected = true;

            // Track: 连接成功 (WiFi Direct传输)
            Map<String, String> connectProps = new HashMap<>();
            connectProps.put("peer_device_name", remoteDeviceName != null ? remoteDeviceName : "unknown");
            connectProps.put("from_page", "WaitingReceiveActivity");
            connectProps.put("from_action", "wifi_direct_connected");
            connectProps.put("connection_type", "wifi_direct");
            connectProps.put("biz_scene", "transfer");
            Track.event(this, "connect_success_wifi_direct", connectProps);
            
            // 启动前台服务保持连接
            startTransferForegroundService(remoteDeviceName);
        }
    }

    private void startWaitingForFiles() {
        // 检查连接类型
        String connectionType = getIntent().getStringExtra("connection_type");
        // A missing type is kept as "unknown" for analytics, but the check below still sends it
        // down the WiFi Direct path.
        this.currentConnectionType = connectionType != null ? connectionType : "unknown";
        if ("udp".equals(connectionType)) {
            // UDP连接方式：主动连接发送端的文件传输Server
            startUdpConnection();
        } else {
            // WiFi Direct连接方式：主动连接发送端的文件传输Server
            startWifiDirectConnection();
        }
    }
    
    /**
     * The first UDP attempt waits 500 ms, against the 3000 ms initial delay of the WiFi Direct
     * path; without an address only a toast appears and the screen stays waiting.
     */
    private void startUdpConnection() {
        // UDP连接方式：连接发送端的文件传输Server
        if (remoteDeviceAddress != null && !remoteDeviceAddress.isEmpty()) {
            // 重置重试计数
            transferConnectionRetryCount = 0;
            // 延迟连接
            transferConnectionHandler.postDelayed(transferConnectionRunnable, 500);
        } else {
            Toast.makeText(this, "无法获取发送方IP地址", Toast.LENGTH_LONG).show();
        }
    }
    
    private void startWifiDirectConnection() {
        // WiFi Direct连接方式：连接发送端的文件传输Server
        if (remoteDeviceAddress != null && !remoteDeviceAddress.isEmpty()) {
            // 重置重试计数
            transferConnectionRetryCount = 0;
            // 初始延迟
            transferConnectionHandler.postDelayed(transferConnectionRunnable, INITIAL_TRANSFER_CONNECTION_DELAY);
        } else {
            Toast.makeText(this, "无法获取发送方IP地址", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Makes one attempt: it checks the limits, bumps the counter, shows the target address and
     * builds a fresh FileReceiver whose callbacks decide what happens next. For example, with the
     * counter at 5 a retry lands in the first branch and shows the failure dialog instead of
     * connecting.
     */
    private void attemptTransferConnection() {
        if (isDestroyed || transferConnectionRetryCount >= MAX_TRANSFER_CONNECTION_RETRY) {
            // No dialog is shown once the activity is destroyed, so a late attempt simply does
            // nothing.
            if (!isDestroyed) {
                showConnectionFailedDialog("连接超时，请检查发送端是否正常运行");
            }
            return;
        }
        
        if (remoteDeviceAddress == null || remoteDeviceAddress.isEmpty()) {
            return;
        }
        
        transferConnectionRetryCount++;
        
        runOnUiThread(() -> {
            // The first attempt shows only the address and port; later ones add a counter, for
            // example "(2/5)".
            if (transferConnectionRetryCount == 1) {
                tvStatus.setText("正在连接到发送端...\n\n发送端IP: " + remoteDeviceAddress + "\n端口: " + TransferProtocol.DEFAULT_PORT);
            } else {
                tvStatus.setText("正在连接到发送端...\n\n发送端IP: " + remoteDeviceAddress + "\n端口: " + TransferProtocol.DEFAULT_PORT + "\n\n重试中 (" + transferConnectionRetryCount + "/" + MAX_TRANSFER_CONNECTION_RETRY + ")");
            }
        });
        
        // 创建FileReceiver（作为客户端连接）
        fileReceiver = new FileReceiver(this, remoteDeviceAddress, TransferProtocol.DEFAULT_PORT);
        
        // 开始接收文件
        fileReceiver.start(new FileReceiver.TransferCallback() {
            @Override
            public void onWaiting() {
                runOnUiThread(() -> {
                    tvStatus.setText("正在连接到发送端...\n\n如果连接失败，请确保发送端已点击'我要发送'");
                    transferStartTime = System.currentTimeMillis();
                });
            }

            @Override
            public void onConnected() {
                runOnUiThread(() -> {
                    // Track: 连接成功
                    Map<String, String> props = new HashMap<>();
                    props.put("peer_device_name", remoteDeviceName != null ? remoteDeviceName : "unknown");
                    props.put("from_page", "WaitingReceiveActivity");
                    props.put("from_action", "onConnected");
                    props.put("connection_type", currentConnectionType);
                    props.put("biz_scene", "transfer");
                    if ("wifi_direct".equals(currentConnectionType)) {
                        Track.event(WaitingReceiveActivity.this, "connect_success_wifi_direct", props);
                    } else if ("udp".equals(currentConnectionType)) {
                        Track.event(WaitingReceiveActivity.this, "connect_success_udp", props);
                    } else {
                        Track.event(WaitingReceiveActivity.this, "connect_success", props);
                    }
                    
                    // Removes any attempt still queued, so no second FileReceiver starts once this
                    // one is connected.
                    transferConnectionHandler.removeCallbacks(transferConnectionRunnable);
                    tvStatus.setText("发送方已连接");
                    // Puts the service notification at 0% right after connecting.
                    notifyForegroundServiceProgress(0, null, null);
                });
            }

            @Override
            public void onFileListReceived(int fileCount, long totalSize) {
                runOnUiThread(() -> {
                    receivingFileCount = fileCount;
                    totalReceiveSize = totalSize;
                    transferStartTime = System.currentTimeMillis();

                    // 初始化进度管理器
                    receivingFiles.clear();
                    // 创建临时 FileItem 列表用于显示
                    List<FileItem> tempFiles = new ArrayList<>();
                    for (int i = 0; i < fileCount; i++) {
                        FileItem tempItem = new FileItem();
                        tempItem.setId("temp_" + i);
                        tempItem.setName("等待接收...");
                        tempItem.setSize(0);
                        tempFiles.add(tempItem);
                    }
                    // startTask receives the placeholders, not receivingFiles, which was just
                    // cleared and is refilled only as files start.
                    ReceiveProgressManager.getInstance().startTask(tempFiles);
                    ReceiveProgressManager.getInstance().setDeviceName(remoteDeviceName);
                    ReceiveProgressManager.getInstance().setOverallStatus("等待接收");
                    tvStatus.setText(String.format("准备接收 %d 个文件，总大小: %s", fileCount, FileUtils.formatFileSize(totalSize)));
                    startTransferAnimation();
                    updateTransferBadge(fileCount);
                    tvStatus.setText(String.format("正在接收 %d 个文件...", fileCount));
                });
            }

            @Override
            public void onFileStart(FileItem file, int index) {
                runOnUiThread(() -> {
                    tvStatus.setText("接收: " + file.getName());
                    // 更新 FileItem 到管理器
                    if (index < receivingFiles.size()) {
                        receivingFiles.set(index, file);
                    } else {
                        // 如果列表大小不够，填充空位
                        while (receivingFiles.size() <= index) {
                            receivingFiles.add(new FileItem());
                        }
                        receivingFiles.set(index, file);
                    }
                    
                    ReceiveProgressManager.getInstance().updateItemByIndex(index, file, TransferProgressAdapter.Status.WAITING, 0);
                    ReceiveProgressManager.getInstance().setOverallStatus("正在接收");
                });
            }

            @Override
            public void onProgress(long transferred, long total, FileItem currentFile, int fileIndex) {
                // Skips a null file and a zero total, which would otherwise divide by zero.
                if (currentFile != null && total > 0) {
                    int progress = (int) (transferred * 100 / total);
                    long currentTime = System.currentTimeMillis();
                    
                    boolean shouldUpdate = false;
                    // Either test is enough: going from 24% to 25% passes the threshold, and a
                    // stalled 25% is posted again after 200 ms.
                    if (Math.abs(progress - lastReportedProgress) >= PROGRESS_UPDATE_THRESHOLD) {
                        shouldUpdate = true;
                    }
                    if (currentTime - lastProgressUpdateTime >= PROGRESS_UPDATE_INTERVAL) {
                        shouldUpdate = true;
                    }
                    
                    if (shouldUpdate) {
                        // These two fields are shared by all files, so when the next file restarts
                        // near 0% the difference from the previous file's last value triggers a
                        // post.
                        lastReportedProgress = progress;
                        lastProgressUpdateTime = currentTime;
                        progressUpdateHandler.post(() -> {
                            // Runnables posted after onDestroy cleared the queue are stopped here.
                            if (isDestroyed) return;
                            
                            ReceiveProgressManager.getInstance().updateItemByIndex(
                                fileIndex,
                                currentFile,
                                TransferProgressAdapter.Status.SENDING,
                                progress
                            );
                            // The service is told only at multiples of 5% and at 100%, which keeps
                            // the number of service intents down.
                            if (progress % 5 == 0 || progress == 100) {
                                notifyForegroundServiceProgress(progress, null, null);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFileComplete(FileItem file, int index) {
                runOnUiThread(() -> {
                    tvStatus.setText("完成: " + file.getName());
                    
                    // 更新完成状态
                    ReceiveProgressManager.getInstance().updateItemByIndex(index, file,
                            TransferProgressAdapter.Status.COMPLETED, 100);
                });
            }

            @Override
            public void onCompleted(List<FileItem> files) {
                runOnUiThread(() -> {
                    tvStatus.setText("接收完成！");
                    ReceiveProgressManager.getInstance().setOverallStatus("接收完成");
                    stopTransferAnimation();
                    updateTransferBadge(0);

                    Toast.makeText(WaitingReceiveActivity.this,
                            "成功接收 " + files.size() + " 个文件", Toast.LENGTH_LONG).show();
                });

                long totalSize = 0;
                if (files != null) {
                    for (FileItem f : files) {
                        totalSize += f.getSize();
                    }
                }
                Map<String, String> props = new HashMap<>();
                props.put("file_count", String.valueOf(files != null ? files.size() : 0));
                props.put("total_size", String.valueOf(totalSize));
                props.put("from_page", "WaitingReceiveActivity");
                props.put("from_action", "transfer_receive_completed");
                props.put("connection_type", currentConnectionType);
                props.put("biz_scene", "transfer");
                if ("wifi_direct".equals(currentConnectionType)) {
                    Track.event(WaitingReceiveActivity.this, "transfer_success_wifi_direct", props);
                } else if ("udp".equals(currentConnectionType)) {
                    Track.event(WaitingReceiveActivity.this, "transfer_success_udp", props);
                } else {
                    Track.event(WaitingReceiveActivity.this, "transfer_success", props);
                }

                // Passes null as the error, which makes saveTransferRecord store COMPLETED.
                saveTransferRecord(new ArrayList<>(files), null);
                // After the progress updates still queued on the main thread
                progressUpdateHandler.post(() -> notifyForegroundServiceComplete());
                
                // A fresh handler is used, so onDestroy clearing progressUpdateHandler and
                // transferConnectionHandler does not cancel this clear.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ReceiveProgressManager.getInstance().clear();
                }, 2000);
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    tvStatus.setText("接收失败: " + error);
                    ReceiveProgressManager.getInstance().setOverallStatus("接收失败");
                    ReceiveProgressManager.getInstance().markAllFailed();
                    stopTransferAnimation();
                    updateTransferBadge(0);
                    
                    // 检查是否是连接失败
                    boolean isConnectionError = error != null && (
                        error.contains("连接失败") || 
                        error.contains("SocketTimeoutException") ||
                        error.contains("failed to connect") ||
                        error.contains("Connection reset") ||
                        error.contains("Broken pipe") ||
                        error.contains("Connection refused") ||
                        error.contains("Network is unreachable")
                    );
                    
                    if (isConnectionError) {
                        // Example: after the second attempt fails the counter is 2, so an attempt
                        // is queued 3 s later and becomes attempt 3.
                        if (transferConnectionRetryCount < MAX_TRANSFER_CONNECTION_RETRY) {
                            transferConnectionHandler.postDelayed(transferConnectionRunnable, TRANSFER_CONNECTION_RETRY_INTERVAL);
                        } else {
                            showConnectionFailedDialog("连接失败，请检查发送端是否正常运行 (" + error + ")");
                            
                            Map<String, String> failProps = new HashMap<>();
                            failProps.put("reason", error != null ? error : "connection_retry_exhausted");
                            failProps.put("retry_count", String.valueOf(transferConnectionRetryCount));
                            failProps.put("from_page", "WaitingReceiveActivity");
                            failProps.put("from_action", "connection_retry_failed");
                            failProps.put("connection_type", currentConnectionType);
                            failProps.put("biz_scene", "transfer");
                            // Any type other than "udp", "unknown" included, reports under the
                            // WiFi Direct event names.
                            boolean wifiDirect = !"udp".equals(currentConnectionType);
                            Track.eventWithSuccessFallback(
                                    WaitingReceiveActivity.this,
                                    wifiDirect ? "connect_fail_wifi_direct" : "connect_fail_udp",
                                    wifiDirect ? "connect_success_wifi_direct" : "connect_success_udp",
                                    failProps
                            );
                        }
                    } else {
                        Toast.makeText(WaitingReceiveActivity.this, "接收失败: " + error, Toast.LENGTH_LONG).show();
                    }
                    notifyForegroundServiceError();
                });

                // Same classification again, computed on the callback's own thread so the
                // analytics and saving below do not depend on the UI lambda.
                boolean isConnectionError = error != null && (
                    error.contains("连接失败") || 
                    error.contains("SocketTimeoutException") ||
                    error.contains("failed to connect") ||
                    error.contains("Connection reset") ||
                    error.contains("Broken pipe") ||
                    error.contains("Connection refused") ||
                    error.contains("Network is unreachable")
                );
                // Transfer-failure events cover only non-connection errors; connection failures
                // are reported in the UI lambda, and only once attempts are used up.
                if (!isDestroyed && !isConnectionError) {
                    Map<String, String> props = new HashMap<>();
                    props.put("reason", error != null ? error : "unknown");
                    props.put("from_page", "WaitingReceiveActivity");
                    props.put("from_action", "transfer_receive_error");
                    props.put("connection_type", currentConnectionType);
                    props.put("biz_scene", "transfer");
                    if ("wifi_direct".equals(currentConnectionType)) {
                        Track.eventWithSuccessFallback(WaitingReceiveActivity.this, "transfer_fail_wifi_direct", "transfer_success_wifi_direct", props);
                    } else if ("udp".equals(currentConnectionType)) {
                        Track.eventWithSuccessFallback(WaitingReceiveActivity.this, "transfer_fail_udp", "transfer_success_udp", props);
                    } else {
                        Track.eventWithSuccessFallback(WaitingReceiveActivity.this, "transfer_fail", "transfer_success", props);
                    }
                }

                // A failed receive is stored with an empty file list. saveTransferRecord then
                // falls back to receivingFileCount for the count and to totalReceiveSize for the
                // total. A connection error that the UI lambda above retries is no failure yet.
                if (!isConnectionError || transferConnectionRetryCount >= MAX_TRANSFER_CONNECTION_RETRY) {
                    saveTransferRecord(new ArrayList<>(), error);
                }
                
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ReceiveProgressManager.getInstance().clear();
                }, 2000);
            }
        });
    }

    /**
     * Swaps in the refresh icon and spins it while files arrive; stopTransferAnimation clears the
     * spin and restores the history icon.
     */
    private void startTransferAnimation() {
        // 使用旋转动画
        ivTransferStatus.setImageResource(R.drawable.ic_refresh_animated);
        ivTransferStatus.startAnimation(rotateAnimation);
    }

    private void stopTransferAnimation() {
        ivTransferStatus.clearAnimation();
        ivTransferStatus.setImageResource(R.drawable.ic_history);
    }

    /**
     * Zero or a negative count hides the badge rather than showing "0".
     */
    private void updateTransferBadge(int count) {
        if (count > 0) {
            tvTransferBadge.setText(String.valueOf(count));
            tvTransferBadge.setVisibility(View.VISIBLE);
        } else {
            tvTransferBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Values that may change later are captured on the calling thread, then the record is built
     * and inserted on recordExecutor. It returns without saving when the activity is destroyed or
     * the executor is shut down.
     */
    private void saveTransferRecord(List<FileItem> files, String error) {
        if (isDestroyed || transferDatabase == null) return;
        if (recordExecutor == null || recordExecutor.isShutdown()) return;

        final List<FileItem> finalFiles = new ArrayList<>(files);
        // With no start time recorded, start and end are nearly equal and the duration below falls
        // to its 1 ms floor.
        final long startTime = transferStartTime == 0 ? System.currentTimeMillis() : transferStartTime;
        final long endTime = System.currentTimeMillis();
        long tempTotalSize = 0;
        for (FileItem file : files) {
            tempTotalSize += file.getSize();
        }
        final long totalSize = tempTotalSize;
        // Copied before submitting so a later onFileListReceived cannot change the value seen by
        // this task.
        final long totalReceiveSizeCopy = totalReceiveSize;
        
        try {
            recordExecutor.execute(() -> {
                try {
                    TransferRecord record = new TransferRecord();
                    record.setType(TransferType.RECEIVE);
                    record.setStatus(error == null ? TransferStatus.COMPLETED : TransferStatus.FAILED);
                    record.setDeviceName(remoteDeviceName);
                    record.setDeviceAddress(remoteDeviceAddress);
                    // A failed receive stores an empty list, so the announced count is used in its
                    // place.
                    record.setFileCount(finalFiles.isEmpty() ? receivingFileCount : finalFiles.size());
                    record.setTotalSize(totalReceiveSizeCopy > 0 ? totalReceiveSizeCopy : totalSize);
                    record.setTransferredSize(totalSize);
                    record.setStartTime(startTime);
                    record.setEndTime(endTime);
                    
                    // The 1 ms floor avoids division by zero. Speed is MiB per second: 10,485,760
                    // bytes in 2000 ms gives 10 / 2 = 5.0.
                    long duration = Math.max(1, endTime - startTime);
                    double speed = totalSize > 0 ? (totalSize / 1024.0 / 1024.0) / (duration / 1000.0) : 0;
                    record.setAverageSpeed(speed);
                    record.setErrorMessage(error);
                    
                    JsonArray filesJson = new JsonArray();
                    for (FileItem file : finalFiles) {
                        JsonObject fileObj = new JsonObject();
                        if (file.getId() != null) fileObj.addProperty("id", file.getId());
                        if (file.getName() != null) fileObj.addProperty("name", file.getName());
                        if (file.getPath() != null) {
                            // When a URI exists, "path" holds the URI string instead of the file
                            // path; items without a path get no "path" key even if they have a
                            // URI.
                            String pathForRecord = file.getPath();
                            if (file.getUri() != null) {
                                pathForRecord = file.getUri().toString();
                            }
                            fileObj.addProperty("path", pathForRecord);
                        }
                        if (file.getUri() != null) {
                            fileObj.addProperty("uri", file.getUri().toString());
                        }
                        fileObj.addProperty("size", file.getSize());
                        if (file.getType() != null) fileObj.addProperty("type", file.getType().name());
                        if (file.getMimeType() != null) fileObj.addProperty("mimeType", file.getMimeType());
                        fileObj.addProperty("lastModified", file.getLastModified());
                        if (file.getChecksum() != null) fileObj.addProperty("checksum", file.getChecksum());
                        filesJson.add(fileObj);
                    }
                    record.setFilesJson(filesJson.toString());
                    
                    transferDatabase.transferRecordDao().insert(record);
                    
                } catch (Exception e) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Registered in both modes with keep-alive on. A later connect marks the screen connected and
     * starts the service, which the started flag makes a no-op if it is already running; a
     * disconnect stops the service and shows a dialog that closes the screen. onDestroy undoes the
     * registration.
     */
    private void initWifiDirect() {
        wifiDirectManager = new WifiDirectManager(this);
        wifiDirectManager.register();
        
        // 启用连接保活
        wifiDirectManager.enableConnectionKeepAlive();

        wifiDirectManager.setGlobalConnectionCallback(new WifiDirectManager.ConnectionCallback() {
            @Override
            public void onConnectionRequested() {}

            @Override
            public void onConnected(boolean isGroupOwner, String groupOwnerAddress) {
                runOnUiThread(() -> {
                    tvConnectionStatus.setText("已连接");
                    isConnected = true;
                    // 启动前台服务保持连接
                    startTransferForegroundService(remoteDeviceName);
                });
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> {
                    tvConnectionStatus.setText("连接断开");
                    isConnected = false;
                    // 停止前台服务
                    stopTransferForegroundService();
                    showDisconnectedDialog();
                });
            }

            @Override
            public void onGroupCreated() {}

            @Override
            public void onConnectionFailed(String error) {}
        });
    }

    @Override
    public void onBackPressed() {
        // A connected session needs confirmation, and confirming goes to disconnectAndReturn
        // rather than a plain back.
        if (isConnected) {
            showDisconnectConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showDisconnectedDialog() {
        // Skipped when the activity is finishing or destroyed, since a dialog cannot be shown on a
        // window that is going away.
        if (isFinishing() || isDestroyed()) return;

        // Not cancelable, so the only way out is OK, which finishes the activity.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("连接已断开")
                .setMessage("连接已断开，页面将关闭")
                .setPositiveButton("确定", (d, which) -> finish())
                .setCancelable(false)
                .create();

        dialog.show();
        // getButton returns the button only after show(), which is why the color is set after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    private void showConnectionFailedDialog(String message) {
        if (isFinishing() || isDestroyed()) return;

        // A null message leaves only the fixed text.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("连接失败")
                .setMessage("无法连接到发送端，页面将关闭\n\n" + (message != null ? message : ""))
                .setPositiveButton("确定", (d, which) -> finish())
                .setCancelable(false)
                .create();

        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDestroy() {
        // 清除 FLAG_KEEP_SCREEN_ON 标志，允许屏幕正常关闭
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        super.onDestroy();

        // 标记已销毁
        isDestroyed = true;

        // 清理 Handler 消息
        if (progressUpdateHandler != null) {
            progressUpdateHandler.removeCallbacksAndMessages(null);
        }

        // 取消传输连接重试
        if (transferConnectionHandler != null) {
            // Drops any queued connection attempt, so no new FileReceiver is created after
            // destruction.
            transferConnectionHandler.removeCallbacksAndMessages(null);
        }

        // 取消文件接收
        if (fileReceiver != null) {
            fileReceiver.cancel();
        }

        // 关闭数据库保存执行器
        if (recordExecutor != null && !recordExecutor.isShutdown()) {
            // shutdownNow interrupts a running insert and discards queued ones, so records
            // submitted just before destruction may not be written.
            recordExecutor.shutdownNow();
        }

        // 清除传输动画
        if (ivTransferStatus != null) {
            ivTransferStatus.clearAnimation();
        }

        // UDP模式下不断开WiFi Direct连接
        boolean isUdpMode = "udp".equals(getIntent().getStringExtra("connection_type"));
        
        // 清理 WifiDirect 监听（initWifiDirect 在两种模式下都注册并启用了保活）
        if (wifiDirectManager != null) {
            // Only WiFi Direct mode disconnects the group; in both modes keep-alive is turned off
            // and the manager unregistered.
            if (!isUdpMode) {
                // WiFi Direct模式：断开连接
                wifiDirectManager.disconnect();
            }
            wifiDirectManager.disableConnectionKeepAlive();
            wifiDirectManager.unregister();
        }
        
        // 停止前台服务
        stopTransferForegroundService();
    }
    
    // ========== 前台服务 ==========

    /**
     * 启动传输前台服务。
     */
    private void startTransferForegroundService(String deviceName) {
        // The flag stops repeated starts, since initData and the global onConnected both call
        // this; on API 26+ startForegroundService is used.
        if (isTransferServiceStarted) return;

        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("START_TRANSFER");
        intent.putExtra("device_name", deviceName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        isTransferServiceStarted = true;
    }

    /**
     * 停止传输前台服务。
     */
    private void stopTransferForegroundService() {
        // The stop request is itself sent as a service start with the STOP_TRANSFER action; any
        // exception is ignored, and clearing the flag turns later notify calls into no-ops.
        if (!isTransferServiceStarted) return;

        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("STOP_TRANSFER");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception ignored) {
        }
        isTransferServiceStarted = false;
    }

    /**
     * 通知前台服务更新传输进度。
     */
    private void notifyForegroundServiceProgress(int progress, String speed, String remaining) {
        // Every caller here passes null speed and remaining, so only the progress extra is sent.
        if (!isTransferServiceStarted) return;

        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("UPDATE_PROGRESS");
        intent.putExtra(EXTRA_PROGRESS, progress);
        if (speed != null) intent.putExtra(EXTRA_SPEED, speed);
        if (remaining != null) intent.putExtra(EXTRA_REMAINING, remaining);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * 通知前台服务显示传输完成状态。
     */
    private void notifyForegroundServiceComplete() {
        // Reached only through the post in onCompleted, so it runs after progress updates already
        // queued on the main thread.
        if (!isTransferServiceStarted) return;

        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("SHOW_COMPLETE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * 通知前台服务显示传输错误状态。
     */
    private void notifyForegroundServiceError() {
        if (!isTransferServiceStarted) return;

        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("SHOW_ERROR");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void showDisconnectConfirmDialog() {
        // Cancel just dismisses; OK runs disconnectAndReturn.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("断开连接")
                .setMessage("确定要断开连接并返回吗？")
                .setPositiveButton("确定", (d, which) -> disconnectAndReturn())
                .setNegativeButton("取消", null)
                .create();
        
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.darker_gray));
    }
    
    /**
     * Cancels the receiver, disconnects WiFi Direct only outside UDP mode, stops the service and
     * returns to the main screen. onDestroy then repeats the teardown, and the cleared service
     * flag makes its stop call a no-op.
     */
    private void disconnectAndReturn() {
        if (fileReceiver != null) {
            fileReceiver.cancel();
        }
        
        // UDP模式下不断开WiFi Direct连接
        boolean isUdpMode = "udp".equals(getIntent().getStringExtra("connection_type"));
        if (!isUdpMode && wifiDirectManager != null) {
            wifiDirectManager.disconnect();
            wifiDirectManager.disableConnectionKeepAlive();
        }
        
        stopTransferForegroundService();
        
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in its task, so back
        // does not return to the transfer screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
