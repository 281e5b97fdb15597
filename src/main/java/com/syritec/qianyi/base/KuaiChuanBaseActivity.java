package com.syritec.qianyi.base;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.syritec.qianyi.bean.ShareMessage;
import com.syritec.qianyi.net.NetThreadHelper;

import java.util.List;

/**
 * 快传页面基类：布局来自 getLayoutId()，绑定控件后依次 bindView()、initView()；
 * 局域网消息由 netThreadHelper 交到 processMessage(Message)。
 */
public abstract class KuaiChuanBaseActivity extends AppCompatActivity {
    protected NetThreadHelper netThreadHelper;
    // 本次分享会话的记录，各页面共用
    protected List<ShareMessage> shareMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Must follow setContentView so the bound views exist.
        ButterKnife.bind(this);
        netThreadHelper = NetThreadHelper.getInstance(this);
        shareMessages = netThreadHelper.getShareMessages();
        // Registers this screen for processMessage; onDestroy removes it so the helper stops
        // holding a finished screen.
        netThreadHelper.addScreen(this);
        // Runs after binding and after shareMessages is set, so bindView and initView can use
        // both.
        bindView();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        netThreadHelper.removeScreen(this);
    }

    public abstract int getLayoutId();

    public abstract void bindView();

    public abstract void initView();

    public abstract void processMessage(Message msg);

    /** 浅色状态栏，深色图标 */
    public void setStatusFont() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
