/*
 * Shows the device's send and receive history in two tabs, each a RecyclerView of cards. Each
 * tab's list can start with a live card built from a progress-manager snapshot, followed by
 * finished records read once from TransferDatabase on an io thread and delivered on the main
 * thread. While the activity is resumed, a main-looper Handler ticks every 200 ms and updates the
 * live card of whichever tab is visible. When a send ends and the user is not VIP, a persisted
 * pending flag is set and VipPayHelper is shown once for that send. The two card lists and the
 * isReceivedTab flag are the state shared by the lifecycle callbacks, the tab switch, the tick and
 * the database callbacks; all of them run on the main thread.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.jalbedor.R;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.database.TransferRecord;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;
import com.jalbedor.wifidirect.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns one mutable card list per tab and hands the same list instance to its adapter after every
 * change, so a card edited in place only shows up once setData is called again.
 */
public class TransferHistoryActivity extends AppCompatActivity {
    
    private ImageView ivBack;
    private TextView tvEdit;
    private TextView tvTabSent;
    private TextView tvTabReceived;
    
    // 发送记录界面
    private RecyclerView rvSendRecords;
    private TextView tvEmptySend;
    private SendRecordAdapter sendRecordAdapter;
    /**
     * Send tab cards, rebuilt by refreshSendCards: index 0 holds the live card when a send is
     * running (completed == false), and history cards built from database records follow it in the
     * order the DAO returns them.
     */
    private final List<SendRecordAdapter.Card> sendCards = new ArrayList<>();
    
    // 接收记录界面
    private RecyclerView rvRecords;
    private TextView tvEmpty;
    private TextView tvStorageLocation;
    private ReceiveRecordAdapter receiveRecordAdapter;
    /**
     * Receive tab cards, laid out the same way: an optional live card at index 0 and history cards
     * after it; loadReceiveHistory clears and rebuilds the list each time.
     */
    private final List<ReceiveRecordAdapter.Card> receiveCards = new ArrayList<>();
    
    /**
     * Decides which refresh the periodic tick runs and which tab onResume reloads; switchTab sets
     * it before loading so the next tick already targets the new tab.
     */
    private boolean isReceivedTab = false; // false: 发送记录, true: 接收记录
    private TransferDatabase database;
    /**
     * Shared by both history loads: starting either load disposes whatever query is still pending,
     * so switching tabs before a query returns drops the earlier tab's results instead of mixing
     * them into the new list.
     */
    private Disposable disposable;
    /**
     * Bound to the main looper, so the tick runs on the UI thread and can touch views and the card
     * lists directly.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * 200 ms between ticks, about five refreshes per second while the page is resumed.
     */
    private static final long REFRESH_INTERVAL = 200; // 刷新间隔（毫秒）

    /**
     * Key in the default SPUtils store, so a pending reminder outlives this activity; set when a
     * non-VIP send ends, cleared when the user turns out to be VIP or just before the dialog is
     * shown.
     */
    private static final String KEY_PENDING_VIP_ALERT = "pending_vip_alert";
    /**
     * Created lazily by showVipReminderDialog; until then onActivityResult has nothing to forward
     * to.
     */
    private VipPayHelper vipPayHelper;
    // 当前这次已结束的发送是否已检查过VIP提醒
    // （与进度快照一样按进程保存，再次打开本页也不重复提醒）
    private static boolean vipAlertCheckedForSend;
    
    /**
     * Views, adapters and the database must exist before a tab is loaded, hence initViews comes
     * first. On the send path switchTab is not called, so tab styling and container visibility
     * stay as the layout declares them. onResume runs right after this and reloads the visible tab
     * again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_history);
        
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        initViews();
        
        // 检查是否需要显示接收记录tab
        String tab = getIntent().getStringExtra("tab");
        // Only the exact extra "received" opens the receive tab; a missing or different value
        // falls through to the send tab.
        if ("received".equals(tab)) {
            switchTab(true);
        } else {
            // 立即刷新一次发送记录
            refreshSendCards();
        }
    }
    
    /**
     * Binds both tab lists to their adapters, gets the database singleton and prepares the tick
     * without starting it; onResume posts the first run.
     */
    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvEdit = findViewById(R.id.tv_edit);
        tvTabSent = findViewById(R.id.tv_tab_sent);
        tvTabReceived = findViewById(R.id.tv_tab_received);
        
        // 发送记录界面
        rvSendRecords = findViewById(R.id.rv_send_records);
        tvEmptySend = findViewById(R.id.tv_empty_send);
        rvSendRecords.setLayoutManager(new LinearLayoutManager(this));
        sendRecordAdapter = new SendRecordAdapter();
        rvSendRecords.setAdapter(sendRecordAdapter);
        
        // 接收记录界面
        rvRecords = findViewById(R.id.rv_records);
        tvEmpty = findViewById(R.id.tv_empty);
        tvStorageLocation = findViewById(R.id.tv_storage_location);
        rvRecords.setLayoutManager(new LinearLayoutManager(this));
        receiveRecordAdapter = new ReceiveRecordAdapter();
        rvRecords.setAdapter(receiveRecordAdapter);
        
        // The load methods fetch the singleton again if this is still null, so they do not depend
        // on initViews having run.
        database = TransferDatabase.getInstance(this);
        
        // 初始化定时刷新 Handler
        refreshHandler = new Handler(Looper.getMainLooper());
        // The runnable reposts itself at the end of each run, forming a chain; onPause and
        // onDestroy remove every pending post of it, and onResume starts a new chain, so there is
        // one chain per resumed period.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the visible tab's live card is updated; the hidden tab's list is rebuilt in
                // full when it is shown again.
                if (!isReceivedTab) {
                    // 发送记录tab刷新发送进度
                    refreshOngoingProgress();
                } else {
                    // 接收记录tab刷新接收进度
                    refreshOngoingReceiveProgress();
                }
                // 继续下一次刷新
                refreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        
        setupClickListeners();
    }
    
    /**
     * Wires the header and tab clicks; tab clicks go through switchTab, which restyles both tabs
     * and reloads the chosen list.
     */
    private void setupClickListeners() {
        ivBack.setOnClickListener(v -> finish());
        
        tvEdit.setOnClickListener(v -> {
            // 暂无操作
        });
        
        tvTabSent.setOnClickListener(v -> switchTab(false));
        tvTabReceived.setOnClickListener(v -> switchTab(true));
        
        // Coming back from StorageLocationActivity triggers onResume, which reloads the receive
        // list.
        tvStorageLocation.setOnClickListener(v -> {
            Intent intent = new Intent(this, StorageLocationActivity.class);
            startActivity(intent);
        });
    }
    
    /**
     * The selected tab gets the primary colour and bold text, the other gray and normal; then one
     * container is shown, the other hidden, and the chosen list is reloaded from scratch.
     */
    private void switchTab(boolean received) {
        isReceivedTab = received;
        
        if (received) {
            tvTabReceived.setTextColor(getColor(R.color.colorPrimary));
            tvTabReceived.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTabSent.setTextColor(getColor(android.R.color.darker_gray));
            tvTabSent.setTypeface(null, android.graphics.Typeface.NORMAL);
            
            // Containers are looked up on every switch instead of being kept in fields.
            findViewById(R.id.layout_send_container).setVisibility(View.GONE);
            findViewById(R.id.layout_receive_container).setVisibility(View.VISIBLE);
            
            loadReceiveHistory();
        } else {
            tvTabSent.setTextColor(getColor(R.color.colorPrimary));
            tvTabSent.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTabReceived.setTextColor(getColor(android.R.color.darker_gray));
            tvTabReceived.setTypeface(null, android.graphics.Typeface.NORMAL);
            
            findViewById(R.id.layout_send_container).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_receive_container).setVisibility(View.GONE);
            
            refreshSendCards();
        }
    }
    
    /**
     * Builds the receive list in two phases: first a live card from the ReceiveProgressManager
     * snapshot, shown at once, then history records appended when the database query returns on
     * the main thread.
     */
    private void loadReceiveHistory() {
        if (database == null) {
            database = TransferDatabase.getInstance(this);
        }
        
        // Cancels a query still pending from either tab so its callback cannot add cards to a list
        // that is being rebuilt.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        
        // The list is rebuilt from scratch, so any card changed by earlier ticks is replaced here.
        receiveCards.clear();
        
        // 优先显示正在进行中的接收任务
        ReceiveProgressManager.Snapshot s = ReceiveProgressManager.getInstance().snapshot();
        // A receive counts as running only while progress is below 100 and the status is neither
        // of the two final strings; for example progress 100 with an in-progress status counts as
        // finished, and no live card is added.
        boolean hasOngoing = s.overallProgress < 100 && !"接收完成".equals(s.overallStatus) && !"接收失败".equals(s.overallStatus);
        // A running receive with no items produces no live card either.
        if (!s.items.isEmpty() && hasOngoing) {
            ReceiveRecordAdapter.Card live = new ReceiveRecordAdapter.Card();
            // The live card is stamped with the current time at build time, not a time taken from
            // the snapshot.
            live.timeText = new java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.getDefault()).format(new java.util.Date());
            live.statusText = s.overallStatus;
            live.completed = false;
            live.progress = s.overallProgress;
            String deviceName = s.deviceName != null ? s.deviceName : "设备";
            live.summary = "从" + deviceName + "接收" + s.items.size() + "个文件， " + FileUtils.formatFileSize(s.totalSize);
            live.groupTitle = "文件 (" + s.items.size() + ")";
            live.files = new ArrayList<>();
            // perFileStatus is parallel to files: index i describes files.get(i).
            live.perFileStatus = new String[s.items.size()];
            for (int i = 0; i < s.items.size(); i++) {
                TransferProgressAdapter.UiItem it = s.items.get(i);
                live.files.add(it.file);
                // Maps each item's state to a receive label; any state other than SENDING,
                // COMPLETED or FAILED is shown as waiting.
                switch (it.status) {
                    case SENDING: live.perFileStatus[i] = "正在接收"; break;
                    case COMPLETED: live.perFileStatus[i] = "接收成功"; break;
                    case FAILED: live.perFileStatus[i] = "接收失败"; break;
                    default: live.perFileStatus[i] = "等待接收"; break;
                }
            }
            // Added before any history card, so the live card stays at index 0, where the tick
            // looks for it.
            receiveCards.add(live);
        }
        
        // Shows the live card (or the empty view) straight away, without waiting for the query.
        updateReceiveCardsUI();
        
        // Reads RECEIVE records off the main thread and builds a history card for each one on the
        // main thread.
        disposable = database.transferRecordDao()
                .getRecordsByType(TransferType.RECEIVE)
                .take(1) // 只取第一次查询结果，避免持续监听
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(records -> {
                    // One formatter per emission, created and used only on the main thread.
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.getDefault());
                    
                    // Cards are appended after the live card in the order the DAO emits the
                    // records.
                    for (TransferRecord r : records) {
                        String deviceName = r.getDeviceName() != null ? r.getDeviceName() : "设备";
                        
                        String summary = "从" + deviceName + "接收" + r.getFileCount() + "个文件， " + FileUtils.formatFileSize(r.getTotalSize());
                        
                        ReceiveRecordAdapter.Card c = new ReceiveRecordAdapter.Card();
                        // History cards show the record's start time, whereas live cards show the
                        // current time.
                        c.timeText = sdf.format(new java.util.Date(r.getStartTime()));
                        // Only COMPLETED counts as success; every other status is shown as failed,
                        // both on the card and on each file.
                        boolean isSuccess = r.getStatus() == TransferStatus.COMPLETED;
                        c.statusText = isSuccess ? "接收成功" : "接收失败";
                        c.completed = true; // 标记为已完成
                        c.progress = 100; // 完成状态显示100%
                        c.summary = summary;
                        
                        // 解析文件列表
                        List<FileItem> files = new ArrayList<>();
                        String[] perFileStatus = new String[0];
                        
                        // A null or empty filesJson skips parsing and leaves files empty, so the
                        // placeholder branch below decides what is shown.
                        if (r.getFilesJson() != null && !r.getFilesJson().isEmpty()) {
                            try {
                                // The JSON must be an array of objects; anything else throws
                                // inside this try and ends in the catch below.
                                com.google.gson.JsonArray arr = com.google.gson.JsonParser.parseString(r.getFilesJson()).getAsJsonArray();
                                for (com.google.gson.JsonElement el : arr) {
                                    com.google.gson.JsonObject o = el.getAsJsonObject();
                                    FileItem it = new FileItem();
                                    // Every key is optional; a missing key leaves that FileItem
                                    // field at its default.
                                    if (o.has("id")) it.setId(o.get("id").getAsString());
                                    if (o.has("name")) it.setName(o.get("name").getAsString());
                                    if (o.has("path")) {
                                        String pathValue = o.get("path").getAsString();
                                        if (pathValue != null && !pathValue.isEmpty()) {
                                            it.setPath(pathValue);
                                            if (pathValue.startsWith("content://") || pathValue.startsWith("file://")) {
                                                try {
                                                    it.setUri(android.net.Uri.parse(pathValue));
                                                } catch (Exception e) {
                                                    // 解析失败，忽略
                                                }
                                            }
                                        }
                                    }
                                    // Read after path, so a non-null, non-empty uri key replaces a
                                    // Uri taken from the path.
                                    if (o.has("uri")) {
                                        if (!o.get("uri").isJsonNull()) {
                                            String uriValue = o.get("uri").getAsString();
                                            if (uriValue != null && !uriValue.isEmpty()) {
                                                try {
                                                    it.setUri(android.net.Uri.parse(uriValue));
                                                } catch (Exception e) {
                                                    // 解析失败，忽略
                                                }
                                            }
                                        }
                                    }
                                    if (o.has("size")) it.setSize(o.get("size").getAsLong());
                                    if (o.has("type")) {
                                        try {
                                            // valueOf throws for a name that is not a FileType
                                            // constant, and that case maps to OTHER; a missing
                                            // type key leaves the type null, which
                                            // generateGroupTitle counts as other.
                                            it.setType(com.jalbedor.wifidirect.model.FileType.valueOf(o.get("type").getAsString()));
                                        } catch (Exception e) {
                                            it.setType(com.jalbedor.wifidirect.model.FileType.OTHER);
                                        }
                                    }
                                    if (o.has("mimeType") && !o.get("mimeType").isJsonNull()) {
                                        it.setMimeType(o.get("mimeType").getAsString());
                                    }
                                    if (o.has("lastModified")) it.setLastModified(o.get("lastModified").getAsLong());
                                    if (o.has("checksum") && !o.get("checksum").isJsonNull()) {
                                        it.setChecksum(o.get("checksum").getAsString());
                                    }
                                    files.add(it);
                                }
                                
                                // 根据文件列表设置每个文件的状态
                                perFileStatus = new String[files.size()];
                                String defaultStatus = isSuccess ? "接收成功" : "接收失败";
                                for (int j = 0; j < files.size(); j++) {
                                    perFileStatus[j] = defaultStatus;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                files = new ArrayList<>();
                            }
                        }
                        
                        // 如果 filesJson 为空或解析失败，但文件数 > 0，根据文件数创建文件列表
                        if (files.isEmpty() && r.getFileCount() > 0) {
                            for (int j = 0; j < r.getFileCount(); j++) {
                                FileItem placeholderFile = new FileItem();
                                placeholderFile.setName("文件 " + (j + 1));
                                placeholderFile.setSize(0);
                                placeholderFile.setType(com.jalbedor.wifidirect.model.FileType.OTHER);
                                files.add(placeholderFile);
                            }
                            perFileStatus = new String[files.size()];
                            String defaultStatus = isSuccess ? "接收成功" : "接收失败";
                            for (int j = 0; j < files.size(); j++) {
                                perFileStatus[j] = defaultStatus;
                            }
                            // Placeholder cards get a plain count title, since their type is set
                            // to OTHER and says nothing about the real files.
                            c.groupTitle = "文件 (" + r.getFileCount() + ")";
                        } else if (!files.isEmpty()) {
                            // 生成 groupTitle
                            c.groupTitle = generateGroupTitle(files);
                        } else {
                            // files 为空，设置默认 groupTitle
                            c.groupTitle = "文件 (0)";
                        }
                        
                        c.files = files;
                        c.perFileStatus = perFileStatus;
                        
                        receiveCards.add(c);
                    }
                    
                    updateReceiveCardsUI();
                }, throwable -> {
                    // On a query error the list keeps only what was built before it, at most the
                    // live card, and the empty view is toggled to match.
                    updateReceiveCardsUI();
                });
    }
    
    /**
     * Pushes the shared list into the adapter and shows either the empty text or the list; both
     * the tick and the loads go through here.
     */
    private void updateReceiveCardsUI() {
        if (receiveRecordAdapter != null) {
            receiveRecordAdapter.setData(receiveCards);
        }
        if (tvEmpty != null) {
            tvEmpty.setVisibility(receiveCards.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (rvRecords != null) {
            rvRecords.setVisibility(receiveCards.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
    
    @Override
    protected void onDestroy() {
        // 清除屏幕常亮标志
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        // 停止定时刷新
        if (refreshHandler != null && refreshRunnable != null) {
            // Stops the tick chain so the runnable does not keep running after the activity is
            // destroyed.
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        // Cancels a history query that has not yet delivered, so its callback does not run for a
        // destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
    
    @Override
    protected void onResume() {
        // Reloads the visible tab in full on every resume; on first start onCreate has already
        // started one load, and this second load disposes that first query. A VIP reminder left
        // pending, for example by an earlier instance, is checked last.
        super.onResume();
        // 页面可见时，刷新一次并启动定时刷新
        if (!isReceivedTab) {
            refreshSendCards();
        } else {
            loadReceiveHistory();
        }
        // 启动定时刷新
        if (refreshHandler != null && refreshRunnable != null) {
            // The first tick comes one interval after resume; later ones are posted by the
            // runnable itself.
            refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
        }
        // 在恢复时检查是否挂起的VIP提醒
        checkVipReminderIfNeeded();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // 页面不可见时，停止定时刷新
        if (refreshHandler != null && refreshRunnable != null) {
            // Removing the callbacks here keeps a later onResume from running two tick chains side
            // by side.
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (vipPayHelper != null) {
            // Results reach the helper only if the dialog has been shown in this instance;
            // otherwise vipPayHelper is still null and they are dropped.
            vipPayHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * 刷新正在进行的接收任务进度
     */
    private void refreshOngoingReceiveProgress() {
        // Called on each tick while the receive tab is visible; works on index 0 of receiveCards
        // and leaves the history cards alone.
        ReceiveProgressManager.Snapshot s = ReceiveProgressManager.getInstance().snapshot();
        
        // 检查是否有正在进行的接收任务
        if (s.items.isEmpty()) {
            // 没有正在进行的接收任务，移除进行中的卡片（如果已完成则保留）
            if (!receiveCards.isEmpty() && !receiveCards.get(0).completed) {
                // Only a head card not marked completed is taken as the live card and removed; a
                // completed head card is kept.
                receiveCards.remove(0);
                updateReceiveCardsUI();
            }
            return;
        }
        
        // The reverse of the running test in loadReceiveHistory: progress at 100 or more, or
        // either final status string.
        boolean isDone = s.overallProgress >= 100 || "接收完成".equals(s.overallStatus) || "接收失败".equals(s.overallStatus);
        
        if (s.items.isEmpty() && isDone) {
            // 没有items且已结束，移除进行中的卡片
            if (!receiveCards.isEmpty() && !receiveCards.get(0).completed) {
                receiveCards.remove(0);
                updateReceiveCardsUI();
            }
            return;
        }
        
        if (s.items.isEmpty()) {
            return; // 如果items为空，无法更新UI
        }
        
        // 检查第一个卡片是否是进行中的任务
        ReceiveRecordAdapter.Card ongoingCard = null;
        // Picks the card to update: an unfinished head card is reused; a completed head is reused
        // only when the snapshot is also done; otherwise a new card goes in at index 0. Example:
        // on the tick where progress hits 100 the live card is marked completed, and later ticks
        // that still see a finished snapshot keep rewriting that same card rather than adding
        // another.
        if (!receiveCards.isEmpty() && !receiveCards.get(0).completed) {
            ongoingCard = receiveCards.get(0);
        } else if (!receiveCards.isEmpty() && receiveCards.get(0).completed && isDone) {
            // 允许更新已完成的卡片以保持进度同步
            ongoingCard = receiveCards.get(0);
        } else {
            // 创建新卡片
            ongoingCard = new ReceiveRecordAdapter.Card();
            // Inserted at the head because every later tick looks for the live card at index 0.
            receiveCards.add(0, ongoingCard);
        }
        
        // 更新卡片内容
        if (ongoingCard.timeText == null || ongoingCard.timeText.isEmpty()) {
            // The time is set once, on the tick that creates the card, and kept on later ticks.
            ongoingCard.timeText = new java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.getDefault()).format(new java.util.Date());
        }
        ongoingCard.statusText = s.overallStatus;
        // Once true, the card counts as history: an empty snapshot no longer removes it, and only
        // a finished snapshot can update it again.
        ongoingCard.completed = isDone; // 如果已完成，标记为已完成
        ongoingCard.progress = s.overallProgress;
        String deviceName = s.deviceName != null ? s.deviceName : "设备";
        ongoingCard.summary = "从" + deviceName + "接收" + s.items.size() + "个文件， " + FileUtils.formatFileSize(s.totalSize);
        // Files and statuses are rebuilt from the snapshot on every tick, so they match the
        // snapshot's current item order and size.
        ongoingCard.files = new ArrayList<>();
        ongoingCard.perFileStatus = new String[s.items.size()];
        
        for (int i = 0; i < s.items.size(); i++) {
            TransferProgressAdapter.UiItem it = s.items.get(i);
            ongoingCard.files.add(it.file);
            switch (it.status) {
                case SENDING: ongoingCard.perFileStatus[i] = "正在接收"; break;
                case COMPLETED: ongoingCard.perFileStatus[i] = "接收成功"; break;
                case FAILED: ongoingCard.perFileStatus[i] = "接收失败"; break;
                default: ongoingCard.perFileStatus[i] = "等待接收"; break;
            }
        }
        
        // 更新 groupTitle
        ongoingCard.groupTitle = generateGroupTitle(ongoingCard.files);
        
        // 刷新 UI（含空状态与列表的显示切换）
        updateReceiveCardsUI();
    }

    /**
     * 刷新正在进行的发送任务进度
     */
    private void refreshOngoingProgress() {
        // The send-tab counterpart of refreshOngoingReceiveProgress that also drives the VIP
        // reminder; the reminder check comes before the empty-snapshot return, so it runs on every
        // send-tab tick.
        TransferProgressManager.Snapshot s = TransferProgressManager.getInstance().snapshot();

        // 进度达到100或状态为"发送完成"/"发送失败"时视为已结束
        boolean isDone = s.overallProgress >= 100 || "发送完成".equals(s.overallStatus) || "发送失败".equals(s.overallStatus);
        
        // 发送结束后，检查VIP状态并弹出提醒
        if (isDone && !SharedPUtils.getIsVip(this)) {
            // 检查是否已经提醒过
            if (!vipAlertCheckedForSend) {
                // The static flag allows one reminder per ended send, across activity instances
                // within the process; it is reset on the first tick that sees an unfinished
                // snapshot, so the next send can remind again.
                vipAlertCheckedForSend = true;
                // Persisted before the check, so if the activity is finishing now the flag stays
                // set and a later onResume shows the dialog.
                SPUtils.getInstance().put(KEY_PENDING_VIP_ALERT, true);
                checkVipReminderIfNeeded();
            }
        } else if (isDone) {
            // A VIP user whose send ended has any stored reminder cleared here.
            SPUtils.getInstance().put(KEY_PENDING_VIP_ALERT, false);
        } else {
            // A running send re-arms the one-time reminder for when it ends.
            vipAlertCheckedForSend = false;
        }
        
        if (s.items.isEmpty()) {
            // 没有正在进行的发送任务，移除进行中的卡片（如果已完成则保留）
            if (!sendCards.isEmpty() && !sendCards.get(0).completed) {
                // As on the receive side, only an unfinished head card is removed; a completed one
                // stays as history.
                sendCards.remove(0);
                updateSendCardsUI();
            }
            return;
        }

        if (s.items.isEmpty() && isDone) {
            // 检查第一个卡片是否是进行中的任务
            if (!sendCards.isEmpty() && !sendCards.get(0).completed) {
                // 移除进行中的卡片
                sendCards.remove(0);
                updateSendCardsUI();
            }
            return;
        }

        if (s.items.isEmpty()) {
            return; // 如果items为空，无法更新UI
        }
        
        // 检查第一个卡片是否是进行中的任务
        SendRecordAdapter.Card ongoingCard = null;
        // Same three-way choice as the receive tick: reuse an unfinished head, reuse a completed
        // head while the snapshot is done, otherwise insert a new head card.
        if (!sendCards.isEmpty() && !sendCards.get(0).completed) {
            ongoingCard = sendCards.get(0);
        } else if (!sendCards.isEmpty() && sendCards.get(0).completed && isDone) {
            // 允许更新已完成的卡片以保持进度同步
            ongoingCard = sendCards.get(0);
        } else {
            // 创建新卡片
            ongoingCard = new SendRecordAdapter.Card();
            // The new card starts with no time, so the block below stamps it with the current
            // time.
            sendCards.add(0, ongoingCard);
        }
        
        // 更新卡片内容
        if (ongoingCard.timeText == null || ongoingCard.timeText.isEmpty()) {
            // Stamped on the tick that creates the card and kept afterwards.
            ongoingCard.timeText = new java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.getDefault()).format(new java.util.Date());
        }
        ongoingCard.statusText = s.overallStatus;
        ongoingCard.completed = isDone; // 如果已完成，标记为已完成
        ongoingCard.progress = s.overallProgress;
        // Built in the same format as the history summary in loadSendHistory, so for the same file
        // count and total size the two strings are equal, which is what lets a finished live card
        // absorb its database record.
        ongoingCard.summary = "向设备发送" + s.items.size() + "个文件， " + FileUtils.formatFileSize(s.totalSize);
        ongoingCard.files = new ArrayList<>();
        // Rebuilt from the snapshot on every tick, parallel to files by index.
        ongoingCard.perFileStatus = new String[s.items.size()];
        
        for (int i = 0; i < s.items.size(); i++) {
            TransferProgressAdapter.UiItem it = s.items.get(i);
            ongoingCard.files.add(it.file);
            switch (it.status) {
                // Send labels; states other than SENDING, COMPLETED and FAILED are shown as
                // waiting.
                case SENDING: ongoingCard.perFileStatus[i] = "正在发送"; break;
                case COMPLETED: ongoingCard.perFileStatus[i] = "发送成功"; break;
                case FAILED: ongoingCard.perFileStatus[i] = "发送失败"; break;
                default: ongoingCard.perFileStatus[i] = "等待发送"; break;
            }
        }
        
        // 更新 groupTitle
        ongoingCard.groupTitle = generateGroupTitle(ongoingCard.files);
        
        // 刷新 UI（含空状态的显示切换）
        updateSendCardsUI();
    }
    
    /**
     * 刷新发送记录 UI（包括正在进行的任务）
     */
    private void refreshSendCards() {
        // 先清除所有卡片
        sendCards.clear();
        
        // 添加顶部进行中的卡片
        TransferProgressManager.Snapshot s = TransferProgressManager.getInstance().snapshot();
        // Same running test as on the receive side, using the send status strings; a finished send
        // gets no live card here, and its card comes from the database instead.
        boolean hasOngoing = s.overallProgress < 100 && !"发送完成".equals(s.overallStatus) && !"发送失败".equals(s.overallStatus);
        // The live card is added unfinished; the tick may mark it completed while the history
        // query is still pending.
        if (!s.items.isEmpty() && hasOngoing) {
            SendRecordAdapter.Card live = new SendRecordAdapter.Card();
            live.timeText = new java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.getDefault()).format(new java.util.Date());
            live.statusText = s.overallStatus;
            live.completed = false;
            live.progress = s.overallProgress;
            live.summary = "向设备发送" + s.items.size() + "个文件， " + FileUtils.formatFileSize(s.totalSize);
            live.groupTitle = "文件 (" + s.items.size() + ")";
            live.files = new ArrayList<>();
            live.perFileStatus = new String[s.items.size()];
            for (int i = 0; i < s.items.size(); i++) {
                TransferProgressAdapter.UiItem it = s.items.get(i);
                live.files.add(it.file);
                switch (it.status) {
                    case SENDING: live.perFileStatus[i] = "正在发送"; break;
                    case COMPLETED: live.perFileStatus[i] = "发送成功"; break;
                    case FAILED: live.perFileStatus[i] = "发送失败"; break;
                    default: live.perFileStatus[i] = "等待发送"; break;
                }
            }
            // Kept at index 0 so the tick and the summary matching in loadSendHistory find it
            // first.
            sendCards.add(live);
        }
        
        // 更新 UI
        updateSendCardsUI();
        
        // 加载历史记录
        loadSendHistory();
    }
    
    /**
     * Builds history cards for SEND records, but first tries to merge each record into a completed
     * card already in the list that has the same summary text, so one finished send is not listed
     * twice.
     */
    private void loadSendHistory() {
        if (database == null) {
            database = TransferDatabase.getInstance(this);
        }
        
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        
        // 移除没有文件列表的已完成卡片
        sendCards.removeIf(card -> card.completed && (card.files == null || card.files.isEmpty()));
        
        // 收集已有卡片的摘要
        java.util.Set<String> existingSummaries = new java.util.HashSet<>();
        // Snapshot of summaries present before the query; each one can absorb at most one record,
        // so two records with equal summaries merge at most once and the second gets its own card.
        for (SendRecordAdapter.Card card : sendCards) {
            if (card.summary != null) {
                existingSummaries.add(card.summary);
            }
        }
        
        // Runs on an io thread; by the time results arrive the tick may have marked the live card
        // completed, which makes it eligible to merge.
        disposable = database.transferRecordDao()
                .getRecordsByType(TransferType.SEND)
                .take(1) // 只取第一次查询结果，避免持续监听
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(records -> {
                    // Created per emission and used only on the main thread.
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.getDefault());
                    
                    for (TransferRecord r : records) {
                        // 检查是否已经存在相同记录（通过文件摘要匹配）
                        String summary = "向设备发送" + r.getFileCount() + "个文件， " + FileUtils.formatFileSize(r.getTotalSize());
                        // Example: the live card reads as two files of the same total size as a
                        // record; if it is completed by now, that record merges into it, and a
                        // later record with the same summary is added as a new card.
                        boolean exists = false;
                        SendRecordAdapter.Card existingCard = null;
                        for (SendRecordAdapter.Card card : sendCards) {
                            // Only a card that was there before this load absorbs a record, and
                            // only one record: cards built from earlier records stay separate.
                            if (card.completed && summary.equals(card.summary) && existingSummaries.remove(summary)) {
                                exists = true;
                                existingCard = card;
                                break;
                            }
                        }
                        
                        // A merged record never adds a card; it only fills in files when the
                        // existing card has none.
                        if (exists && existingCard != null) {
                            // 更新现有卡片的文件列表
                            if (existingCard.files == null || existingCard.files.isEmpty()) {
                                // 如果卡片没有文件列表，从数据库记录中填充
                                List<FileItem> files = new ArrayList<>();
                                String[] perFileStatus = new String[0];
                                // Same parsing as for new cards, but the results go into the
                                // existing card.
                                if (r.getFilesJson() != null && !r.getFilesJson().isEmpty()) {
                                    try {
                                        com.google.gson.JsonArray arr = com.google.gson.JsonParser.parseString(r.getFilesJson()).getAsJsonArray();
                                        for (com.google.gson.JsonElement el : arr) {
                                            com.google.gson.JsonObject o = el.getAsJsonObject();
                                            FileItem it = new FileItem();
                                            if (o.has("id")) it.setId(o.get("id").getAsString());
                                            if (o.has("name")) it.setName(o.get("name").getAsString());
                                            if (o.has("path")) {
                                                String pathValue = o.get("path").getAsString();
                                                if (pathValue != null && !pathValue.isEmpty()) {
                                                    it.setPath(pathValue);
                                                    if (pathValue.startsWith("content://") || pathValue.startsWith("file://")) {
                                                        try {
                                                            it.setUri(android.net.Uri.parse(pathValue));
                                                        } catch (Exception e) {
                                                            // 解析失败，忽略
                                                        }
                                                    }
                                                }
                                            }
                                            if (o.has("size")) it.setSize(o.get("size").getAsLong());
                                            if (o.has("type")) {
                                                try {
                                                    it.setType(com.jalbedor.wifidirect.model.FileType.valueOf(o.get("type").getAsString()));
                                                } catch (Exception e) {
                                                    it.setType(com.jalbedor.wifidirect.model.FileType.OTHER);
                                                }
                                            }
                                            if (o.has("mimeType") && !o.get("mimeType").isJsonNull()) {
                                                it.setMimeType(o.get("mimeType").getAsString());
                                            }
                                            if (o.has("lastModified")) it.setLastModified(o.get("lastModified").getAsLong());
                                            if (o.has("checksum") && !o.get("checksum").isJsonNull()) {
                                                it.setChecksum(o.get("checksum").getAsString());
                                            }
                                            files.add(it);
                                        }
                                        
                                        // 设置每个文件的状态
                                        perFileStatus = new String[files.size()];
                                        // Each parsed file gets the record's overall result.
                                        String defaultStatus = (r.getStatus() == TransferStatus.COMPLETED) ? "发送成功" : "发送失败";
                                        for (int j = 0; j < files.size(); j++) {
                                            perFileStatus[j] = defaultStatus;
                                        }
                                    } catch (Exception e) {
                                        // A failed parse drops the partial list; the placeholder
                                        // branch below then fills files from the count.
                                        e.printStackTrace();
                                        files = new ArrayList<>();
                                    }
                                }
                                // 如果 filesJson 为空或解析失败，但文件数 > 0，根据文件数创建文件列表
                                if (files.isEmpty() && r.getFileCount() > 0) {
                                    // Example: a count of 2 with no usable JSON gives "文件 1" and
                                    // "文件 2", each of size 0 and type OTHER.
                                    for (int j = 0; j < r.getFileCount(); j++) {
                                        FileItem placeholderFile = new FileItem();
                                        placeholderFile.setName("文件 " + (j + 1));
                                        placeholderFile.setSize(0);
                                        placeholderFile.setType(com.jalbedor.wifidirect.model.FileType.OTHER);
                                        files.add(placeholderFile);
                                    }
                                    perFileStatus = new String[files.size()];
                                    boolean isSuccess = (r.getStatus() == TransferStatus.COMPLETED);
                                    String defaultStatus = isSuccess ? "发送成功" : "发送失败";
                                    for (int j = 0; j < files.size(); j++) {
                                        perFileStatus[j] = defaultStatus;
                                    }
                                    // Placeholder files get a count title, which is set here
                                    // before the check below.
                                    existingCard.groupTitle = "文件 (" + r.getFileCount() + ")";
                                }
                                existingCard.files = files;
                                existingCard.perFileStatus = perFileStatus;
                                // 更新 groupTitle 如果还没有
                                if (!files.isEmpty() && existingCard.groupTitle == null) {
                                    existingCard.groupTitle = generateGroupTitle(files);
                                } else if (files.isEmpty() && r.getFileCount() > 0) {
                                    existingCard.groupTitle = "文件 (" + r.getFileCount() + ")";
                                }
                            }
                            // 否则保留现有卡片内容
                            continue;
                        }
                        
                        // 如果不存在，创建新卡片
                        SendRecordAdapter.Card c = new SendRecordAdapter.Card();
                        // History cards show the record's start time.
                        c.timeText = sdf.format(new java.util.Date(r.getStartTime()));
                        // Anything other than COMPLETED is shown as a failed send.
                        boolean isSuccess = r.getStatus() == TransferStatus.COMPLETED;
                        c.statusText = isSuccess ? "发送成功" : "发送失败";
                        c.completed = true; // 标记为已完成
                        c.progress = 100; // 完成状态显示100%
                        c.summary = summary;
                        
                        // 解析文件列表
                        List<FileItem> files = new ArrayList<>();
                        String[] perFileStatus = new String[0];
                        
                        if (r.getFilesJson() != null && !r.getFilesJson().isEmpty()) {
                            try {
                                com.google.gson.JsonArray arr = com.google.gson.JsonParser.parseString(r.getFilesJson()).getAsJsonArray();
                                for (com.google.gson.JsonElement el : arr) {
                                    com.google.gson.JsonObject o = el.getAsJsonObject();
                                    FileItem it = new FileItem();
                                    if (o.has("id")) it.setId(o.get("id").getAsString());
                                    if (o.has("name")) it.setName(o.get("name").getAsString());
                                    if (o.has("path")) {
                                        String pathValue = o.get("path").getAsString();
                                        if (pathValue != null && !pathValue.isEmpty()) {
                                            it.setPath(pathValue);
                                            // Only the path key yields a Uri for send records; no
                                            // separate uri key is read here.
                                            if (pathValue.startsWith("content://") || pathValue.startsWith("file://")) {
                                                try {
                                                    it.setUri(android.net.Uri.parse(pathValue));
                                                } catch (Exception e) {
                                                    // 解析失败，忽略
                                                }
                                            }
                                        }
                                    }
                                    if (o.has("size")) it.setSize(o.get("size").getAsLong());
                                    if (o.has("type")) {
                                        try {
                                            // An unknown type name throws in valueOf and is mapped
                                            // to OTHER.
                                            it.setType(com.jalbedor.wifidirect.model.FileType.valueOf(o.get("type").getAsString()));
                                        } catch (Exception e) {
                                            it.setType(com.jalbedor.wifidirect.model.FileType.OTHER);
                                        }
                                    }
                                    if (o.has("mimeType") && !o.get("mimeType").isJsonNull()) {
                                        it.setMimeType(o.get("mimeType").getAsString());
                                    }
                                    if (o.has("lastModified")) it.setLastModified(o.get("lastModified").getAsLong());
                                    if (o.has("checksum") && !o.get("checksum").isJsonNull()) {
                                        it.setChecksum(o.get("checksum").getAsString());
                                    }
                                    files.add(it);
                                }
                                
                                // 根据文件列表设置每个文件的状态
                                perFileStatus = new String[files.size()];
                                String defaultStatus = isSuccess ? "发送成功" : "发送失败";
                                for (int j = 0; j < files.size(); j++) {
                                    perFileStatus[j] = defaultStatus;
                                }
                            } catch (Exception e) {
                                // The partial list is dropped so the placeholders below stand for
                                // the whole record.
                                e.printStackTrace();
                                files = new ArrayList<>();
                            }
                        }
                        
                        // 如果 filesJson 为空或解析失败，但文件数 > 0，根据文件数创建文件列表
                        if (files.isEmpty() && r.getFileCount() > 0) {
                            // Placeholder count equals the record's file count; for zero or fewer,
                            // none are made and the title becomes "文件 (0)".
                            for (int j = 0; j < r.getFileCount(); j++) {
                                FileItem placeholderFile = new FileItem();
                                placeholderFile.setName("文件 " + (j + 1));
                                placeholderFile.setSize(0);
                                placeholderFile.setType(com.jalbedor.wifidirect.model.FileType.OTHER);
                                files.add(placeholderFile);
                            }
                            perFileStatus = new String[files.size()];
                            String defaultStatus = isSuccess ? "发送成功" : "发送失败";
                            for (int j = 0; j < files.size(); j++) {
                                perFileStatus[j] = defaultStatus;
                            }
                            // Count title for placeholders, since their type says nothing about
                            // the real files.
                            c.groupTitle = "文件 (" + r.getFileCount() + ")";
                        } else if (!files.isEmpty()) {
                            // 生成 groupTitle
                            c.groupTitle = generateGroupTitle(files);
                        } else {
                            // files 为空，设置默认 groupTitle
                            c.groupTitle = "文件 (0)";
                        }
                        
                        c.files = files;
                        c.perFileStatus = perFileStatus;
                        
                        // Appended after any live or merged card, keeping the live card at index
                        // 0.
                        sendCards.add(c);
                    }
                    
                    // One UI update after all records, whether they were merged or added.
                    updateSendCardsUI();
                }, throwable -> {
                    // On error the list keeps what it had before the query, at most the live card.
                    updateSendCardsUI();
                });
    }
    
    /**
     * Send-side UI update: only the empty text is toggled, while the RecyclerView's own visibility
     * is left as it is.
     */
    private void updateSendCardsUI() {
        if (sendRecordAdapter != null) {
            sendRecordAdapter.setData(sendCards);
        }
        if (tvEmptySend != null) {
            tvEmptySend.setVisibility(sendCards.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * 根据文件列表生成 group 标题
     */
    private String generateGroupTitle(List<FileItem> files) {
        // Counts files by type and joins the non-zero counts; null or empty input gives "文件 (0)".
        if (files == null || files.isEmpty()) {
            return "文件 (0)";
        }
        
        int imageCount = 0, videoCount = 0, audioCount = 0, apkCount = 0, documentCount = 0, otherCount = 0;
        
        for (FileItem file : files) {
            // A null type is counted as other, the same as any type outside the five named ones.
            if (file.getType() != null) {
                switch (file.getType()) {
                    case IMAGE:
                        imageCount++;
                        break;
                    case VIDEO:
                        videoCount++;
                        break;
                    case AUDIO:
                        audioCount++;
                        break;
                    case APK:
                        apkCount++;
                        break;
                    case DOCUMENT:
                        documentCount++;
                        break;
                    default:
                        otherCount++;
                        break;
                }
            } else {
                otherCount++;
            }
        }
        
        // Parts follow a fixed order (image, video, audio, app, document, other) whatever the file
        // order; for example 3 images and 1 APK give "图片 (3)、应用 (1)".
        List<String> parts = new ArrayList<>();
        if (imageCount > 0) parts.add("图片 (" + imageCount + ")");
        if (videoCount > 0) parts.add("视频 (" + videoCount + ")");
        if (audioCount > 0) parts.add("音频 (" + audioCount + ")");
        if (apkCount > 0) parts.add("应用 (" + apkCount + ")");
        if (documentCount > 0) parts.add("文档 (" + documentCount + ")");
        if (otherCount > 0) parts.add("其他 (" + otherCount + ")");
        
        if (parts.isEmpty()) {
            return "文件 (" + files.size() + ")";
        }
        
        // A single type returns its part alone, such as "视频 (4)".
        if (parts.size() == 1) {
            return parts.get(0);
        }
        
        // 多种类型，使用顿号分隔
        return String.join("、", parts);
    }
    /**
     * Runs from onResume and from a send tick that has just set the flag; shows the reminder only
     * when the stored flag is set and the user is not VIP.
     */
    private void checkVipReminderIfNeeded() {
        // While finishing, the flag is left set, so a later onResume can still show the reminder.
        if (isFinishing()) return;
        // A missing key reads as false, so no reminder is shown.
        boolean pending = SPUtils.getInstance().getBoolean(KEY_PENDING_VIP_ALERT, false);
        if (!pending) return;
        
        // 已是VIP则清除标记，不弹窗
        if (SharedPUtils.getIsVip(this)) {
            // A user who became VIP after the send ended has the stored reminder dropped without a
            // dialog.
            SPUtils.getInstance().put(KEY_PENDING_VIP_ALERT, false);
            return;
        }
        
        // The dialog method clears the flag itself before showing.
        showVipReminderDialog();
    }

    /**
     * The flag is cleared before showing, so a later onResume does not open the dialog again; the
     * refresh tick opens it once per ended send (vipAlertCheckedForSend).
     */
    private void showVipReminderDialog() {
        // Bails out while finishing without clearing the flag.
        if (isFinishing()) return;
        SPUtils.getInstance().put(KEY_PENDING_VIP_ALERT, false);
        // Kept across calls so onActivityResult can forward pay results to the helper that showed
        // the dialog.
        if (vipPayHelper == null) {
            vipPayHelper = new VipPayHelper(this);
        }
        vipPayHelper.show();
    }
}
