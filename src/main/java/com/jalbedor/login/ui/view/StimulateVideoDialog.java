package com.jalbedor.login.ui.view;

/**
 * 激励视频弹窗（会员页只声明了这个字段）。
 */
public class StimulateVideoDialog {
}
