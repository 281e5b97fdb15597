package com.syritec.qianyi.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 文件分享（与对方设备连接后选择文件并发送）
 */
public class FileShareActivity extends AppCompatActivity {

    public void getPermissions() {
    }

    public void shareFile(String paths) {
    }
}
