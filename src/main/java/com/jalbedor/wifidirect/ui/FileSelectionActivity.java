/*
 * Runs the send screen of a file transfer: the user picks files across five tabs (0 images/video,
 * 1 audio, 2 apps, 3 files, 4 contacts), and the picked files go out over one TCP socket to a
 * receiver. When the screen opens it starts a receive mode. With location permission that is a
 * Wi‑Fi Direct group plus a UDP broadcast, and without it a UDP broadcast only. Either way a
 * ServerSocket listener is opened, and the first socket it accepts becomes establishedSocket. Each
 * send adds a snapshot to sendQueue. Tasks then pass one at a time through
 * startNextTransferIfIdle, startFileSending, proceedWithFileSending and the FileSender callbacks,
 * and finishCurrentTransfer pulls the next one. socketLock guards the socket fields and queueLock
 * guards the queue and currentSendTask. A heartbeat probes the idle socket, and each finished task
 * is written to TransferDatabase on a single-thread executor.
 */
package com.jalbedor.wifidirect.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.lib.okpermission.PermissionLauncher;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.utils.Logger;
import com.jalbedor.wifidirect.core.FileSender;
import com.jalbedor.wifidirect.core.TransferProtocol;
import com.jalbedor.wifidirect.core.UdpDiscoveryManager;
import com.jalbedor.wifidirect.core.WifiDirectManager;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.database.TransferRecord;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;
import com.jalbedor.wifidirect.ui.fragments.BaseFileFragment;
import com.jalbedor.wifidirect.ui.fragments.CategorizedFileListFragment;
import com.jalbedor.wifidirect.ui.fragments.FileListFragment;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * All connection, queue and selection state lives in instance fields, so the UI thread, the
 * listener thread, the wait thread, FileSender callbacks and the heartbeat thread all read the
 * same flags.
 */
public class FileSelectionActivity extends AppCompatActivity {

    /**
     * Stored in the "file_transfer_prefs" file. Once this is true,
     * startReceiveModeBasedOnPermissions stops taking its first-visit UDP-only shortcut.
     */
    private static final String KEY_FIRST_ENTER_SEND_PAGE = "first_enter_send_page";
    /**
     * Each of these two keys holds a yyyy-MM-dd string of the last request day in the default
     * locale. Comparing it with today's string limits the location request, and separately the
     * combined media/contacts request, to once per calendar day.
     */
    private static final String KEY_LAST_LOCATION_PERMISSION_REQUEST_DATE = "last_location_permission_request_date";
    private static final String KEY_LAST_COMBINED_PERMISSION_REQUEST_DATE = "last_combined_permission_request_date";

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private FileSelectionPagerAdapter pagerAdapter;
    private TextView tvSelectedCount;
    private TextView tvSend;

    /**
     * Hint shown while no receiver is attached. showWaitingReceiverHint and
     * hideWaitingReceiverHint toggle it, opposite to layoutConnectedDevice.
     */
    private TextView tvWaitingReceiver;

    /**
     * Master selection list, rebuilt from every fragment by rebuildSelectedFilesFromFragments. Its
     * size drives the counter and whether the send button is enabled. Sending works on a copy, so
     * clearing this list afterwards does not shrink a queued task.
     */
    private final List<FileItem> selectedFiles = new ArrayList<>();

    /**
     * Index of the visible pager page, kept in step by onPageSelected. Permission results and
     * refreshCurrentFragment use it to decide which fragment tag ("f" plus index) to reload.
     */
    private int currentTab = 0;

    private WifiDirectManager wifiDirectManager;
    private LinearLayout layoutConnectedDevice;
    private TextView tvConnectedDeviceName;

    /**
     * Gates startNextTransferIfIdle, the heartbeat and the back-press confirmation. It is set true
     * by startUdpBroadcastForReceiver, by an accepted socket and by a Wi‑Fi Direct connection. It
     * is set false by showWaitingReceiverHint, checkRealConnectionStatus, onDisconnected and
     * onDestroy.
     */
    private boolean isConnected = false;
    private String connectedDeviceName = null;
    private String connectedDeviceAddress = null;
    /**
     * One of "unknown", "udp" or "wifi_direct". The completion and error handlers use it to choose
     * the analytics event name.
     */
    private String connectionType = "unknown";
    /**
     * The socket accepted by the listener thread and handed to FileSender. Most writes happen
     * under socketLock. When the socket is dropped it is set back to null, which is what the send
     * button and the heartbeat check.
     */
    private java.net.Socket establishedSocket = null;
    /**
     * Set true only together with a fresh establishedSocket after accept. The wait thread in
     * startFileSending polls it without a lock to know when to proceed.
     */
    private boolean isSocketReady = false;
    /**
     * Listener that is open while no receiver is attached. It is closed and nulled right after a
     * successful accept, so each listener yields at most one connection.
     */
    private java.net.ServerSocket waitingServerSocket = null;
    /**
     * socketLock covers establishedSocket, waitingServerSocket, isSocketReady and
     * serverSocketThread. queueLock covers sendQueue and currentSendTask, which lets the UI thread
     * enqueue without waiting on socket work.
     */
    private final Object socketLock = new Object();
    private final Object queueLock = new Object();
    /**
     * FIFO of file-list snapshots waiting to be sent. A task whose receiver wait times out goes
     * back to the head with addFirst, so it stays ahead of later tasks.
     */
    private final Deque<List<FileItem>> sendQueue = new ArrayDeque<>();
    /**
     * The task now being sent or waited on. While it is non-null startNextTransferIfIdle polls
     * nothing. recordTransferResult copies it, so it must be recorded before finishCurrentTransfer
     * nulls it.
     */
    private List<FileItem> currentSendTask = null;
    private VipPayHelper vipPayHelper;
    /**
     * Wall-clock start of the current transfer, where 0 means not started. recordTransferResult
     * then uses the current time, and the duration clamps to 1 ms.
     */
    private long currentTransferStartTime = 0L;
    /**
     * Lets each task be recorded at most once. It is volatile because the record executor resets
     * it to false when an insert throws.
     */
    private volatile boolean hasRecordedCurrentTask = false;

    
    /**
     * Used for both the initial delay and the period of the heartbeat schedule, so the first probe
     * runs 5 s after connect and then every 5 s.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 5000;
    private java.util.concurrent.ScheduledExecutorService heartbeatExecutor = null;
    private volatile long lastHeartbeatTimestamp = 0;
    /**
     * isTransferPending means a task is waiting for a receiver socket, and isTransferring means
     * FileSender is running. Either one blocks a new task from starting, and isTransferring also
     * pauses heartbeat probes so they do not touch the stream in use.
     */
    private volatile boolean isTransferring = false;
    private volatile boolean isTransferPending = false;
    /**
     * True only between a START_TRANSFER and a STOP_TRANSFER intent. The notify methods check it,
     * so they do nothing unless the service was started from onConnected.
     */
    private boolean isTransferServiceStarted = false;
    
    /**
     * Makes autoStartReceiveModeIfNeeded start receive mode once per activity instance. onDestroy
     * resets it.
     */
    private boolean autoGroupStarted = false;

    private TransferDatabase transferDatabase;
    private ExecutorService recordExecutor;
    private UdpDiscoveryManager discoveryManager;

    /**
     * Both flags live in the default SPUtils store. KEY_FIRST_SEND_DONE, together with isVipUser,
     * gates every send after the first completed one.
     */
    private static final String KEY_FIRST_SEND_DONE = "first_send_done";
    private static final String KEY_PENDING_VIP_ALERT = "pending_vip_alert";

    /**
     * Request codes passed to PermissionLauncher and matched in onRequestPermissionsResult.
     * REQUEST_LOCATION_SETTINGS is the result code used when returning from the app settings
     * screen.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 2003;
    private static final int REQUEST_LOCATION_PERMISSION = 2004;
    private static final int REQUEST_LOCATION_SETTINGS = 2005;

    /**
     * Setup order matters. initViews must run first because updateSelectedCount uses tvSend and
     * tvSelectedCount. The pager must exist before the tabs, because TabLayoutMediator binds the
     * two. wifiDirectManager must exist before handleConnectionInfo, whose status check queries
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selection);

        // Keeps the screen on while this page is visible, so a long transfer is not cut by screen
        // timeout. onDestroy clears the flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();

        setupViewPager();
        setupTabs();

        initWifiDirect();

        handleConnectionInfo();

        transferDatabase = TransferDatabase.getInstance(this);
        recordExecutor = Executors.newSingleThreadExecutor();

        // This request writes today's date into KEY_LAST_COMBINED_PERMISSION_REQUEST_DATE through
        // apply, which updates the in-memory prefs at once. The date check inside
        // startReceiveModeBasedOnPermissions then sees today's date and does not ask again in the
        // same launch.
        requestCombinedPermissionsForSendPage();

        autoStartReceiveModeIfNeeded();

        // Binds the selection listener to page 0 right away, without waiting for a page change or
        // a permission callback.
        setupFragmentListener(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come first so that handleConnectionInfo reads the new "selected_files"
        // extra rather than the old one.
        super.onNewIntent(intent);
        setIntent(intent);
        handleConnectionInfo();
    }

    private static final int REQUEST_FILE_PICKER = 1001;
    private static final int REQUEST_IMAGE_PICKER = 1002;
    private static final int REQUEST_VIDEO_PICKER = 1003;
    private static final int REQUEST_AUDIO_PICKER = 1004;
    private static final int REQUEST_CONTACT_PICKER = 1005;
    /**
     * Request codes used with PermissionLauncher and matched in onRequestPermissionsResult, where
     * storage grants reload tab 3 or a media tab and media grants are rechecked per tab.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 2001;
    private static final int REQUEST_MEDIA_PERMISSION = 2002;

    /**
     * On Android R and later this needs all-files access, which can only be granted on a settings
     * screen. So onGranted runs only when access is already held, and a grant made later arrives
     * through onActivityResult with request code 2000, which just reloads the current fragment.
     * Below R it requests read/write storage through PermissionLauncher and runs onGranted from
     * its success callback. A null onGranted is allowed on every path.
     */
    private void checkAndRequestStoragePermission(String scene, Runnable onGranted) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // The scene text is woven into the dialog message. A null or empty value falls
                // back to the default phrase about selecting and transferring files.
                String actualScene = (scene != null && !scene.isEmpty()) ? scene : "选择和传输文件";
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle("需要文件访问权限")
                        .setMessage("为了" + actualScene + "，需要授予文件访问权限。\n\n我们承诺：\n• 仅用于选择和传输您指定的文件\n• 不会访问或上传其他文件\n• 您可以随时在设置中关闭此权限")
                        .setPositiveButton("去设置", (dialog1, which) -> {
                            // First tries the per-app all-files screen addressed by a package URI.
                            // If that intent throws, it opens the general all-files list. Both use
                            // request code 2000, which onActivityResult checks.
                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 2000);
                            } catch (Exception e) {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), 2000);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                
                // AlertDialog.getButton returns null before the dialog is shown, so the button
                // colours can only be set after show().
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_deep));
            } else {
                if (onGranted != null) {
                    onGranted.run();
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                new PermissionLauncher().with(this, REQUEST_STORAGE_PERMISSION)
                        .granted(new PermissionLauncher.PermissionSuccess() {
                            @Override
                            public void onGranted() {
                                if (onGranted != null) {
                                    onGranted.run();
                                }
                                Track.event(FileSelectionActivity.this, "permission_storage_granted");
                            }
                        })
                        .denied(new PermissionLauncher.PermissionFail() {
                            @Override
                            public void onDenied(List<String> rejectPermissionList) {
                                Toast.makeText(FileSelectionActivity.this, "存储权限被拒绝，无法访问文件", Toast.LENGTH_LONG).show();
                                Track.event(FileSelectionActivity.this, "permission_storage_denied");
                            }
                        })
                        .request(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, new String[]{
                                "存储读取", "存储写入"
                        }, new String[]{
                                "用于访问文件以选择和传输", "用于保存临时文件"
                        });
            } else {
                if (onGranted != null) {
                    onGranted.run();
                }
            }
        }
    }

    /**
     * On Android 13 and later only the permissions the tab needs are requested: images and video
     * for tab 0, audio for tab 1. Any other tab, or a tab whose permissions are all held, leaves
     * the list empty and runs onGranted directly. Older versions fall back to the storage check,
     * but only when onGranted is non-null.
     */
    private void checkAndRequestMediaPermissions(int tabIndex, String scene, Runnable onGranted) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            boolean needImages = tabIndex == 0;
            boolean needVideo = tabIndex == 0;
            boolean needAudio = tabIndex == 1;

            java.util.List<String> permissions = new java.util.ArrayList<>();
            if (needImages && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (needVideo && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (needAudio && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            }

            if (!permissions.isEmpty()) {

                String[] permArray = permissions.toArray(new String[0]);
                String[] names = new String[permArray.length];
                String[] reasons = new String[permArray.length];
                for (int i = 0; i < permArray.length; i++) {
                    String perm = permArray[i];
                    // Builds the labels and reasons as arrays parallel to permArray by matching a
                    // substring of the permission constant. For example, READ_MEDIA_VIDEO contains
                    // "VIDEO" and gets the video label at the same index.
                    if (perm.contains("IMAGES")) {
                        names[i] = "图片权限";
                        reasons[i] = "用于选择图片";
                    } else if (perm.contains("VIDEO")) {
                        names[i] = "视频权限";
                        reasons[i] = "用于选择视频";
                    } else if (perm.contains("AUDIO")) {
                        names[i] = "音频权限";
                        reasons[i] = "用于选择音频";
                    } else {
                        names[i] = "媒体权限";
                        reasons[i] = "用于访问媒体文件";
                    }
                }

                new PermissionLauncher().with(this, REQUEST_MEDIA_PERMISSION)
                        .granted(new PermissionLauncher.PermissionSuccess() {
                            @Override
                            public void onGranted() {
                                if (onGranted != null) {
                                    onGranted.run();
                                }
                                Track.event(FileSelectionActivity.this, "permission_media_granted");
                            }
                        })
                        .denied(new PermissionLauncher.PermissionFail() {
                            @Override
                            public void onDenied(List<String> rejectPermissionList) {
                                Toast.makeText(FileSelectionActivity.this, "媒体权限被拒绝，无法访问媒体文件", Toast.LENGTH_LONG).show();
                                Track.event(FileSelectionActivity.this, "permission_media_denied");
                            }
                        })
                        .request(permArray, names, reasons);
            } else {
                if (onGranted != null) {
                    onGranted.run();
                }
            }
        } else if (onGranted != null) {
            // Before Android 13 the media tabs are read through general storage access, so the
            // storage flow, with its own dialog or request, decides when onGranted runs.
            checkAndRequestStoragePermission("浏览和选择图片/视频/音频", onGranted);
        }
    }

    /**
     * Requests READ_CONTACTS only when it is missing. Success runs onGranted and logs an event,
     * denial shows a toast, and an already granted permission runs onGranted at once.
     */
    private void checkAndRequestContactsPermission(Runnable onGranted) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            new PermissionLauncher().with(this, REQUEST_CONTACTS_PERMISSION)
                    .granted(new PermissionLauncher.PermissionSuccess() {
                        @Override
                        public void onGranted() {
                            if (onGranted != null) {
                                onGranted.run();
                            }
                            Track.event(FileSelectionActivity.this, "permission_contacts_granted");
                        }
                    })
                    .denied(new PermissionLauncher.PermissionFail() {
                        @Override
                        public void onDenied(List<String> rejectPermissionList) {
                            Toast.makeText(FileSelectionActivity.this, "联系人权限被拒绝，无法访问联系人", Toast.LENGTH_LONG).show();
                            Track.event(FileSelectionActivity.this, "permission_contacts_denied");
                        }
                    })
                    .request(new String[]{
                            Manifest.permission.READ_CONTACTS
                    }, new String[]{
                            "通讯录权限"
                    }, new String[]{
                            "用于显示联系人以便您选择并分享联系人信息"
                    });
        } else {
            if (onGranted != null) {
                onGranted.run();
            }
        }
    }

    /**
     * Checks the permissions that are actually held instead of grantResults, because one media
     * request can carry several permissions. On Android 13 and later tab 1 needs audio, tab 0
     * needs both images and video, and any other tab returns false. Older versions check
     * READ_EXTERNAL_STORAGE.
     */
    private boolean hasMediaPermissionForCurrentTab() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (currentTab == 1) {
                return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
            } else if (currentTab == 0) {
                return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            }
            return false;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Wires the toolbar buttons, the device panel and the send button, caches the views used by
     * later status updates, and finally sets the counter for an empty selection.
     */
    private void initViews() {

        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());

        findViewById(R.id.iv_search).setOnClickListener(v -> {
            Toast.makeText(this, "搜索功能开发中", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.iv_history).setOnClickListener(v -> {
            startActivity(new Intent(this, TransferHistoryActivity.class));
        });

        // When not connected, createWifiDirectGroup checks location permission and falls back to
        // UDP-only receive mode if it is missing.
        findViewById(R.id.layout_my_device).setOnClickListener(v -> {
            if (isConnected) {
                Toast.makeText(this, "当前已在接收模式，另一台设备可直接搜索本机连接", Toast.LENGTH_SHORT).show();
            } else {

                createWifiDirectGroup();
            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        tvSend = findViewById(R.id.tv_send);
        // The checks run in this order: the VIP gate first, so a non-VIP user who already finished
        // one send gets the payment dialog even with no receiver attached; then the socket check;
        // then sendFiles, which also guards against an empty selection.
        tvSend.setOnClickListener(v -> {
            if (hasCompletedFirstSend() && !isVipUser()) {
                setPendingVipAlert();
                showVipReminderDialog();
                return;
            }

            // A socket that is null, closed or not yet marked ready means no receiver has
            // connected to the listener, so nothing is queued.
            if (!isSocketReady || establishedSocket == null || establishedSocket.isClosed()) {
                com.blankj.utilcode.util.ToastUtils.showLong("接收端连接后才可以发送");
                return;
            }

            sendFiles();
        });
        tvSelectedCount = findViewById(R.id.tv_selected_count);

        layoutConnectedDevice = findViewById(R.id.layout_connected_device);
        tvConnectedDeviceName = findViewById(R.id.tv_connected_device_name);

        tvWaitingReceiver = findViewById(R.id.tv_waiting_receiver);

        updateSelectedCount();
    }

    /**
     * An offscreen limit equal to the page count keeps every tab's fragment created. The
     * findFragmentByTag("f" + index) lookups in rebuildSelectedFilesFromFragments,
     * clearAllSelections and the refresh methods depend on those fragments existing.
     */
    private void setupViewPager() {
        pagerAdapter = new FileSelectionPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getItemCount());
        
        // Reads ViewPager2's private mRecyclerView and multiplies its mTouchSlop by 2.5, truncated
        // to int, so a drag must travel farther before the pager takes it as a page swipe. For
        // example, a slop of 8 px becomes (int)(8 * 2.5) = 20 px. Any reflection failure is
        // swallowed and the default slop stays.
        try {
            java.lang.reflect.Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);
            if (recyclerView != null) {
                java.lang.reflect.Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
                touchSlopField.setAccessible(true);
                int touchSlop = touchSlopField.getInt(recyclerView);
                touchSlopField.setInt(recyclerView, (int)(touchSlop * 2.5f));
            }
        } catch (Exception e) {
        }

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Records the page and refreshes the counter first. Then each permission-gated page
            // binds its listener and reloads only inside the grant callback, so a denied page
            // stays unbound. Page 2 needs no permission and is bound after the switch.
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                updateSelectedCount();

                switch (position) {
                    case 2:
                        break;
                    case 0:
                        checkAndRequestMediaPermissions(0, "浏览和选择图片、视频", () -> {
                            setupFragmentListener(position);
                            refreshCurrentFragment();
                        });
                        break;
                    case 1:
                        checkAndRequestMediaPermissions(1, "浏览和选择音频", () -> {
                            setupFragmentListener(position);
                            refreshCurrentFragment();
                        });
                        break;
                    case 3:
                        checkAndRequestStoragePermission("浏览和选择文件", () -> {
                            setupFragmentListener(position);
                            refreshFileTab();
                        });
                        break;
                    case 4:
                        checkAndRequestContactsPermission(() -> {
                            setupFragmentListener(position);
                            refreshCurrentFragment();
                        });
                        break;
                }
                if (position == 2) {
                    setupFragmentListener(position);
                }
            }
        });
    }

    /**
     * The manually added tabs are replaced once attach() runs, so the long-click and
     * content-description clearing in the loop is repeated inside the mediator callback for the
     * tabs that remain.
     */
    private void setupTabs() {
        // 与页面顺序一致（TabLayoutMediator 按页面位置重建这些标签）
        tabLayout.addTab(tabLayout.newTab().setText("图片或视频"));
        tabLayout.addTab(tabLayout.newTab().setText("音频"));
        tabLayout.addTab(tabLayout.newTab().setText("应用"));
        tabLayout.addTab(tabLayout.newTab().setText("文件"));
        tabLayout.addTab(tabLayout.newTab().setText("联系人"));

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View view = getTabView(tab);
                if (view != null) {
                    view.setLongClickable(false);
                    view.setOnLongClickListener(null);

                    view.setContentDescription(null);
                }
            }
        }

        // Sets each tab's label by page position (0 to 4) and clears the new tab view's content
        // description and long-click, the same as was done for the manual tabs.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText("图片或视频");
                    break;
                case 1:
                    tab.setText("音频");
                    break;
                case 2:
                    tab.setText("应用");
                    break;
                case 3:
                    tab.setText("文件");
                    break;
                case 4:
                    tab.setText("联系人");
                    break;
            }

            View view = getTabView(tab);
            if (view != null) {
                view.setContentDescription(null);
                view.setLongClickable(false);
            }
        }).attach();
    }

    /**
     * Reads the tab's "view" field by reflection. On any failure it logs and returns null, and
     * callers skip a null view.
     */
    private View getTabView(TabLayout.Tab tab) {
        try {
            java.lang.reflect.Field viewField = tab.getClass().getDeclaredField("view");
            viewField.setAccessible(true);
            return (View) viewField.get(tab);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posting to the pager defers the lookup until after pending layout and fragment work, so a
     * page created in the same frame can already be found under its "f" + position tag. Each call
     * sets a new FileSelectionListener.
     */
    private void setupFragmentListener(int position) {
        viewPager.post(() -> {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + position);
            if (fragment instanceof BaseFileFragment) {
                ((BaseFileFragment) fragment).setOnFileSelectedListener(new FileSelectionListener(this));
            }
        });
    }

    /**
     * Returns a copy so the task snapshot keeps its files after clearAllSelections empties
     * selectedFiles.
     */
    private List<FileItem> getCurrentSelectedFiles() {
        return new ArrayList<>(selectedFiles);
    }

    /**
     * A LinkedHashSet merges every fragment's selection, dropping items that are equal by
     * FileItem.equals/hashCode, and keeps tab order then in-fragment order. For example, tab 0
     * with [a, b] and tab 3 with [b, c] give [a, b, c]. Fragments that are missing or return null
     * are skipped.
     */
    final void rebuildSelectedFilesFromFragments() {
        LinkedHashSet<FileItem> aggregated = new LinkedHashSet<>();
        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + i);
            if (fragment instanceof BaseFileFragment) {
                List<FileItem> part = ((BaseFileFragment) fragment).getSelectedFiles();
                if (part != null) {
                    aggregated.addAll(part);
                }
            }
        }
        selectedFiles.clear();
        selectedFiles.addAll(aggregated);
    }

    /**
     * The file tab may hold either of two fragment types, so both are checked before loadData is
     * called.
     */
    private void refreshFileTab() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f3");
        if (fragment instanceof FileListFragment) {
            ((FileListFragment) fragment).loadData();
        } else if (fragment instanceof CategorizedFileListFragment) {
            ((CategorizedFileListFragment) fragment).loadData();
        }
    }

    /**
     * Reloads tabs 0 and 1 together, after the combined media permission request succeeds.
     */
    private void refreshMediaTabs() {

        Fragment fragment0 = getSupportFragmentManager().findFragmentByTag("f0");
        if (fragment0 instanceof BaseFileFragment) {
            ((BaseFileFragment) fragment0).loadData();
        }

        Fragment fragment1 = getSupportFragmentManager().findFragmentByTag("f1");
        if (fragment1 instanceof BaseFileFragment) {
            ((BaseFileFragment) fragment1).loadData();
        }
    }

    /**
     * Zero selected files disables the send button and dims it to half alpha. Otherwise it shows
     * "N 个文件" and restores full opacity.
     */
    final void updateSelectedCount() {
        int count = selectedFiles.size();
        if (count == 0) {
            tvSelectedCount.setText("未选择任何文件");
            tvSend.setEnabled(false);
            tvSend.setAlpha(0.5f);
        } else {
            tvSelectedCount.setText(count + " 个文件");
            tvSend.setEnabled(true);
            tvSend.setAlpha(1.0f);
        }
    }

    /**
     * The steps run in order: copy the selection, register the task with TransferProgressManager,
     * open the history page to show progress, clear every tab's selection, then queue the copy.
     * Because the copy is taken first, clearing cannot empty the queued task.
     */
    private void sendFiles() {

        List<FileItem> files = getCurrentSelectedFiles();
        if (files.isEmpty()) {
            Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
            return;
        }

        TransferProgressManager.getInstance().startTask(files);
        Intent intent = new Intent(this, TransferHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        clearAllSelections();

        enqueueSendTask(files);
    }

    /**
     * Clears the master list and every fragment's selection. The posted rebuild then syncs the
     * list from the fragments again, so anything a fragment kept is reflected in the counter.
     */
    private void clearAllSelections() {
        selectedFiles.clear();

        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + i);
            if (fragment instanceof BaseFileFragment) {
                ((BaseFileFragment) fragment).clearSelection();
            }
        }

        viewPager.post(() -> {
            rebuildSelectedFilesFromFragments();
            updateSelectedCount();
        });
    }
    /**
     * 将文件发送任务加入队列，并在需要时触发执行。
     */
    private void enqueueSendTask(List<FileItem> files) {
        // The list is copied again so the queued entry owns its own list. queueSize is read inside
        // the lock so it matches the add. For example, with one task already sending, the queue
        // size is 1 but isTransferring is true, so the queued toast still appears.
        List<FileItem> snapshot = new ArrayList<>(files);
        int queueSize;
        synchronized (queueLock) {
            sendQueue.add(snapshot);
            queueSize = sendQueue.size();
        }
        if (queueSize > 1 || isTransferring || isTransferPending) {
            Toast.makeText(this, "已加入发送队列，将按顺序依次发送", Toast.LENGTH_SHORT).show();
        }
        startNextTransferIfIdle();
    }

    /**
     * Does nothing unless the foreground service was started. Each call delivers an
     * UPDATE_PROGRESS intent with the percent and optional speed and remaining text. onProgress
     * calls it without first posting to the UI thread.
     */
    private void notifyForegroundServiceProgress(int progress, String speed, String remaining) {
        if (!isTransferServiceStarted) {
            return;
        }
        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("UPDATE_PROGRESS");
        intent.putExtra("progress", progress);
        if (speed != null) intent.putExtra("speed", speed);
        if (remaining != null) intent.putExtra("remaining", remaining);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Same guard and delivery as the progress update, with SHOW_COMPLETE. SHOW_ERROR in the next
     * method follows the same pattern.
     */
    private void notifyForegroundServiceComplete() {
        if (!isTransferServiceStarted) {
            return;
        }
        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("SHOW_COMPLETE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void notifyForegroundServiceError() {
        if (!isTransferServiceStarted) {
            return;
        }
        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("SHOW_ERROR");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * 当连接可用且当前不存在正在进行的发送任务时，启动下一个队列任务。
     */
    private void startNextTransferIfIdle() {
        // The flags are read before taking the lock. The currentSendTask null check inside
        // queueLock then lets at most one task become current at a time.
        if (!isConnected) {
            return;
        }
        if (isTransferPending || isTransferring) {
            return;
        }

        List<FileItem> nextTask = null;
        synchronized (queueLock) {
            if (currentSendTask == null && !sendQueue.isEmpty()) {
                nextTask = sendQueue.poll();
                currentSendTask = nextTask;
            }
        }
        if (nextTask != null) {
            startFileSending(nextTask);
        }
    }

    /**
     * Thread blocked in accept() for the current listener. The thread clears it in its finally
     * block, and closeSocketResourcesLocked clears it after joining.
     */
    private Thread serverSocketThread = null;

    /**
     * Holds socketLock while it tears down any previous listener and clears establishedSocket and
     * isSocketReady. So any earlier receiver reference is dropped and a receiver must connect
     * again. The new daemon thread needs the same lock before it can open its ServerSocket, so it
     * proceeds only after this method returns.
     */
    private void startWaitingServerSocket() {
        synchronized (socketLock) {

            if (serverSocketThread != null && serverSocketThread.isAlive()) {

                closeWaitingServerSocketSync(); // before the new listener opens, so it cannot close that one
            }

            if (waitingServerSocket != null && !waitingServerSocket.isClosed()) {
                try {
                    waitingServerSocket.close();
                } catch (Exception e) {}
            }

            isSocketReady = false;
            establishedSocket = null;
            waitingServerSocket = null;

            // Binds TransferProtocol.DEFAULT_PORT with an accept timeout of 120000 ms (2 minutes).
            // accept() is called outside the lock, so a close from another thread can interrupt it
            // with a SocketException.
            serverSocketThread = new Thread(() -> {
                try {
                    synchronized (socketLock) {
                        // Another listener is already open; leave it to that one
                        if (waitingServerSocket != null && !waitingServerSocket.isClosed()) {
                            return;
                        }
                        waitingServerSocket = new java.net.ServerSocket(TransferProtocol.DEFAULT_PORT);
                        waitingServerSocket.setReuseAddress(true);
                        waitingServerSocket.setSoTimeout(120000);
                    }

                    // Blocks until a receiver connects, the 2-minute timeout passes, or the socket
                    // is closed.
                    java.net.Socket socket = waitingServerSocket.accept();

                    synchronized (socketLock) {
                        // The listener may have been closed while accept was returning. In that
                        // case the new connection is dropped instead of being stored.
                        if (waitingServerSocket == null || waitingServerSocket.isClosed()) {
                            try { socket.close(); } catch (Exception e) {}
                            return;
                        }

                        // Reads on the accepted socket time out after 60000 ms. The heartbeat puts
                        // this value back after its brief 1 ms setting.
                        socket.setSoTimeout(60000);
                        socket.setKeepAlive(true);

                        establishedSocket = socket;
                        isSocketReady = true;

                        // The listener is closed right after the first accept, so one listener
                        // yields exactly one receiver connection.
                        try {
                            if (waitingServerSocket != null && !waitingServerSocket.isClosed()) {
                                waitingServerSocket.close();
                            }
                        } catch (Exception e) {
                        }
                        waitingServerSocket = null;
                    }

                    establishedSocket.getRemoteSocketAddress();

                    // Heartbeats start once a receiver exists, and the first probe runs
                    // HEARTBEAT_INTERVAL_MS later.
                    startHeartbeat();
                    lastHeartbeatTimestamp = System.currentTimeMillis();

                    // A device name that is null, or that contains "网络" as the placeholder labels
                    // from startUdpBroadcastForReceiver do ("UDP网络", "WiFi Direct + UDP网络"), is
                    // replaced by a generic connected label. This path records the connection type
                    // as "udp".
                    runOnUiThread(() -> {
                        isConnected = true;

                        if (connectedDeviceName == null || connectedDeviceName.contains("网络")) {
                            connectedDeviceName = "已连接接收端";
                        }

                        showConnectedDevice(connectedDeviceName);

                        connectionType = "udp";

                        HashMap<String, String> props = new HashMap<>();
                        props.put("peer_device_name", connectedDeviceName);
                        props.put("from_page", "FileSelectionActivity");
                        props.put("from_action", "tcp_connected");
                        props.put("connection_type", "udp");
                        props.put("biz_scene", "transfer");
                        Track.event(this, "connect_success_udp", props);

                        Toast.makeText(this, "接收端已连接，可以开始发送文件", Toast.LENGTH_SHORT).show();
                        hideWaitingReceiverHint();

                        // Starts a queued task that was waiting for a receiver, unless
                        // startFileSending's wait thread already claimed it as pending.
                        startNextTransferIfIdle();
                    });

                } catch (java.net.SocketException e) {

                    synchronized (socketLock) {
                        isSocketReady = false;
                    }

                } catch (java.net.SocketTimeoutException e) {
                    synchronized (socketLock) {
                        isSocketReady = false;
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(this, "等待接收端连接超时，请确保接收端已进入等待页面", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception e) {
                    synchronized (socketLock) {
                        isSocketReady = false;
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(this, "启动服务器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                } finally {
                    synchronized (socketLock) {
                        serverSocketThread = null;
                    }
                }
            });
            // As a daemon thread it does not keep the JVM alive on its own.
            serverSocketThread.setDaemon(true);
            serverSocketThread.start();
        }
    }

    /**
     * An empty task finishes at once, which nulls currentSendTask and moves on to the next one.
     * With a ready socket it sends immediately. Otherwise it makes sure a listener is open and
     * starts a thread that waits for one.
     */
    private void startFileSending(List<FileItem> filesToSend) {

        if (filesToSend == null || filesToSend.isEmpty()) {
            finishCurrentTransfer(false);
            return;
        }

        if (hasCompletedFirstSend() && !isVipUser()) {
            showVipReminderDialog();
            return;
        }

        // The task is marked pending before any waiting, so startNextTransferIfIdle will not start
        // another task in the meantime.
        TransferProgressManager.getInstance().setOverallStatus("等待发送");

        isTransferPending = true;

        if (isSocketReady && establishedSocket != null && !establishedSocket.isClosed()) {
            proceedWithFileSending(filesToSend);
            return;
        }

        Toast.makeText(this, "等待接收端连接...", Toast.LENGTH_SHORT).show();

        synchronized (socketLock) {
            if (waitingServerSocket == null || waitingServerSocket.isClosed()) {
                startWaitingServerSocket();
            }
        }

        new Thread(() -> {
            // The loop polls isSocketReady every 100 ms for up to maxWaitTime * 10 = 300 rounds,
            // about 30 seconds, and stops early as soon as a socket is accepted or the thread is
            // interrupted.
            int maxWaitTime = 30;
            int waited = 0;
            while (!isSocketReady && waited < maxWaitTime * 10) {
                try {
                    Thread.sleep(100);
                    waited++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            runOnUiThread(() -> {
                if (isSocketReady && establishedSocket != null && !establishedSocket.isClosed()) {
                    proceedWithFileSending(filesToSend);
                } else {
                    Toast.makeText(this, "接收端连接超时，请确保接收端已进入等待页面", Toast.LENGTH_LONG).show();

                    isTransferPending = false;
                    synchronized (queueLock) {
                        // On timeout the task goes back to the head of the queue. The contains
                        // check avoids adding it twice. With isTransferPending cleared, the next
                        // accept can call startNextTransferIfIdle and pick it up again.
                        if (currentSendTask != null && !sendQueue.contains(currentSendTask)) {
                            sendQueue.addFirst(currentSendTask);
                            currentSendTask = null;
                        }
                    }
                }
            });
        }).start();
    }

    /**
     * Switches the task from pending to transferring, stamps the start time and computes the file
     * count and byte total for analytics. The byte total sums getSize, so 3 files of 100, 200 and
     * 700 bytes give 1000. Most callbacks are posted to the UI thread. onProgress updates the
     * progress manager and the service directly on the callback thread.
     */
    private void proceedWithFileSending(List<FileItem> filesToSend) {
        isTransferPending = false;
        isTransferring = true;

        currentTransferStartTime = System.currentTimeMillis();
        hasRecordedCurrentTask = false;

        final int fileCount = filesToSend == null ? 0 : filesToSend.size();
        long totalSizeTmp = 0L;
        if (filesToSend != null) {
            for (FileItem fi : filesToSend) {
                totalSizeTmp += fi.getSize();
            }
        }
        final long totalSize = totalSizeTmp;

        FileSender sender = new FileSender(this, establishedSocket, filesToSend, true);
        sender.start(new FileSender.TransferCallback() {
            @Override
            public void onConnecting() {
                runOnUiThread(() -> {
                    TransferProgressManager.getInstance().setOverallStatus("连接中");
                });
            }

            @Override
            public void onConnected() {
                runOnUiThread(() -> {
                    TransferProgressManager.getInstance().setOverallStatus("正在发送");
                    notifyForegroundServiceProgress(0, null, null);
                });
            }

            @Override
            public void onFileStart(FileItem file, int index) {
                runOnUiThread(() -> {
                    TransferProgressManager.getInstance().updateItem(file, TransferProgressAdapter.Status.SENDING, 0);
                });
            }

            // The percent is computed in long arithmetic before the int cast and capped at 100.
            // For example, sent 512 of total 2048 gives 51200 / 2048 = 25. A total of 0 yields 0
            // instead of dividing by zero.
            @Override
            public void onProgress(long sent, long total, FileItem file, int index) {
                int p = (total > 0) ? (int) Math.min(100, sent * 100 / total) : 0;
                TransferProgressManager.getInstance().updateItem(file, TransferProgressAdapter.Status.SENDING, p);
                notifyForegroundServiceProgress(p, null, null);
            }

            @Override
            public void onFileComplete(FileItem file, int index) {
                runOnUiThread(() -> {
                    TransferProgressManager.getInstance().updateItem(file, TransferProgressAdapter.Status.COMPLETED, 100);
                });
            }

            // isTransferring is cleared on the callback thread before the UI post, so the
            // heartbeat may resume probing at once. Inside the post, recordTransferResult must run
            // before finishCurrentTransfer, which nulls currentSendTask and so would leave nothing
            // to record. The progress list is cleared 1 s later.
            @Override
            public void onCompleted() {
                isTransferring = false;
                runOnUiThread(() -> {
                    Toast.makeText(FileSelectionActivity.this, "所有文件发送完成！", Toast.LENGTH_LONG).show();
                    handleSendCompleteVipReminder();
                    TransferProgressManager.getInstance().setOverallStatus("发送完成");

                    HashMap<String, String> props = new HashMap<>();
                    props.put("file_count", String.valueOf(fileCount));
                    props.put("total_size", String.valueOf(totalSize));
                    props.put("from_page", "FileSelectionActivity");
                    props.put("from_action", "transfer_send_completed");
                    props.put("connection_type", connectionType);
                    props.put("biz_scene", "transfer");

                    if ("wifi_direct".equals(connectionType)) {
                        Track.event(FileSelectionActivity.this, "transfer_success_wifi_direct", props);
                    } else if ("udp".equals(connectionType)) {
                        Track.event(FileSelectionActivity.this, "transfer_success_udp", props);
                    } else {
                        Track.event(FileSelectionActivity.this, "transfer_success", props);
                    }

                    recordTransferResult(true, null);
                    finishCurrentTransfer(true);
                    notifyForegroundServiceComplete();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> TransferProgressManager.getInstance().clear(), 1000);
                });
            }

            // Messages that contain typical connection-loss texts trigger a silent status check.
            // Other failures show the reason in a toast. Afterwards the socket is torn down and
            // the listener reopened while still connected. The task is recorded as failed before
            // finishCurrentTransfer clears it, and the queue then moves on.
            @Override
            public void onError(String reason) {
                isTransferring = false;
                runOnUiThread(() -> {
                    if (reason != null && (reason.contains("ECONNREFUSED") || 
                                          reason.contains("EHOSTUNREACH") || 
                                          reason.contains("SocketTimeoutException") ||
                                          reason.contains("failed to connect") ||
                                          reason.contains("Connection reset") ||
                                          reason.contains("Broken pipe") ||
                                          reason.contains("Socket closed"))) {
                        checkAndUpdateConnectionStatus();
                    } else {
                        Toast.makeText(FileSelectionActivity.this, "发送失败: " + reason, Toast.LENGTH_LONG).show();
                    }

                    HashMap<String, String> props = new HashMap<>();
                    props.put("file_count", String.valueOf(fileCount));
                    props.put("total_size", String.valueOf(totalSize));
                    props.put("reason", reason == null ? "unknown" : reason);
                    props.put("from_page", "FileSelectionActivity");
                    props.put("from_action", "transfer_send_error");
                    props.put("connection_type", connectionType);
                    props.put("biz_scene", "transfer");

                    if ("wifi_direct".equals(connectionType)) {
                        Track.eventWithSuccessFallback(FileSelectionActivity.this, "transfer_fail_wifi_direct", "transfer_success_wifi_direct", props);
                    } else if ("udp".equals(connectionType)) {
                        Track.eventWithSuccessFallback(FileSelectionActivity.this, "transfer_fail_udp", "transfer_success_udp", props);
                    } else {
                        Track.eventWithSuccessFallback(FileSelectionActivity.this, "transfer_fail", "transfer_success", props);
                    }

                    handleSocketFailure("transfer error", null);
                    TransferProgressManager.getInstance().setOverallStatus("发送失败");
                    TransferProgressManager.getInstance().markAllFailed();
                    recordTransferResult(false, reason);
                    finishCurrentTransfer(false);
                    notifyForegroundServiceError();
                });
            }
        });
    }

    /**
     * 标记当前发送任务完成或失败，并继续处理队列。
     */
    private void finishCurrentTransfer(boolean success) {
        // The success argument is not read here. Every exit resets the flags and the start time,
        // releases currentSendTask under queueLock, and then tries to start the next queued task.
        isTransferring = false;
        isTransferPending = false;
        currentTransferStartTime = 0L;
        hasRecordedCurrentTask = false;
        synchronized (queueLock) {
            currentSendTask = null;
        }
        startNextTransferIfIdle();
    }

    private void recordTransferResult(boolean success, String errorMessage) {
        // Returns early if this task was already recorded, if there is no current task, or if the
        // task has no files. The file list is copied under queueLock so the background insert is
        // not affected when finishCurrentTransfer releases the task.
        if (hasRecordedCurrentTask) {
            return;
        }

        List<FileItem> filesToRecord;
        synchronized (queueLock) {
            if (currentSendTask == null) {
                return;
            }
            filesToRecord = new ArrayList<>(currentSendTask);
        }

        if (filesToRecord.isEmpty()) {
            return;
        }

        hasRecordedCurrentTask = true;
        // A start time of 0 means the transfer never began, so the start becomes now and the
        // duration clamps to 1 ms. Device name and address are captured now because later
        // disconnects clear those fields.
        long start = currentTransferStartTime == 0 ? System.currentTimeMillis() : currentTransferStartTime;
        final long endTime = System.currentTimeMillis();
        final String deviceName = connectedDeviceName;
        final String deviceAddress = connectedDeviceAddress;

        if (transferDatabase == null) {
            transferDatabase = TransferDatabase.getInstance(this);
        }
        // onDestroy shuts the executor down, so a record requested afterwards gets a fresh
        // single-thread executor instead of being rejected.
        if (recordExecutor == null || recordExecutor.isShutdown()) {
            recordExecutor = Executors.newSingleThreadExecutor();
        }

        recordExecutor.execute(() -> {
            try {
                TransferRecord record = new TransferRecord();
                record.setType(TransferType.SEND);
                record.setStatus(success ? TransferStatus.COMPLETED : TransferStatus.FAILED);
                record.setDeviceName(deviceName);
                record.setDeviceAddress(deviceAddress);
                record.setFileCount(filesToRecord.size());

                long totalSize = 0;
                for (FileItem item : filesToRecord) {
                    totalSize += item.getSize();
                }
                record.setTotalSize(totalSize);
                record.setTransferredSize(success ? totalSize : 0L);
                record.setStartTime(start);
                record.setEndTime(endTime);
                // Speed is in MiB per second, from bytes / 1024 / 1024 divided by seconds. For
                // example, 10485760 bytes in 2000 ms gives 10 / 2.0 = 5.0. Failed transfers store
                // a transferred size of 0, and an empty total gives a speed of 0.
                long duration = Math.max(1, endTime - start);
                double speedMb = totalSize <= 0 ? 0d : (totalSize / 1024.0 / 1024.0) / (duration / 1000.0);
                record.setAverageSpeed(speedMb);
                record.setErrorMessage(errorMessage);

                // Each file is serialized to a JSON object, with null fields left out. The stored
                // "path" is the URI string when the item has a URI, but only for items whose path
                // is non-null.
                com.google.gson.JsonArray filesJson = new com.google.gson.JsonArray();
                for (FileItem item : filesToRecord) {
                    com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
                    if (item.getId() != null) {
                        obj.addProperty("id", item.getId());
                    }
                    if (item.getName() != null) {
                        obj.addProperty("name", item.getName());
                    }
                    if (item.getPath() != null) {
                        String path = item.getPath();
                        if (item.getUri() != null) {
                            path = item.getUri().toString();
                        }
                        obj.addProperty("path", path);
                    }
                    obj.addProperty("size", item.getSize());
                    if (item.getType() != null) {
                        obj.addProperty("type", item.getType().name());
                    }
                    if (item.getMimeType() != null) {
                        obj.addProperty("mimeType", item.getMimeType());
                    }
                    obj.addProperty("lastModified", item.getLastModified());
                    if (item.getChecksum() != null) {
                        obj.addProperty("checksum", item.getChecksum());
                    }
                    filesJson.add(obj);
                }
                record.setFilesJson(filesJson.toString());

                transferDatabase.transferRecordDao().insert(record);
            } catch (Exception ex) {
                // Resetting the flag after a failed insert lets a later call for the same task try
                // to record it again.
                hasRecordedCurrentTask = false;
            }
        });
    }

    /**
     * A "selected_files" extra replaces the whole current selection; an intent without one keeps
     * the current selection. Either way the connection state is then recomputed from the Wi‑Fi
     * Direct and socket state.
     */
    private void handleConnectionInfo() {
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<FileItem> incoming = intent.getParcelableArrayListExtra("selected_files");
            if (incoming != null) {
                selectedFiles.clear();
                selectedFiles.addAll(incoming);
                updateSelectedCount();
            }
        }

        checkRealConnectionStatus();
    }

    /**
     * register() is paired with unregister() in onDestroy.
     */
    private void initWifiDirect() {
        wifiDirectManager = new WifiDirectManager(this);

        wifiDirectManager.register();
    }

    /**
     * Runs receive mode once per activity instance and only when not yet connected. The waiting
     * hint is shown afterwards, and showWaitingReceiverHint also sets isConnected to false.
     */
    private void autoStartReceiveModeIfNeeded() {
        if (wifiDirectManager == null) {
            initWifiDirect();
        }

        if (!isConnected && !autoGroupStarted) {
            autoGroupStarted = true;

            startReceiveModeBasedOnPermissions();

            showWaitingReceiverHint();
        }
    }

    /**
     * On the first visit ever, it saves the flag and goes straight to UDP-only mode without
     * further checks. Later visits with location permission create the Wi‑Fi Direct group and
     * start UDP a second later. Without the permission it asks at most once per day and otherwise
     * uses UDP only. The combined media/contacts request is also limited to once per day.
     */
    private void startReceiveModeBasedOnPermissions() {
        android.content.SharedPreferences prefs = getSharedPreferences("file_transfer_prefs", MODE_PRIVATE);

        boolean isFirstEnterSendPage = !prefs.getBoolean(KEY_FIRST_ENTER_SEND_PAGE, false);
        if (isFirstEnterSendPage) {
            Logger.d("FileSelectionActivity", "首次进入发送页面，使用UDP模式");

            prefs.edit().putBoolean(KEY_FIRST_ENTER_SEND_PAGE, true).apply();

            startUdpBroadcastForReceiver();
            return;
        }

        // Days are compared as formatted strings, so any change of calendar day in the default
        // locale allows another request.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String lastLocationRequestDate = prefs.getString(KEY_LAST_LOCATION_PERMISSION_REQUEST_DATE, "");
        String lastCombinedRequestDate = prefs.getString(KEY_LAST_COMBINED_PERMISSION_REQUEST_DATE, "");

        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (hasLocationPermission) {
            Logger.d("FileSelectionActivity", "已有位置权限，使用混合模式");
            createWifiDirectGroup();
            // The no-argument Handler is tied to the calling thread's looper, here the main
            // thread. The 1 s delay lets the group request start before the UDP broadcast and
            // listener are set up.
            new Handler().postDelayed(this::startUdpBroadcastForReceiver, 1000);
        } else {
            if (!todayDate.equals(lastLocationRequestDate)) {
                Logger.d("FileSelectionActivity", "今天首次申请位置权限");
                requestLocationPermissionForSendPage();
            } else {
                Logger.d("FileSelectionActivity", "今天已申请过权限，使用UDP模式");
                startUdpBroadcastForReceiver();
            }
        }

        if (!todayDate.equals(lastCombinedRequestDate)) {
            Logger.d("FileSelectionActivity", "今天首次申请组合权限");
            requestCombinedPermissionsForSendPage();
        }
    }

    /**
     * Granted leads to the group plus a delayed UDP start; denied leads to UDP only. The request
     * date is saved right after the request is launched, not when the user answers, so dismissing
     * the prompt still counts for today.
     */
    private void requestLocationPermissionForSendPage() {
        android.content.SharedPreferences prefs = getSharedPreferences("file_transfer_prefs", MODE_PRIVATE);
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        new PermissionLauncher().with(this, REQUEST_LOCATION_PERMISSION)
                .granted(new PermissionLauncher.PermissionSuccess() {
                    @Override
                    public void onGranted() {
                        runOnUiThread(() -> {
                            Logger.d("FileSelectionActivity", "位置权限已授予，使用混合模式");
                            createWifiDirectGroup();
                            new Handler().postDelayed(FileSelectionActivity.this::startUdpBroadcastForReceiver, 1000);
                        });
                        Track.event(FileSelectionActivity.this, "permission_location_granted");
                    }
                })
                .denied(new PermissionLauncher.PermissionFail() {
                    @Override
                    public void onDenied(List<String> rejectPermissionList) {
                        runOnUiThread(() -> {
                            Logger.d("FileSelectionActivity", "位置权限被拒绝，使用UDP模式");
                            startUdpBroadcastForReceiver();
                        });
                        Track.event(FileSelectionActivity.this, "permission_location_denied");
                    }
                })
                .request(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        new String[]{"位置权限"},
                        new String[]{"开启后可以提高传输速度。"});

        prefs.edit().putString(KEY_LAST_LOCATION_PERMISSION_REQUEST_DATE, todayDate).apply();
    }

    /**
     * On Android 13 and later it asks for the three media permissions plus contacts; older
     * versions ask for read storage plus contacts. Both use REQUEST_MEDIA_PERMISSION. A grant
     * reloads tabs 0 and 1 on the UI thread, and a denial is only logged. The day's date is saved
     * in either case.
     */
    private void requestCombinedPermissionsForSendPage() {
        android.content.SharedPreferences prefs = getSharedPreferences("file_transfer_prefs", MODE_PRIVATE);
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_CONTACTS
            };

            new PermissionLauncher().with(this, REQUEST_MEDIA_PERMISSION)
                    .granted(new PermissionLauncher.PermissionSuccess() {
                        @Override
                        public void onGranted() {
                            Logger.d("FileSelectionActivity", "组合权限已授予（媒体/联系人）");
                            Track.event(FileSelectionActivity.this, "permission_media_granted");

                            runOnUiThread(() -> {
                                refreshMediaTabs();
                            });
                        }
                    })
                    .denied(new PermissionLauncher.PermissionFail() {
                        @Override
                        public void onDenied(List<String> rejectPermissionList) {
                            Logger.d("FileSelectionActivity", "组合权限被拒绝（媒体/联系人）");
                            Track.event(FileSelectionActivity.this, "permission_media_denied");
                        }
                    })
                    .request(permissions,
                            new String[]{"媒体权限", "媒体权限", "媒体权限", "联系人权限"},
                            new String[]{
                                    "用于读取图片/视频/音频以便选择要发送的文件",
                                    "用于读取图片/视频/音频以便选择要发送的文件",
                                    "用于读取图片/视频/音频以便选择要发送的文件",
                                    "用于选择并发送联系人（可选）"
                            });
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS
            };

            new PermissionLauncher().with(this, REQUEST_MEDIA_PERMISSION)
                    .granted(new PermissionLauncher.PermissionSuccess() {
                        @Override
                        public void onGranted() {
                            Logger.d("FileSelectionActivity", "组合权限已授予（外部存储/联系人）");
                            Track.event(FileSelectionActivity.this, "permission_media_granted");

                            runOnUiThread(() -> {
                                refreshMediaTabs();
                            });
                        }
                    })
                    .denied(new PermissionLauncher.PermissionFail() {
                        @Override
                        public void onDenied(List<String> rejectPermissionList) {
                            Logger.d("FileSelectionActivity", "组合权限被拒绝（外部存储/联系人）");
                            Track.event(FileSelectionActivity.this, "permission_media_denied");
                        }
                    })
                    .request(permissions,
                            new String[]{"存储权限", "联系人权限"},
                            new String[]{
                                    "用于读取文件以便选择要发送的文件",
                                    "用于选择并发送联系人（可选）"
                            });
        }

        prefs.edit().putString(KEY_LAST_COMBINED_PERMISSION_REQUEST_DATE, todayDate).apply();
    }

    /**
     * Tries each name source in turn: the Bluetooth adapter name, Secure "bluetooth_name", then
     * System "device_name". A blank value or an exception moves on to the next source, and
     * Build.MODEL is the last resort. The result is the name announced in UDP discovery.
     */
    private String getDeviceName() {
        try {
            android.bluetooth.BluetoothAdapter bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                String bluetoothName = bluetoothAdapter.getName();
                if (bluetoothName != null && !bluetoothName.trim().isEmpty()) {
                    return bluetoothName;
                }
            }
        } catch (Exception e) {
        }

        try {
            String bluetoothName = android.provider.Settings.Secure.getString(
                    getContentResolver(), "bluetooth_name");
            if (bluetoothName != null && !bluetoothName.trim().isEmpty()) {
                return bluetoothName;
            }
        } catch (Exception e) {
        }

        try {
            String deviceName = android.provider.Settings.System.getString(
                    getContentResolver(), "device_name");
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                return deviceName;
            }
        } catch (Exception e) {
        }

        return android.os.Build.MODEL;
    }

    /**
     * Stops any previous discovery so only one broadcast runs, then announces this device as
     * "sender". The discovery callbacks only log. The listener restart drops any existing receiver
     * socket reference. isConnected is set true here even before a receiver attaches, which lets
     * queued tasks proceed to the receiver wait.
     */
    private void startUdpBroadcastForReceiver() {
        String myDeviceName = getDeviceName();
        // 只保留一个广播，页面销毁时停止
        if (discoveryManager != null) discoveryManager.stopDiscovery();
        discoveryManager = new UdpDiscoveryManager(this, myDeviceName, "sender");

        discoveryManager.startDiscovery(new UdpDiscoveryManager.DiscoveryCallback() {
            @Override
            public void onDeviceFound(UdpDiscoveryManager.DiscoveredDevice device) {
                Logger.d("FileSelectionActivity", "UDP广播中发现设备: " + device.deviceName);
            }

            @Override
            public void onDeviceLost(UdpDiscoveryManager.DiscoveredDevice device) {
                Logger.d("FileSelectionActivity", "UDP广播中设备丢失: " + device.deviceName);
            }

            @Override
            public void onDiscoveryError(String error) {
                Logger.w("FileSelectionActivity", "UDP广播错误: " + error);
            }
        });

        startWaitingServerSocket();

        isConnected = true;

        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // With location permission the label becomes the mixed-mode text only if no name is set
        // yet. Without it, the name is forced to the UDP label and the address becomes this
        // device's Wi‑Fi IP.
        if (hasLocationPermission) {
            runOnUiThread(() -> {
                tvWaitingReceiver.setText("等待接收端连接");

                if (connectedDeviceName == null || connectedDeviceName.isEmpty()) {
                    tvConnectedDeviceName.setText("WiFi Direct + UDP网络");
                    connectedDeviceName = "WiFi Direct + UDP网络";
                }
            });
        } else {
            connectedDeviceName = "UDP网络";
            connectedDeviceAddress = getLocalIpAddress();

            runOnUiThread(() -> {
                tvWaitingReceiver.setText("等待接收端连接 (UDP模式)");
                tvConnectedDeviceName.setText("UDP网络");
            });
        }

        Logger.d("FileSelectionActivity", "UDP广播已启动，等待接收端连接");
    }

    /**
     * WifiInfo packs the IPv4 address with the first octet in the lowest byte, so bytes are
     * extracted from low to high. For example, 0x0101A8C0 gives 192.168.1.1. An address of 0, a
     * null WifiManager or an exception falls back to the unknown-IP label.
     */
    private String getLocalIpAddress() {
        try {
            android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                if (ipAddress != 0) {
                    return String.format("%d.%d.%d.%d",
                            (ipAddress & 0xff),
                            (ipAddress >> 8 & 0xff),
                            (ipAddress >> 16 & 0xff),
                            (ipAddress >> 24 & 0xff));
                }
            }
        } catch (Exception e) {
            Logger.w("FileSelectionActivity", "Failed to get local IP", e);
        }
        return "未知IP";
    }

    /**
     * Wi‑Fi Direct group creation is attempted only with fine location. Without it, the UDP-only
     * receive mode is used instead.
     */
    private void createWifiDirectGroup() {
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasLocationPermission) {
            Logger.w("FileSelectionActivity", "createWifiDirectGroup: 没有位置权限，切换到UDP模式");
            startUdpBroadcastForReceiver();
            return;
        }

        doCreateWifiDirectGroup();
    }

    /**
     * Asks wifiDirectManager to create a group and reacts to its lifecycle: group creation shows
     * the waiting hint, connection sets up the session, disconnection tears it down, and failure
     * reports to analytics.
     */
    private void doCreateWifiDirectGroup() {
        if (wifiDirectManager == null) {
            initWifiDirect();
        }

        Toast.makeText(this, "正在创建连接组，等待接收端连接...", Toast.LENGTH_SHORT).show();

        wifiDirectManager.createGroup(new WifiDirectManager.ConnectionCallback() {
            @Override
            public void onConnectionRequested() {
                runOnUiThread(() -> {
                });
            }

            @Override
            public void onGroupCreated() {
                runOnUiThread(() -> {
                    showWaitingReceiverHint();
                });
            }

            // Stores the peer name, with a generic label when empty, records the group owner
            // address and marks the connection as wifi_direct. It then starts the foreground
            // service and keep-alive. After 100 ms it re-derives the status; after 2 s it reopens
            // the listener and tries to start a queued task.
            @Override
            public void onConnected(boolean isGroupOwner, String groupOwnerAddress) {
                runOnUiThread(() -> {
                    String deviceName = null;
                    if (wifiDirectManager != null) {
                        deviceName = wifiDirectManager.getCurrentConnectedDeviceName();
                    }
                    if (deviceName == null || deviceName.isEmpty()) {
                        deviceName = "接收设备";
                    }

                    connectedDeviceName = deviceName;

                    HashMap<String, String> props = new HashMap<>();
                    props.put("peer_device_name", connectedDeviceName);
                    props.put("from_page", "FileSelectionActivity");
                    props.put("from_action", "onConnected");
                    connectionType = "wifi_direct";
                    props.put("connection_type", "wifi_direct");
                    props.put("biz_scene", "transfer");
                    Track.event(FileSelectionActivity.this, "connect_success_wifi_direct", props);
                    connectedDeviceAddress = groupOwnerAddress;
                    isConnected = true;

                    // checkRealConnectionStatus resets isConnected and sets it again only when
                    // both Wi‑Fi Direct and a live socket are present.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        checkRealConnectionStatus();
                    }, 100);

                    showConnectedDevice(connectedDeviceName);

                    startTransferForegroundService(connectedDeviceName);

                    if (wifiDirectManager != null) {
                        wifiDirectManager.enableConnectionKeepAlive();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        startWaitingServerSocket();
                        startNextTransferIfIdle();
                    }, 2000);
                });
            }

            // Closes sockets on a separate thread, because closing may write a session-close frame
            // and join the listener for up to 500 ms, which would otherwise block the UI thread.
            @Override
            public void onDisconnected() {
                runOnUiThread(() -> {
                    isConnected = false;

                    closeWaitingServerSocket();

                    hideConnectedDevice();

                    showWaitingReceiverHint();

                    stopTransferForegroundService();

                });
            }

            // Only reports the failure through a toast and an analytics event. No fallback mode is
            // started here.
            @Override
            public void onConnectionFailed(String reason) {
                runOnUiThread(() -> {
                    Toast.makeText(FileSelectionActivity.this, "创建组失败: " + reason, Toast.LENGTH_SHORT).show();

                    HashMap<String, String> props = new HashMap<>();
                    props.put("reason", reason == null ? "unknown" : reason);
                    props.put("from_page", "FileSelectionActivity");
                    props.put("from_action", "onConnectionFailed");
                    props.put("connection_type", "wifi_direct");
                    props.put("biz_scene", "transfer");
                    Track.eventWithSuccessFallback(FileSelectionActivity.this, "connect_fail_wifi_direct", "connect_success_wifi_direct", props);
                });
            }
        });
    }

    private void showConnectedDevice(String deviceName) {
        if (layoutConnectedDevice != null && tvConnectedDeviceName != null) {
            layoutConnectedDevice.setVisibility(View.VISIBLE);
            tvConnectedDeviceName.setText(deviceName);
        }
    }

    /**
     * Besides hiding the panel, clears the cached peer name and address, but only when the panel
     * view exists.
     */
    private void hideConnectedDevice() {
        if (layoutConnectedDevice != null) {
            layoutConnectedDevice.setVisibility(View.GONE);
            connectedDeviceName = null;
            connectedDeviceAddress = null;
        }
    }

    /**
     * Showing the hint also marks the page as not connected and hides the device panel if it is
     * visible. Nothing happens if the hint view is missing.
     */
    private void showWaitingReceiverHint() {
        if (tvWaitingReceiver != null) {
            isConnected = false;

            tvWaitingReceiver.setVisibility(View.VISIBLE);

            if (layoutConnectedDevice != null && layoutConnectedDevice.getVisibility() == View.VISIBLE) {
                layoutConnectedDevice.setVisibility(View.GONE);
            }
        }
    }

    private void hideWaitingReceiverHint() {
        if (tvWaitingReceiver != null) {
            tvWaitingReceiver.setVisibility(View.GONE);
        }
    }

    /**
     * Media results are checked against the permissions actually held for the current tab rather
     * than grantResults, because one request may carry several permissions. The other codes look
     * only at the first result. A granted location permission creates the Wi‑Fi Direct group
     * directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currentTab == 3) {
                        setupFragmentListener(3);
                        refreshFileTab();
                    } else if (currentTab == 0 || currentTab == 1) {
                        setupFragmentListener(currentTab);
                        refreshCurrentFragment();
                    }
                } else {
                    Toast.makeText(this, "存储权限被拒绝，无法访问文件", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_MEDIA_PERMISSION:
                if (hasMediaPermissionForCurrentTab()) {
                    if (currentTab == 0 || currentTab == 1) {
                        setupFragmentListener(currentTab);
                        refreshCurrentFragment();
                    }
                } else {
                    Toast.makeText(this, "媒体权限被拒绝，无法访问图片和媒体文件", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CONTACTS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currentTab == 4) {
                        setupFragmentListener(4);
                        refreshCurrentFragment();
                    }
                } else {
                    Toast.makeText(this, "联系人权限被拒绝，无法访问联系人", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_LOCATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "位置权限已授予，正在创建连接...", Toast.LENGTH_SHORT).show();
                    doCreateWifiDirectGroup();
                } else {
                    // Cancelling or dismissing this dialog finishes the activity. "Go to settings"
                    // opens the app details screen with REQUEST_LOCATION_SETTINGS, and
                    // onActivityResult checks the permission again on return.
                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                            .setTitle("需要位置权限")
                            .setMessage("快速传输功能需要位置权限才能工作。\n\n如果您拒绝授予权限，将无法使用文件传输功能。\n\n您可以在系统设置中手动授予位置权限。")
                            .setPositiveButton("去设置", (dialog1, which) -> {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(android.net.Uri.fromParts("package", getPackageName(), null));
                                    startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
                                } catch (Exception e) {
                                    Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("取消", (dialog1, which) -> {
                                finish();
                            })
                            .setOnCancelListener(dialog1 -> {
                                finish();
                            })
                            .create();

                    dialog.show();
                    
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_deep));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2000 is the all-files access screen opened by checkAndRequestStoragePermission. The
        // result is read from Environment.isExternalStorageManager, because that screen returns no
        // grant data.
        if (requestCode == 2000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Toast.makeText(this, "存储权限已授予", Toast.LENGTH_SHORT).show();
                refreshCurrentFragment();
            } else {
                Toast.makeText(this, "存储权限被拒绝，无法访问所有文件", Toast.LENGTH_LONG).show();
            }
        }

        // Returning from app settings with location granted creates the group. Without it, the
        // activity finishes.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "位置权限已授予，正在创建连接...", Toast.LENGTH_SHORT).show();
                doCreateWifiDirectGroup();
            } else {
                Toast.makeText(this, "位置权限被拒绝，无法使用文件传输", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        // Results are also forwarded to the payment helper, if one was created.
        if (vipPayHelper != null) {
            vipPayHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reloads the fragment of the current page, if it is one of the file-list fragments.
     */
    private void refreshCurrentFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("f" + currentTab);
        if (currentFragment instanceof BaseFileFragment) {
            ((BaseFileFragment) currentFragment).loadData();
        }
    }

    /**
     * Stays false until the first completed send. From then on, every send by a non-VIP user opens
     * the payment dialog instead.
     */
    private boolean hasCompletedFirstSend() {
        return SPUtils.getInstance().getBoolean(KEY_FIRST_SEND_DONE, false);
    }

    private void markFirstSendCompleted() {
        SPUtils.getInstance().put(KEY_FIRST_SEND_DONE, true);
    }

    private boolean isVipUser() {
        return SharedPUtils.getIsVip(this);
    }

    private void setPendingVipAlert() {
        SPUtils.getInstance().put(KEY_PENDING_VIP_ALERT, true);
    }

    /**
     * After each completed send it marks the first send as done. For non-VIP users it sets the
     * pending-alert flag and shows the dialog only when the activity has focus and is not
     * finishing. Otherwise the flag stays set.
     */
    private void handleSendCompleteVipReminder() {

        if (!hasCompletedFirstSend()) {
            markFirstSendCompleted();
        }

        if (!isVipUser()) {

            setPendingVipAlert();

            if (!isFinishing() && hasWindowFocus()) {
                showVipReminderDialog();
            }
        }
    }

    /**
     * Showing the dialog clears the pending flag. The helper is created lazily and then reused, so
     * onActivityResult can forward payment results to the same instance.
     */
    private void showVipReminderDialog() {
        if (isFinishing()) {
            return;
        }

        SPUtils.getInstance().put(KEY_PENDING_VIP_ALERT, false);

        if (vipPayHelper == null) {
            vipPayHelper = new VipPayHelper(this);
        }
        vipPayHelper.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
    }

    /**
     * The status check is called on the main thread, so it runs at once and clears a dead socket
     * before the test below. If the page still counts as connected but has neither a socket nor an
     * open listener, a new listener starts after 1 s.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkAndUpdateConnectionStatus();

        if (isConnected && (establishedSocket == null || establishedSocket.isClosed())) {
            synchronized (socketLock) {
                if (waitingServerSocket == null || waitingServerSocket.isClosed()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        startWaitingServerSocket();
                    }, 1000);
                }
            }
        }
    }

    /**
     * While connected, going back needs confirmation, because leaving tears down the session.
     * Otherwise it behaves as a normal back press.
     */
    @Override
    public void onBackPressed() {
        if (isConnected) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("断开连接")
                    .setMessage("确定要断开连接并返回吗？")
                    .setPositiveButton("确定", (dialog1, which) -> {
                        disconnectAndReturn();
                    })
                    .setNegativeButton("取消", null)
                    .create();

            dialog.show();
            
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.darker_gray));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes synchronously so the session-close frame is written before teardown. It then drops
     * the Wi‑Fi Direct link and keep-alive, stops the service, and returns to MainActivity with
     * CLEAR_TOP so this page is not left on the stack.
     */
    private void disconnectAndReturn() {
        closeWaitingServerSocketSync();

        if (wifiDirectManager != null) {
            wifiDirectManager.disconnect();
            wifiDirectManager.disableConnectionKeepAlive();
        }

        stopTransferForegroundService();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();

        // State is reset before teardown so heartbeat probes still running see isConnected as
        // false and stop.
        isConnected = false;
        connectedDeviceName = null;
        connectedDeviceAddress = null;
        autoGroupStarted = false;

        // closes and clears the listener and the receiver's socket, so port 8888 is free again
        closeWaitingServerSocketSync();

        if (wifiDirectManager != null) {
            wifiDirectManager.disconnect();

            wifiDirectManager.disableConnectionKeepAlive();

            wifiDirectManager.unregister();
        }

        if (discoveryManager != null) discoveryManager.stopDiscovery();
        stopTransferForegroundService();
        // shutdownNow interrupts a running record insert, and queued inserts that have not started
        // are dropped.
        if (recordExecutor != null && !recordExecutor.isShutdown()) {
            recordExecutor.shutdownNow();
        }
    }

    /**
     * Does the same cleanup as the synchronous version on a new thread, for callers on the UI
     * thread.
     */
    private void closeWaitingServerSocket() {
        new Thread(() -> {
            synchronized (socketLock) {
                closeSocketResourcesLocked(true);
            }
        }).start();
    }

    private void closeWaitingServerSocketSync() {
        synchronized (socketLock) {
            closeSocketResourcesLocked(true);
        }
    }

    /**
     * The caller must hold socketLock. The heartbeat stops first so it cannot probe a socket that
     * is closing. The close frame is written before establishedSocket is closed. An exception at
     * any step skips the remaining steps without reporting.
     */
    private void closeSocketResourcesLocked(boolean sendClosePayload) {
        try {
            stopHeartbeat();

            if (sendClosePayload) {
                sendSessionCloseMessageLocked();
            }

            if (establishedSocket != null && !establishedSocket.isClosed()) {
                establishedSocket.close();
                establishedSocket = null;
            }

            if (waitingServerSocket != null && !waitingServerSocket.isClosed()) {
                waitingServerSocket.close();
                waitingServerSocket = null;
            }

            isSocketReady = false;

            // The join waits at most 500 ms. The listener thread's catch and finally blocks also
            // need socketLock, which the caller holds, so they can complete only after the lock is
            // released.
            if (serverSocketThread != null && serverSocketThread.isAlive()) {
                try {
                    serverSocketThread.join(500);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                serverSocketThread = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Writes one frame: a 4-byte big-endian length followed by the UTF-8 JSON of a
     * CMD_SESSION_CLOSE message. For example, a 40-byte payload is sent as 00 00 00 28 and then
     * the 40 bytes. The stream is left open, and the caller closes the socket. A missing or closed
     * socket and write errors are ignored.
     */
    private void sendSessionCloseMessageLocked() {
        if (establishedSocket == null || establishedSocket.isClosed()) {
            return;
        }
        try {
            TransferProtocol.Message message = new TransferProtocol.Message(
                    TransferProtocol.CMD_SESSION_CLOSE,
                    ""
            );
            byte[] payload = message.toJson().getBytes(StandardCharsets.UTF_8);
            DataOutputStream dos = new DataOutputStream(establishedSocket.getOutputStream());
            dos.writeInt(payload.length);
            dos.write(payload);
            dos.flush();
        } catch (Exception ignored) {}
    }

    /**
     * Starts at most one scheduler. Exceptions are swallowed inside the task, because
     * scheduleAtFixedRate cancels all later runs once a run throws.
     */
    private void startHeartbeat() {
        if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
            return;
        }
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        heartbeatExecutor.scheduleAtFixedRate(() -> {
            try {
                sendHeartbeat();
            } catch (Exception e) {}
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopHeartbeat() {
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }
    }

    /**
     * Skipped while not connected or while FileSender owns the stream. Under socketLock a null or
     * closed socket triggers a status check. Otherwise it drains and logs up to 10 unexpected
     * bytes and sends one urgent byte, 0xFF. Any failure drops the socket and refreshes the UI.
     */
    private void sendHeartbeat() {
        if (!isConnected || isTransferring) {
            return;
        }

        synchronized (socketLock) {
            if (establishedSocket == null) {
                runOnUiThread(() -> checkAndUpdateConnectionStatus());
                return;
            }

            if (establishedSocket.isClosed()) {
                establishedSocket = null;
                isSocketReady = false;
                runOnUiThread(() -> checkAndUpdateConnectionStatus());
                return;
            }

            try {
                // available() does not block. The read timeout is set to 1 ms around it and then
                // put back to the 60000 ms used for the session.
                establishedSocket.setSoTimeout(1);
                int available = establishedSocket.getInputStream().available();
                establishedSocket.setSoTimeout(60000);

                if (available > 0) {
                    byte[] buffer = new byte[Math.min(available, 10)];
                    int bytesRead = establishedSocket.getInputStream().read(buffer);
                    if (bytesRead > 0) {
                        Logger.w("FileSelectionActivity", "Unexpected data received during idle time, connection may be unstable");
                    }
                }

                try {
                    // Sending TCP urgent data makes a dead peer show up as a write failure. A
                    // receiver whose socket is not in OOB-inline mode silently discards this byte.
                    establishedSocket.sendUrgentData(0xFF);
                } catch (Exception e) {
                    Logger.w("FileSelectionActivity", "Urgent data test failed: " + e.getMessage());
                    throw e;
                }
            } catch (Exception e) {
                Logger.w("FileSelectionActivity", "Heartbeat check failed, connection lost: " + e.getMessage());
                establishedSocket = null;
                isSocketReady = false;
                runOnUiThread(() -> {
                    checkAndUpdateConnectionStatus();
                });
                return;
            }
        }

        lastHeartbeatTimestamp = System.currentTimeMillis();
    }

    /**
     * Closes and forgets the socket under the lock, then refreshes the UI state. If the page still
     * counts as connected, it reopens the listener so the receiver can reconnect. The reason and
     * cause arguments are not read.
     */
    private void handleSocketFailure(String reason, Exception cause) {
        synchronized (socketLock) {
            stopHeartbeat();

            try {
                if (establishedSocket != null && !establishedSocket.isClosed()) {
                    establishedSocket.close();
                }
            } catch (Exception ignored) {}
            establishedSocket = null;
            isSocketReady = false;
        }

        checkAndUpdateConnectionStatus();

        if (isConnected) {
            runOnUiThread(() -> Toast.makeText(this, "连接异常，正在尝试重新连接…", Toast.LENGTH_SHORT).show());
            startWaitingServerSocket();
        }
    }

    /**
     * Sends START_TRANSFER with the peer name once, using startForegroundService on Android O and
     * later, and sets the flag the notify methods check.
     */
    private void startTransferForegroundService(String deviceName) {
        if (isTransferServiceStarted) {
            return;
        }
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
     * Does nothing unless the service was started. Errors from delivering STOP_TRANSFER are
     * ignored, and the flag is cleared either way, so a later START_TRANSFER can be sent again.
     */
    private void stopTransferForegroundService() {
        if (!isTransferServiceStarted) {
            return;
        }
        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("STOP_TRANSFER");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception ignored) {}
        isTransferServiceStarted = false;
    }

    /**
     * Recomputes connection state from scratch on the UI thread: connected only when Wi‑Fi Direct
     * reports a link and the socket is open and connected. A link without a socket schedules a
     * listener 1 s later, if none is open, and shows the hint. A UDP-only session, where
     * wifiDirectManager reports no link, ends in the hint branch with isConnected false.
     */
    private void checkRealConnectionStatus() {
        runOnUiThread(() -> {
            isConnected = false;
            connectedDeviceName = null;
            connectedDeviceAddress = null;

            boolean wifiConnected = false;
            String realDeviceName = null;

            if (wifiDirectManager != null) {
                wifiConnected = wifiDirectManager.isConnected();

                if (wifiConnected) {
                    realDeviceName = wifiDirectManager.getCurrentConnectedDeviceName();
                }
            }

            boolean socketValid = false;
            synchronized (socketLock) {
                if (establishedSocket != null && !establishedSocket.isClosed() && establishedSocket.isConnected()) {
                    socketValid = true;
                }
            }

            if (wifiConnected && socketValid) {
                isConnected = true;

                if (realDeviceName == null) {
                    realDeviceName = "已连接接收端";
                }
                connectedDeviceName = realDeviceName;
                showConnectedDevice(realDeviceName);

                hideWaitingReceiverHint();

            } else if (wifiConnected && !socketValid) {
                if (waitingServerSocket == null || waitingServerSocket.isClosed()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        startWaitingServerSocket();
                    }, 1000);
                }

                showWaitingReceiverHint();
            } else {
                showWaitingReceiverHint();
            }
        });
    }

    /**
     * Only tears down state when the socket is gone: it hides a visible device panel, shows the
     * hint, stops the service and clears the socket fields. A valid socket leaves everything as it
     * is.
     */
    private void checkAndUpdateConnectionStatus() {
        runOnUiThread(() -> {
            synchronized (socketLock) {
                boolean socketValid = establishedSocket != null && !establishedSocket.isClosed() && establishedSocket.isConnected();

                if (!socketValid) {
                    if (layoutConnectedDevice != null && layoutConnectedDevice.getVisibility() == View.VISIBLE) {
                        hideConnectedDevice();
                        showWaitingReceiverHint();
                    }

                    stopTransferForegroundService();

                    if (establishedSocket != null) {
                        establishedSocket = null;
                    }

                    isSocketReady = false;
                }
            }
        });
    }

    /**
     * Plain holder with public fields for one installed app: label, package, icon, size, source
     * directory and selection state.
     */
    public static class AppItem {
        public String appName;
        public String packageName;
        public android.graphics.drawable.Drawable icon;
        public long size;
        public String sourceDir;
        public boolean isSelected;
    }
}
