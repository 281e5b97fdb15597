/*
 * Shows a page of share records and connected devices, and keeps the device list in step with
 * network messages. initView reads the "users" list from the launching intent into infos and shows
 * it in a horizontal device list. It also binds the record list to shareMessages, a list declared
 * in KuaiChuanBaseActivity rather than here, so clearing or refilling it affects whatever else
 * uses it. processMessage switches on msg.what: IPMSG_CONNECT_EXIT prunes devices, and code 999
 * redraws the records, while the other listed codes only log.
 */
package com.syritec.qianyi.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.syritec.qianyi.R;
import com.syritec.qianyi.adapter.DeviceAdapter;
import com.syritec.qianyi.adapter.TransferAdapter;
import com.syritec.qianyi.base.KuaiChuanBaseActivity;
import com.syritec.qianyi.bean.ShareMessage;
import com.syritec.qianyi.bean.UserInfo;
import com.syritec.qianyi.net.NetThreadHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 分享记录
 */
public class ShareTransferActivity extends KuaiChuanBaseActivity {
    /**
     * Holds the activity itself; the two adapters receive it as their context.
     */
    private Context mContext= ShareTransferActivity.this;
    public static final String TAG="daipanHAHHA";
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.rv_record)
    RecyclerView rvRecord;
    @BindView(R.id.rv_devices)
    RecyclerView rvDevices;

    private TransferAdapter transferAdapter;
    private DeviceAdapter deviceAdapter;

    /**
     * initView replaces this list with the intent extra, so this initial empty list is discarded.
     * If the extra is absent, getSerializableExtra returns null and infos becomes null.
     */
    private List<UserInfo> infos=new ArrayList<>();


    @Override
    public int getLayoutId() {
        return R.layout.activity_share_transfer;
    }

    @Override
    public void bindView() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Scans sour from start to end and returns tag at the last index whose element equals temp, or
     * null when nothing matches. For example, with sour {"a","b","a"}, tag {"x","y","z"} and temp
     * "a", the result is "z" because the later match overwrites the earlier one. tag must be at
     * least as long as the index of any match. A sour element that is a CharSequence but not a
     * String never equals temp, and a null element throws NullPointerException.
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
        // This is a raw, unchecked cast, so the list elements are only checked when they are read
        // as UserInfo.
        infos= (ArrayList) getIntent().getSerializableExtra("users");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Device entries scroll sideways, while the record list below uses the default vertical
        // layout.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvDevices.setLayoutManager(layoutManager);
        deviceAdapter=new DeviceAdapter(mContext,infos);
        rvDevices.setAdapter(deviceAdapter);

        // The adapter starts with the shared shareMessages list, and case 999 later passes the
        // same list again to refresh it.
        transferAdapter = new   TransferAdapter (mContext,shareMessages);
        rvRecord.setLayoutManager(new LinearLayoutManager(this));
        rvRecord.setAdapter(transferAdapter);
    }
    @Override
    public void processMessage(Message msg) {
        switch(msg.what) {
            case NetThreadHelper.IPMSG_CONNECT:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT");
                break;

            case NetThreadHelper.IPMSG_CONNECT_SUCCESS:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_SUCCESS");
                break;
            case NetThreadHelper.IPMSG_CONNECT_EXIT:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_EXIT");
                // msg.obj must be a UserInfo for this message code, or the cast throws
                // ClassCastException.
                UserInfo exitinfo = (UserInfo) msg.obj;

                // Compares by IP, so every entry that shares the leaving device's IP is removed,
                // not just the first one.
                for (int i = 0; i <infos.size(); i++) {
                    if(exitinfo.getIp().equals(infos.get(i).getIp())){
                        // The i-- makes the loop re-check the element that shifted into slot i.
                        // For example, with [A,B,B] and B leaving, index 1 is removed, giving
                        // [A,B], and index 1 is tested again and removed. Without the i--, the
                        // second B would be skipped.
                        infos.remove(i--);
                    }
                }

                // The page closes only when exactly one entry remains. It clears the shared
                // records first, then finishes, then posts an empty ShareMessage on the default
                // EventBus. If the list drops to zero, the else branch runs instead.
                if (infos.size() == 1) {
                    shareMessages.clear();
                    finish();
                    EventBus.getDefault().post(new ShareMessage());
                }else{
                    // Passes the same pruned list object to the adapter so the device row redraws.
                    deviceAdapter.updateList(infos);
                }
                break;
            case NetThreadHelper.IPMSG_CONNECT_AFFIRM_SUCCESS:
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_AFFIRM_SUCCESS");
                break;

            case NetThreadHelper.IPMSG_SENDMSG:
                Log.i(TAG, "IpMessageConst.IPMSG_SENDMSG");
                break;

            // Redraws the record list from the current contents of shareMessages. No other state
            // changes here.
            case 999:
                transferAdapter.updateList(shareMessages);

                break;
            default:
                break;
        }
    }

    /**
     * Same lookup as findStr: the last match wins, and it returns null when nothing matches.
     */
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

    /**
     * Same lookup as findStr: the last match wins, and it returns null when nothing matches.
     */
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
     * Asks ActivityManager for one running task and returns true only when that task's top
     * activity belongs to a different package. It returns false when the task list is empty or
     * when this app's package is on top.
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
}
