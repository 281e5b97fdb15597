/*
 * Foreground service that keeps a file transfer running and mirrors its state in an ongoing
 * notification and in the floating overlay. Callers drive it in two ways: with start intents,
 * whose action strings onStartCommand dispatches, or by binding and calling the public methods
 * through TransferBinder. ACTION_START takes the wake and Wi-Fi locks and shows the overlay.
 * Progress, completion, error and reconnect states are forwarded to FloatingWindowManager, and
 * progress also goes to the notification. ACTION_STOP releases everything and stops the service.
 * notificationBuilder is shared by createNotification, updateNotification and updateProgress, and
 * is rebuilt on every start command.
 */
package com.jalbedor.wifidirect.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.jalbedor.R;
import com.jalbedor.wifidirect.core.WifiDirectManager;
import com.jalbedor.wifidirect.ui.FileSelectionActivity;

public class WifiDirectTransferService extends Service {

    private static final String TAG = "TransferService";
    /**
     * One fixed id for the foreground notification, so the re-posts in updateNotification replace
     * it instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "wifi_direct_transfer";
    private static final String CHANNEL_NAME = "文件传输";

    /**
     * Returned from onBind, so bound clients can get this instance and call its public methods
     * directly.
     */
    private final IBinder binder = new TransferBinder();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FloatingWindowManager floatingWindowManager;
    private WifiDirectManager wifiDirectManager;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private boolean isTransferring = false;
    private int currentProgress = 0;
    private String currentSpeed = "0 KB/s";
    private String remainingTime = "计算中...";
    private String deviceName = "";

    public static final String ACTION_START = "START_TRANSFER";
    public static final String ACTION_STOP = "STOP_TRANSFER";
    public static final String ACTION_UPDATE_PROGRESS = "UPDATE_PROGRESS";
    public static final String ACTION_SHOW_COMPLETE = "SHOW_COMPLETE";
    public static final String ACTION_SHOW_ERROR = "SHOW_ERROR";
    public static final String ACTION_SHOW_RECONNECTING = "SHOW_RECONNECTING";

    public class TransferBinder extends Binder {
        public WifiDirectTransferService getService() {
            return WifiDirectTransferService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        
        // Created once per service instance; the overlay itself only appears on ACTION_START.
        floatingWindowManager = new FloatingWindowManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs first on every start command, before the action is handled. This
        // rebuilds notificationBuilder, which drops any progress set on the previous builder until
        // the next updateProgress.
        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);

        // With START_STICKY the system may restart the service with a null intent. In that case
        // only the notification is posted and no action runs.
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_START.equals(action)) {
                // May be null when the extra is missing; startTransfer and the notification code
                // check for that.
                deviceName = intent.getStringExtra("device_name");
                startTransfer();
            } else if (ACTION_STOP.equals(action)) {
                stopTransfer();
            } else if (ACTION_UPDATE_PROGRESS.equals(action)) {
                int progress = intent.getIntExtra("progress", 0);
                String speed = intent.getStringExtra("speed");
                String remaining = intent.getStringExtra("remaining");
                updateProgress(progress, speed, remaining);
            } else if (ACTION_SHOW_COMPLETE.equals(action)) {
                onTransferComplete();
            } else if (ACTION_SHOW_ERROR.equals(action)) {
                String error = intent.getStringExtra("error");
                onTransferFailed(error);
            } else if (ACTION_SHOW_RECONNECTING.equals(action)) {
                showReconnecting();
            }
        }

        // Asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void createNotificationChannel() {
        // Notification channels exist from Android O on; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("显示文件传输进度");
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, FileSelectionActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Newer Android releases require a mutability flag on PendingIntents. FLAG_UPDATE_CURRENT
        // with request code 0 reuses the same PendingIntent on each rebuild.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_transfer)
                .setContentTitle("正在传输文件")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // updateNotification() sets the subtext again, so a name read later (ACTION_START,
        // setDeviceName()) shows on the next re-post.
        if (deviceName != null && !deviceName.isEmpty()) {
            notificationBuilder.setSubText("连接设备: " + deviceName);
        }

        return notificationBuilder.build();
    }

    private void updateNotification() {
        // Does nothing until createNotification has run once. After that it re-posts the current
        // builder state under the same id.
        if (notificationManager != null && notificationBuilder != null) {
            if (deviceName != null && !deviceName.isEmpty()) {
                notificationBuilder.setSubText("连接设备: " + deviceName);
            }
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private void startTransfer() {
        isTransferring = true;
        acquireWakeLock();
        acquireWifiLock();
        // show() returns silently without overlay permission, in which case the transfer continues
        // with only the notification.
        floatingWindowManager.show();
        
        if (deviceName != null) {
            floatingWindowManager.setDeviceName(deviceName);
        }
        
        updateNotification();
    }

    private void stopTransfer() {
        isTransferring = false;
        releaseWakeLock();
        releaseWifiLock();
        floatingWindowManager.hide();
        // stopForeground(true) removes the notification. stopSelf then leads to onDestroy, which
        // releases the locks and hides the overlay a second time; this is harmless because every
        // step first checks whether it still holds them.
        stopForeground(true);
        stopSelf();
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. It is created
            // once and reused on later starts.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WifiDirect::TransferWakeLock");
        }
        // Wake locks are reference counted by default. The isHeld check stops repeated starts from
        // stacking acquisitions that a single release would not undo.
        if (!wakeLock.isHeld()) {
            // Timeout is 30 × 60 × 1000 = 1,800,000 ms, so the lock drops by itself after 30
            // minutes even if stop never arrives.
            wakeLock.acquire(30 * 60 * 1000L);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // High-performance mode keeps the Wi-Fi radio out of power-save during the transfer.
            // Unlike the wake lock, it has no timeout and is held until released.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiDirect::TransferWifiLock");
        }
        // Same isHeld guard as the wake lock, because Wi-Fi locks are also reference counted by
        // default.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public void updateProgress(int progress, String speed, String remaining) {
        this.currentProgress = progress;
        this.currentSpeed = speed;
        this.remainingTime = remaining;
        
        if (notificationBuilder != null) {
            // Progress is a percentage against a fixed maximum of 100. The text joins the parts
            // with two spaces and skips null ones: 42, "1.2 MB/s", null gives "42%  1.2 MB/s".
            notificationBuilder.setProgress(100, progress, false)
                    .setContentText(progress + "%" + (speed != null ? "  " + speed : "") + (remaining != null ? "  " + remaining : ""));
        }
        updateNotification();
        floatingWindowManager.updateProgress(progress, speed, remaining);
    }

    public void setDeviceName(String name) {
        // Stored so that later notification rebuilds and re-posts keep the name, besides being
        // pushed to the overlay and the current notification at once.
        this.deviceName = name;
        floatingWindowManager.setDeviceName(name);
        updateNotification();
    }

    /**
     * These three states change only the overlay; the notification keeps its last progress text.
     */
    public void showReconnecting() {
        floatingWindowManager.showReconnecting();
    }

    public void onTransferComplete() {
        floatingWindowManager.showComplete();
    }

    public void onTransferFailed(String error) {
        floatingWindowManager.showError(error);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the locks and hides the overlay even when ACTION_STOP never arrived, so
        // destruction alone does not leave them held.
        releaseWakeLock();
        releaseWifiLock();
        floatingWindowManager.hide();
        if (wifiDirectManager != null) {
            wifiDirectManager.unregister();
        }
    }
}
