/*
 * Finds other devices on the local network through the inherited netThreadHelper and shows each
 * one as a bubble on a RandomLayout, around a centre bubble for this device. Peer messages
 * delivered to processMessage redraw the bubbles. A timer checks every 10 seconds, on the UI
 * thread, whether any peer is known and restarts discovery when none is. A peer leads to
 * FileShareActivity with "type" 0 when the user taps its bubble or joins a team by scanning a QR
 * code, and with "type" 1 when the peer connects first; each path finishes this screen. Leaving by
 * the back arrow or the back key sends the offline notice and closes the socket.
 */
package com.syritec.qianyi.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syritec.qianyi.R;
import com.syritec.qianyi.base.KuaiChuanBaseActivity;
import com.syritec.qianyi.bean.ChatMessage;
import com.syritec.qianyi.bean.UserInfo;
import com.syritec.qianyi.bean.WifiTeam;
import com.syritec.qianyi.net.NetThreadHelper;
import com.jalbedor.utils.AdUtils;
import com.jalbedor.utils.DeviceUtil;
import com.jalbedor.wifidirect.ui.TransferHistoryActivity;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.syritec.qianyi.utils.WifiUtils;
import com.syritec.qianyi.view.RandomLayout;
import com.syritec.qianyi.view.RippleView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiDirectActivity extends KuaiChuanBaseActivity {
    public static final String TAG = "daipanHAHHA";
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.iv_close)//底部关闭
    ImageView iv_close;
    @BindView(R.id.iv_scan)
    ImageView ivScan;
    @BindView(R.id.iv_record)
    ImageView ivRecord;
    @BindView(R.id.rl_random)
    RandomLayout rlRandom;
    @BindView(R.id.tv_create_team)
    TextView tvCreateTeam;
    @BindView(R.id.rpv_ripple)
    RippleView rpvRipple;
    @BindView(R.id.fl_ad)//横幅广告
    FrameLayout flAd;
    /**
     * Device model shown on this device's centre bubble.
     */
    private String selfName;
    private String selfGroup;
    private Context mContext = this;
    /**
     * Users that currently have a bubble. refreshViews compares the fresh peer list against it by
     * IP, then replaces it.
     */
    private List<UserInfo> users = new ArrayList<>();
    /**
     * Requested with code 200 when the scan button finds camera access missing.
     */
    private static String[] permissions = {Manifest.permission.CAMERA};
    private int requestPermissionCode = 200;
    private Timer mTimer;

    /**
     * Linear scan over parallel arrays that returns the value at the last index whose key equals
     * key, or null. For keys {"x","y","x"} and values {"1","2","3"}, key "x" gives "3". A null key
     * element throws, and so does a values array shorter than a matching index.
     */
    public static String findStr(CharSequence[] keys, CharSequence[] values, String key) {
        int length = keys.length;
        String result = null;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals(key)) {
                result = values[i].toString();
            }
        }
        return result;
    }

    /**
     * Same lookup as findStr: the last match wins, or null.
     */
    public static String findStr1(CharSequence[] keys, CharSequence[] values, String key) {
        int length = keys.length;
        String result = null;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals(key)) {
                result = values[i].toString();
            }
        }
        return result;
    }

    /**
     * Same lookup as findStr: the last match wins, or null.
     */
    public static String findStr2(CharSequence[] keys, CharSequence[] values, String key) {
        int length = keys.length;
        String result = null;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals(key)) {
                result = values[i].toString();
            }
        }
        return result;
    }

    /**
     * Same lookup as findStr: the last match wins, or null.
     */
    public static String findStr6(CharSequence[] keys, CharSequence[] values, String key) {
        int length = keys.length;
        String result = null;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals(key)) {
                result = values[i].toString();
            }
        }
        return result;
    }

    /**
     * Same lookup as findStr: the last match wins, or null.
     */
    public static String findStr7(CharSequence[] keys, CharSequence[] values, String key) {
        int length = keys.length;
        String result = null;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals(key)) {
                result = values[i].toString();
            }
        }
        return result;
    }

    /**
     * Writes to the "preference_mu" file opened in multi-process mode. commit() is synchronous, so
     * the call blocks until the write completes.
     */
    public static void putStringProcess(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("preference_mu", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor localEditor = preferences.edit();
        localEditor.putString(key, value);
        localEditor.commit();
    }

    /**
     * Reads from the same "preference_mu" file and returns defValue when the key is absent.
     */
    public static String getStringProcess(Context context, String key, String defValue) {
        return context.getSharedPreferences("preference_mu", Context.MODE_MULTI_PROCESS).getString(key, defValue);
    }

    @Override
    public void initView() {
        setStatusFont();
        // Lifts all StrictMode thread checks on the UI thread, where this screen calls
        // netThreadHelper from initWifi, the timer and the click handlers.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        selfName = DeviceUtil.getSystemModel();

        selfGroup = "android";

        View meView = getLayoutInflater().inflate(R.layout.adapter_me, null);
        TextView meText = meView.findViewById(R.id.tv_me_name);
        meText.setText(selfName);
        // The centre bubble carries null user info, so tapping it opens nothing, because
        // onRandomItemClick ignores null.
        rlRandom.addViewAtRandomCenter(meView, null);

        // Flips the ripple's drawing flag; a redraw is requested only when drawing is switched on.
        if (rpvRipple.isDrow()) {
            rpvRipple.setDrow(false);
        } else {
            rpvRipple.setDrow(true);
            rpvRipple.invalidate();
        }

        // Discovery starts before the timer, so the first reconnection check comes 10 seconds
        // after it.
        initWifi();

        startTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is shown again on every resume, keyed by this class's simple name, with
        // iv_close passed along.
        AdUtils.showBannerAd(this, this.getClass().getSimpleName(), flAd, iv_close);
    }

    private void startTimer() {
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the work is posted to the UI
                // thread before it touches netThreadHelper and the views.
                runOnUiThread(() -> {
                    reconnection();
                });
            }
        };
        // The first run is after 10000 ms, then one every 10000 ms until onDestroy cancels the
        // timer.
        mTimer.schedule(task, 10000, 10000);

    }

    @Override
    public void bindView() {

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline notice goes out before the socket closes, the same order used in
                // onBackPressed and reconnection.
                netThreadHelper.noticeOffline();
                netThreadHelper.disconnectSocket();
                finish();
            }
        });

        tvCreateTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rlRandom.setOnRandomItemClickListener(new RandomLayout.OnRandomItemClickListener() {
            @Override
            public void onRandomItemClick(View view, UserInfo userInfo) {
                // Only peer bubbles carry a UserInfo; a tap opens file sharing as the initiating
                // side, type 0, and this screen closes.
                if (userInfo != null) {
                    Intent intent = new Intent(WiFiDirectActivity.this, FileShareActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 0);
                    bundle.putSerializable("info", userInfo);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        });

        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TransferHistoryActivity.class);
                startActivity(intent);
            }
        });

        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 the camera permission is granted at install, so the scanner opens
                // directly. From 23 on, it is checked at runtime, and when it is missing it is
                // requested with code 200 without opening the scanner on this tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(mContext, CaptureActivity.class);
                        // Request code 1 marks the scan result in onActivityResult.
                        startActivityForResult(intent, 1);
                    } else {
                        requestPermissions(permissions, requestPermissionCode);
                    }
                } else {
                    Intent intent = new Intent(mContext, CaptureActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_wifi_direct;
    }

    /**
     * 消息回调
     */
    @Override
    public void processMessage(Message mesg) {
        // Entry, exit, entry-answer and send-message all just rebuild the bubbles from the
        // helper's current users and message queue; CONNECT_SUCCESS is only logged.
        switch (mesg.what) {
            // 对方上线
            case NetThreadHelper.IPMSG_BR_ENTRY:
                Log.i(TAG, "IpMessageConst.IPMSG_BR_ENTRY");
                refreshViews();
                break;
            // 对方下线
            case NetThreadHelper.IPMSG_BR_EXIT:
                Log.i(TAG, "IpMessageConst.IPMSG_BR_EXIT");
                refreshViews();
                break;
            case NetThreadHelper.IPMSG_ANSENTRY:
                Log.i(TAG, "IpMessageConst.IPMSG_ANSENTRY");
                refreshViews();
                break;
            case NetThreadHelper.IPMSG_SENDMSG:
                Log.i(TAG, "IpMessageConst.IPMSG_SENDMSG");
                refreshViews();
                break;
            case NetThreadHelper.IPMSG_CONNECT:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT");
                // For IPMSG_CONNECT, mesg.obj must be a UserInfo, or the cast throws. The peer
                // started the link, so FileShareActivity gets type 1.
                UserInfo userInfo = (UserInfo) mesg.obj;
                Intent intent = new Intent(this, FileShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                bundle.putSerializable("info", userInfo);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case NetThreadHelper.IPMSG_CONNECT_SUCCESS:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_SUCCESS");
                break;
            default:
                break;
        }
    }

    private void initWifi() {
        // Connects the socket before announcing this device online, then draws any peers already
        // known.
        netThreadHelper.connectSocket();
        netThreadHelper.noticeOnline();
        refreshViews();
    }

    private void reconnection() {
        // Example: with no peers known at a check, it goes offline, disconnects, connects, goes
        // online and refreshes; with one peer, nothing happens.
        if (netThreadHelper.getUsers().isEmpty()) {
            netThreadHelper.noticeOffline();
            netThreadHelper.disconnectSocket();
            initWifi();
            LogUtils.d("reconnection", "没有搜到设备，重新链接");
        } else {
            LogUtils.d("reconnection", "已经链接到了设备，无需重新连接");
        }
    }

    /**
     * 刷新各个小球
     */
    private void refreshViews() {
        List<UserInfo> tempUsers = new ArrayList<>();
        Map<String, UserInfo> userInfoMap = new HashMap<>();
        // Works on a copy of the helper's user map rather than the map itself.
        userInfoMap.putAll(netThreadHelper.getUsers());
        Queue<ChatMessage> messages = netThreadHelper.getReceiveMsgQueue();
        Map<String, Integer> messageNum = new HashMap<>();
        // Counts queued messages per sender IP: senders A, A, B give A→2 and B→1, and a user whose
        // IP never appears gets 0.
        for (ChatMessage chatMessage : messages) {
            String senderIp = chatMessage.getSenderIp();

            if (messageNum.get(senderIp) == null) {
                messageNum.put(senderIp, 1);
            } else {
                messageNum.put(senderIp, messageNum.get(senderIp) + 1);
            }
        }
        for (String key : userInfoMap.keySet()) {
            UserInfo userInfo = userInfoMap.get(key);
            if (messageNum.get(userInfo.getIp()) == null) {
                userInfo.setMsgCount(0);
            } else {
                userInfo.setMsgCount(messageNum.get(userInfo.getIp()));
            }
            tempUsers.add(userInfo);
        }
        // Adds a bubble at a random spot for each user whose IP has no bubble yet. Because
        // matching is by IP, an existing bubble keeps the alias it was drawn with.
        for (UserInfo userInfo : tempUsers) {
            boolean isExist = false;
            for (UserInfo localUser : users) {
                if (localUser.getIp().equals(userInfo.getIp())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                users.add(userInfo);
                View deviceView = getLayoutInflater().inflate(R.layout.adapter_user, null);
                TextView deviceText = deviceView.findViewById(R.id.tv_user_name);
                deviceText.setText(userInfo.getAlias());
                rlRandom.addViewAtRandomXY(deviceView, userInfo);
            }
        }

        // Removes the bubbles of users whose IP the helper no longer reports.
        for (int i = 0; i < users.size(); i++) {
            boolean isExist = false;
            for (UserInfo tempUser : tempUsers) {
                if (tempUser.getIp().equals(users.get(i).getIp())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                rlRandom.removeRandomViewInfo(users.get(i));
            }
        }
        // From here on users holds exactly the current peers, with their updated message counts.
        users = tempUsers;
    }

    /**
     * 判断wifi是否已经连接
     */
    public boolean isWifiActive() {

        // True when any network whose type name is "WIFI" reports connected; false with no
        // ConnectivityManager or no network info.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取所有网络连接的信息
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                // 通过循环将网络信息逐个取出来
                for (NetworkInfo ni : info) {
                    // 判断当前网络是否已经连接
                    if ("WIFI".equals(ni.getTypeName()) && ni.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 自定义方法 获取ip地址
     */
    public String getIPAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, so it
            // can come from any interface. Returns null if none exists or on SocketException.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface anInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = anInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getLocalMacAddress() {
        // Reads the MAC from the current Wi-Fi connection info through the application context.
        @SuppressLint("WifiManagerLeak") WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first; the offline notice and socket close follow.
        super.onBackPressed();

        netThreadHelper.noticeOffline();
        netThreadHelper.disconnectSocket();
    }

    public static String getNetworkOperator(Context context) {
        // Returns the numeric operator code (MCC+MNC) that TelephonyManager reports.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {

                // The scan text is parsed as WifiTeam JSON. Malformed text throws and leaves
                // wifiTeam null, and an empty result parses to null as well.
                String result = data.getStringExtra("SCAN_RESULT");
                Gson gson = new Gson();
                WifiTeam wifiTeam = null;
                try {
                    wifiTeam = gson.fromJson(result, WifiTeam.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // 不是队内二维码（链接、文字或空结果）
                if (wifiTeam == null) {
                    return;
                }
                // Only after the Wi-Fi join succeeds does it reconnect the socket and open file
                // sharing, type 0, with the team's user info. On failure the screen stays.
                boolean suc = WifiUtils.getInstance(mContext).connectWifiPws(wifiTeam.getSsid(), wifiTeam.getPwd());
                if (suc) {
                    netThreadHelper.connectSocket();
                    netThreadHelper.noticeOnline();
                    UserInfo info = wifiTeam.getUserInfo();
                    Intent intent = new Intent(this, FileShareActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 0);
                    bundle.putSerializable("info", info);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the reconnection timer so no checks run after the activity is destroyed.
        mTimer.cancel();
    }
}
