/*
 * Opens a hotspot and shows its details as a QR code that another device can scan to join. On
 * Android O and later, createWifiHotspot80 turns Wi-Fi off and asks for a local-only hotspot. When
 * it starts, the reservation is kept and the Wi-Fi configuration is posted to mHandler, which
 * shows the SSID and key, encodes a WifiTeam JSON into the QR, then calls initWifi. When the
 * network layer reports IPMSG_CONNECT, the page hands the peer's UserInfo to FileShareActivity and
 * leaves the hotspot running. directActionListener builds the same QR from a Wi-Fi Direct group
 * when this device owns the group.
 */
package com.syritec.qianyi.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.king.zxing.util.CodeUtils;
import com.syritec.qianyi.R;
import com.syritec.qianyi.base.KuaiChuanBaseActivity;
import com.syritec.qianyi.bean.UserInfo;
import com.syritec.qianyi.bean.WifiTeam;
import com.syritec.qianyi.callback.DirectActionListener;
import com.syritec.qianyi.net.NetThreadHelper;
import com.jalbedor.utils.DeviceUtil;

import java.util.Collection;
import java.util.List;

/**
 * 队内二维码
 */
public class TeamQrActivity extends KuaiChuanBaseActivity {
    private Context mContext=TeamQrActivity.this;
    private WifiP2pManager wifiP2pManager;
    private BroadcastReceiver broadcastReceiver;
    private WifiManager wifiManager;
    /**
     * Set true when a formed group reports this device as owner, and set false again on
     * disconnection.
     */
    private boolean connectionInfoAvailable;
    private WifiP2pManager.Channel channel;
    // 本机开的热点，无人连接就关闭页面时关掉
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.iv_qr)
    ImageView ivQr;
    @BindView(R.id.tv_group_name)
    TextView tvGroupName;
    @BindView(R.id.tv_wifi_name)
    TextView tvWifiName;
    @BindView(R.id.tv_wifi_pwd)
    TextView tvWifiPwd;
    private String TAG="daipanHAHHA";
    @Override
    public int getLayoutId() {
        return R.layout.activity_team_qr;
    }

    @Override
    public void bindView() {
        // The back arrow removes the P2P group only when a manager exists, and unregisters the
        // receiver only when one was set. Both happen before finish.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wifiP2pManager != null) {
                    removeGroup();
                }
                if (broadcastReceiver != null) {
                    unregisterReceiver(broadcastReceiver);
                }
                finish();

            }
        });
    }

    /**
     * Returns tag at the last index where sour equals temp, or null when nothing matches.
     */
    public static String findStr(CharSequence[] sour,
                                 CharSequence []tag,String temp)
    {
        int size=sour.length;
        String name=null;
        for(int i=0;i<size;i++)
        {
            if(sour[i].equals(temp))
            {
                name=tag[i].toString();
            }
        }
        return name;
    }

    @Override
    public void initView() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The same model string is also used as the alias inside the QR payload.
        String systemModel = DeviceUtil.getSystemModel();
        tvGroupName.setText(systemModel);

        // Starting the hotspot is asynchronous, so the QR and Wi-Fi fields stay empty until the
        // hotspot's onStarted callback runs.
        createWifiHotspot80();


    }
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case NetThreadHelper.IPMSG_BR_ENTRY:
                Log.i(TAG, "IpMessageConst.IPMSG_BR_ENTRY");
                break;
            case NetThreadHelper.IPMSG_BR_EXIT:
                Log.i(TAG, "IpMessageConst.IPMSG_BR_EXIT");
                break;
            case NetThreadHelper.IPMSG_CONNECT:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT");
                // msg.obj must be the connecting peer's UserInfo, which is passed on unchanged.
                UserInfo userInfo = (UserInfo) msg.obj;

                Intent intent=new Intent(this,FileShareActivity.class);
                Bundle bundle=new Bundle();
                bundle.putInt("type",1);
                bundle.putSerializable("info",userInfo);
                intent.putExtras(bundle);
                // 分享会话就在这个热点上进行，热点留给它
                hotspotReservation = null;
                startActivity(intent);
                finish();
                break;
            case NetThreadHelper.IPMSG_SENDMSG:
                Log.i(TAG, "IpMessageConst.IPMSG_SENDMSG");
                break;
            case NetThreadHelper.IPMSG_CONNECT_SUCCESS:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_SUCCESS");
                break;

            case NetThreadHelper.IPMSG_ANSENTRY:
                Log.i(TAG, "IpMessageConst.IPMSG_ANSENTRY");
                break;
        }
    }

    public static String findStr2(CharSequence[] sour,
                                  CharSequence []tag,String temp)
    {
        int size=sour.length;
        String name=null;
        for(int i=0;i<size;i++)
        {
            if(sour[i].equals(temp))
            {
                name=tag[i].toString();
            }
        }
        return name;
    }

    public static String findStr3(CharSequence[] sour,
                                  CharSequence []tag,String temp) {
        int size=sour.length;
        String name=null;
        for(int i=0;i<size;i++)
        {
            if(sour[i].equals(temp))
            {
                name=tag[i].toString();
            }
        }
        return name;
    }

    /**
     * On success it goes straight to initWifi. A failure is only logged with its reason code, and
     * no retry follows.
     */
    private void createGroup() {
        wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "createGroup onSuccess" );
                initWifi();
            }
            @Override
            public void onFailure(int i) {
                Log.i(TAG, "createGroup onFailure: "+i );
            }
        });
    }
    /**
     * The outcome is only logged, and the back-arrow handler finishes without waiting for it.
     */
    private void removeGroup(){
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "removeGroup onSuccess");
            }
            @Override
            public void onFailure(int i) {
                Log.i(TAG, "removeGroup onFailure");
            }
        });
    }
    /**
     * Callers run this only after a hotspot or P2P group is up. The socket is connected before the
     * online notice is sent.
     */
    private void initWifi(){
        netThreadHelper.connectSocket();
        netThreadHelper.noticeOnline();//发送在线通知

    }


    private void bindService(){
    }
    /**
     * Returns true only when the single task returned has a top activity from another package. It
     * returns false for an empty list or for this app on top.
     */
    public static boolean isApplicationBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only delegates, so the system back key skips the group removal and receiver cleanup done by
     * the back arrow. onDestroy still closes any held hotspot.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only when no peer took over the hotspot through IPMSG_CONNECT. Closing the
        // reservation releases the local-only hotspot.
        if (hotspotReservation != null) {
            hotspotReservation.close();
        }
    }
    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity. It
     * is also passed to startLocalOnlyHotspot, so the hotspot callbacks and the message below both
     * run on that thread, where views may be updated.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // msg.obj is the WifiConfiguration that onStarted took from the reservation.
                    WifiConfiguration w = (WifiConfiguration) msg.obj;
                    String apName = w.SSID;
                    String apPassword = w.preSharedKey ;

                    WifiTeam wifiTeam=new WifiTeam();
                    wifiTeam.setSsid(apName);
                    wifiTeam.setPwd(apPassword);
                    // The hotspot path sends empty IPs, unlike the Wi-Fi Direct path, which sends
                    // the group owner address.
                    wifiTeam.setIp("");
                    UserInfo userInfo=new UserInfo();
                    userInfo.setIp("");
                    userInfo.setAlias(DeviceUtil.getSystemModel());
                    userInfo.setGroupName("android");
                    wifiTeam.setUserInfo(userInfo);
                    Gson gson=new Gson();
                    String s = gson.toJson(wifiTeam);

                    tvWifiName.setText(apName);
                    tvWifiPwd.setText(apPassword);
                    // Encodes the JSON into a 600-pixel QR with no logo. The SSID and key appear
                    // both here and in the text views.
                    Bitmap qrCode = CodeUtils.createQRCode(s, 600, null);
                    ivQr.setImageBitmap(qrCode);
                    // 热点已开：上线，等扫码的设备连接（IPMSG_CONNECT）
                    initWifi();
                    break;
            }
        }
    };
    /**
     * Returns true only when an active network exists and is connected. A null active network
     * gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    private void createWifiHotspot80() {
        // Wi-Fi is switched off first when it is on, before the hotspot is requested.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Below Android O nothing is started, so the page shows no QR and never calls initWifi.
        if (currentapiVersion >= Build.VERSION_CODES.O) {
            WifiManager wifi =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    // Keeping the reservation lets onDestroy close the hotspot, unless
                    // IPMSG_CONNECT clears it first.
                    hotspotReservation = reservation;

                    WifiConfiguration w = reservation.getWifiConfiguration();
                    // The configuration goes to mHandler as message 1 instead of updating views
                    // here.
                    Message msg=new Message();
                    msg.what=1;
                    msg.obj=w;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onStopped() {
                    // Stop and failure only call super, so a failed start leaves the QR and text
                    // fields blank.
                    super.onStopped();
                }

                @Override
                public void onFailed(int reason) {
                    super.onFailed(reason);
                }
            }, mHandler);
        }
    }
    /**
     * Returns tag at the last index where sour equals temp, or null when nothing matches.
     */
    public static String findStr5(CharSequence[] sour,
                                  CharSequence []tag,String temp)
    {
        int size=sour.length;
        String name=null;
        for(int i=0;i<size;i++)
        {
            if(sour[i].equals(temp))
            {
                name=tag[i].toString();
            }
        }
        return name;
    }

    /**
     * Returns tag at the last index where sour equals temp, or null when nothing matches.
     */
    public static String findStr6(CharSequence[] sour,
                                  CharSequence []tag,String temp)
    {
        int size=sour.length;
        String name=null;
        for(int i=0;i<size;i++)
        {
            if(sour[i].equals(temp))
            {
                name=tag[i].toString();
            }
        }
        return name;
    }
    /**
     * Wi-Fi Direct callbacks: most only log, and onConnectionInfoAvailable builds the QR.
     */
    private final DirectActionListener directActionListener = new DirectActionListener() {
        @Override
        public void wifiP2pEnabled(boolean enabled) {
            Log.i(TAG, "wifiP2pEnabled: " + enabled);
        }
        @Override
        public void onConnectionInfoAvailable(final WifiP2pInfo wifiP2pInfo) {
            Log.i(TAG, "onConnectionInfoAvailable");
            Log.i(TAG, "isGroupOwner："+wifiP2pInfo.isGroupOwner);
            Log.i(TAG, "groupFormed："+wifiP2pInfo.groupFormed);
            // Only a formed group in which this device is the owner fills in the QR. Client
            // devices and unformed groups only log.
            if (wifiP2pInfo.groupFormed && wifiP2pInfo.isGroupOwner) {
                connectionInfoAvailable = true;

                wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                    @Override
                    public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                        WifiTeam wifiTeam=new WifiTeam();
                        wifiTeam.setSsid(wifiP2pGroup.getNetworkName());
                        wifiTeam.setPwd(wifiP2pGroup.getPassphrase());
                        // The owner's address goes into both the WifiTeam and its UserInfo, so a
                        // scanner learns where to connect.
                        wifiTeam.setIp(wifiP2pInfo.groupOwnerAddress.getHostAddress());

                        Collection<WifiP2pDevice> clientList = wifiP2pGroup.getClientList();


                        UserInfo userInfo=new UserInfo();
                        userInfo.setIp(wifiP2pInfo.groupOwnerAddress.getHostAddress());
                        userInfo.setAlias(DeviceUtil.getSystemModel());
                        userInfo.setGroupName("android");
                        wifiTeam.setUserInfo(userInfo);

                        // Connected clients are only logged and are not added to the payload.
                        for (WifiP2pDevice wifiP2pDevice : clientList) {
                            Log.i(TAG, "device.deviceName "+wifiP2pDevice.deviceName);
                            Log.i(TAG, "device.deviceAddress "+wifiP2pDevice.deviceAddress);

                        }

                        Gson gson=new Gson();
                        String s = gson.toJson(wifiTeam);

                        tvWifiName.setText(wifiP2pGroup.getNetworkName());
                        tvWifiPwd.setText(wifiP2pGroup.getPassphrase());
                        Bitmap qrCode = CodeUtils.createQRCode(s, 600, null);
                        ivQr.setImageBitmap(qrCode);
                    }
                });

            }

        }
        @Override
        public void onDisconnection() {
            connectionInfoAvailable = false;
            Log.i(TAG, "onDisconnection");
        }
        @Override
        public void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice) {
            Log.i(TAG, "onSelfDeviceAvailable");
            Log.i(TAG, wifiP2pDevice.toString());
        }
        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList) {
            Log.i(TAG, "onPeersAvailable,size:" + wifiP2pDeviceList.size());
            for (WifiP2pDevice device : wifiP2pDeviceList) {
                Log.i(TAG, device.toString());
            }
        }
        @Override
        public void onChannelDisconnected() {
            Log.i(TAG, "onChannelDisconnected");
        }
    };


}
