/*
 * Home screen that starts sending or receiving files over Wi‑Fi Direct, and also opens the member
 * page, a share QR screen and transfer history. A send, receive or scan click runs a chain of
 * checks: overlay, then Wi‑Fi, then storage access for receiving. Each check takes the rest of the
 * chain as a Runnable and either runs it at once or parks it in a pending field. onResume,
 * onRequestPermissionsResult, the delayed Wi‑Fi recheck and the two storage handler classes run
 * parked steps once their condition holds. Every chain ends in prepareFreshSessionThen, which
 * resets the Wi‑Fi Direct session before opening file selection or device discovery.
 */
package com.jalbedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPUtils;
import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.lib.bean.EventMessage;
import com.jalbedor.lib.okpermission.PermissionLauncher;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.snmi_sugg.Interface.SuggestionInterface;
import com.jalbedor.utils.AdUtils;
import com.jalbedor.utils.Logger;
import com.jalbedor.wifidirect.core.WifiDirectManager;
import com.jalbedor.wifidirect.ui.FileSelectionActivity;
import com.jalbedor.wifidirect.ui.TransferHistoryActivity;
import com.jalbedor.wifidirect.ui.VipPayHelper;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页Fragment - 文件分享界面
 */
public class MainFragment extends Fragment implements SuggestionInterface {
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell their own
     * results apart; onActivityResult hands any other code to vipPayHelper.
     */
    private static final int REQUEST_LOGIN_FOR_VIP = 1002;
    private static final int REQUEST_STORAGE_PERMISSION = 3001;
    private static final int REQUEST_DEVICE_DISCOVERY = 4001;
    /**
     * Banner container and its close button, handed to AdUtils on every resume; flAd is also
     * emptied by the hide_ad event.
     */
    private FrameLayout flAd;
    private ImageView iv_close;
    /**
     * Created lazily on the first send click that needs the member prompt, then reused; it also
     * receives activity results whose request code matches neither constant.
     */
    private VipPayHelper vipPayHelper;
    /**
     * Null until initWifiDirect runs on the first prepareFreshSessionThen, so onResume and onPause
     * skip register and unregister until then.
     */
    private WifiDirectManager wifiDirectManager;
    /**
     * Set when DeviceDiscoveryActivity is launched and cleared only when its result returns, so
     * repeated clicks open a single discovery screen.
     */
    private boolean isDiscovering = false;
    /**
     * Main-looper handler for the 1500 ms recheck after the app switches Wi‑Fi on itself below
     * Android 10.
     */
    private android.os.Handler wifiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Step parked while Wi‑Fi is off; onResume or the delayed recheck runs it once Wi‑Fi is on,
     * clearing the field first so it fires once.
     */
    private Runnable pendingWifiAction;
    /**
     * Package-private rather than private because StoragePermissionGrantedHandler runs it and
     * StoragePermissionDeniedHandler clears it.
     */
    Runnable pendingPermissionAction; // 保存待执行的权限操作
    /**
     * onResume reads this to choose between its two overlay branches and always resets it to
     * false.
     */
    private boolean overlaySettingsLaunched = false;
    /**
     * Step saved by ensureOverlayPermission on the first missing-permission check of a day;
     * onResume runs it once Settings.canDrawOverlays reports true.
     */
    private Runnable pendingOverlayAction;
    /**
     * True from the start of a session preparation until its callback reaches the UI thread; a
     * second request meanwhile only shows the toast and its step is dropped.
     */
    private boolean isPreparingSession = false;
    private boolean isVipDialogShowing = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's layout_* attributes are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_main, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered in onViewCreated and unregistered in onDestroyView, so a view created again
        // (back stack) registers the subscriber once per view.
        EventBus.getDefault().register(this);
        // Builds the tip text and attaches every click listener; it must run after inflation
        // because it looks views up in the given root.
        findView(view);
        setListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the banner is requested again each time the page becomes
        // visible.
        AdUtils.showBannerAd(getActivity(), getClass().getSimpleName(), flAd, iv_close);
        
        // 注册WiFi Direct广播
        if (wifiDirectManager != null) {
            // Registers again the receiver that onPause removed; skipped while the manager has not
            // been created yet.
            wifiDirectManager.register();
        }
        
        // 如果有待执行的WiFi操作且Wi-Fi已开启，执行它
        if (pendingWifiAction != null && isWifiEnabled()) {
            Runnable action = pendingWifiAction;
            pendingWifiAction = null;
            action.run();
        }
        
        // 如果有待执行的权限操作且权限已授予，执行它
        if (pendingPermissionAction != null && hasStoragePermissionForReceive()) {
            Runnable action = pendingPermissionAction;
            pendingPermissionAction = null;
            action.run();
        }

        // 若从系统设置页返回，检测是否已授权悬浮窗
        if (overlaySettingsLaunched) {
            boolean granted = getActivity() != null && Settings.canDrawOverlays(getContext());
            if (granted) {
                if (getActivity() != null) Track.event(getActivity(), "permission_overlay_granted");
                if (pendingOverlayAction != null) {
                    Runnable action = pendingOverlayAction;
                    pendingOverlayAction = null;
                    action.run();
                }
            } else {
                if (getActivity() != null) Track.event(getActivity(), "permission_overlay_denied");
            }
            overlaySettingsLaunched = false;
        } else if (pendingOverlayAction != null && Settings.canDrawOverlays(getContext())) {
            Runnable action = pendingOverlayAction;
            pendingOverlayAction = null;
            action.run();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // 停止发现并取消注册广播
        if (wifiDirectManager != null) {
            // Stops any discovery and drops the receiver while the page is hidden; onResume
            // registers it again.
            wifiDirectManager.stopDiscovery();
            wifiDirectManager.unregister();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void doReqSuccessed(Activity ac) {
        // Both suggestion callbacks close the activity they receive, whatever the outcome.
        ac.finish();
    }

    @Override
    public void doReqFailed(Activity ac) {
        ac.finish();
    }

    private void findView(View view) {
        flAd = view.findViewById(R.id.fl_ad);
        iv_close = view.findViewById(R.id.iv_close);

        // ===== 插入一段说明小字（带“扫码下载”可点击链接） =====
        try {
            if (view instanceof ViewGroup) {
                ViewGroup root = (ViewGroup) view;
                TextView tip = new TextView(getContext());
                String base = "请准备两台手机，并且同时安装本软件（扫码下载）：其中需要传文件的手机，点击\"我要发送\"；需要接收文件的手机，点击\"我要接收\"。";
                SpannableStringBuilder ssb = new SpannableStringBuilder(base);
                // s is where the link phrase starts and e adds its four characters; if the phrase
                // is absent, s is -1 and both spans are skipped, leaving plain text.
                int s = base.indexOf("扫码下载");
                int e = s >= 0 ? s + 4 : -1;
                // Shared tap action for the phrase; exceptions from starting ShareQrActivity are
                // ignored, so a failed launch does nothing.
                View.OnClickListener link = v -> {
                    if (getActivity() != null) {
                        try {
                            android.content.Intent i = new android.content.Intent(getActivity(), ShareQrActivity.class);
                            i.putExtra("extra_url", "https://downloads.example/app.apk");
                            startActivity(i);
                        } catch (Exception ignore) {}
                    }
                };
                if (s >= 0) {
                    // The span forwards taps to link and draws the phrase underlined; a
                    // ForegroundColorSpan is then laid over the same range.
                    ssb.setSpan(new ClickableSpan() {
                        @Override public void onClick(@NonNull View widget) { link.onClick(widget); }
                        @Override public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(Color.parseColor("#1E88E5"));
                            ds.setUnderlineText(true);
                        }
                    }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5722")), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tip.setText(ssb);
                // LinkMovementMethod is what makes the ClickableSpan react to taps; the
                // transparent highlight hides the pressed background.
                tip.setMovementMethod(LinkMovementMethod.getInstance());
                tip.setHighlightColor(Color.TRANSPARENT);
                tip.setTextSize(15);
                // 8 dp in pixels, for example 24 px at density 3.0.
                int p = (int) (8 * getResources().getDisplayMetrics().density);
                tip.setPadding(p, p, p, p);

                // 放在第一个子视图之后（没有子视图时放在开头）
                int headerIndex = Math.min(1, root.getChildCount());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = (int) (16 * getResources().getDisplayMetrics().density);
                // 16 dp at the sides and half of that above and below, for example 48 px and 24 px
                // at density 3.0.
                lp.setMargins(margin, margin/2, margin, margin/2);
                root.addView(tip, headerIndex, lp);
            }
        } catch (Exception ignore) {}

        // 扫一扫：依次确保悬浮窗、Wi-Fi、存储权限后进入设备发现
        view.findViewById(R.id.iv_scan).setOnClickListener(v -> {
            // 重置权限检查标志，确保每次点击都重新检查
            pendingPermissionAction = null;
            // Same chain as the receive card: overlay, Wi‑Fi, storage, a fresh session, then
            // discovery; any stage may park the rest until the user comes back.
            ensureOverlayPermission("接收过程中会在屏幕上显示一个小悬浮窗，用来提示传输状态，方便您在后台也能查看进度。", () -> {
                ensureWifiEnabled("扫描设备需要开启 Wi‑Fi，用于发现并连接另一台设备", () -> {
                    ensureStoragePermissionForReceive(() -> prepareFreshSessionThen(this::startDeviceDiscovery));
                });
            });
        });
        
        // 会员中心
        view.findViewById(R.id.iv_ad_free).setOnClickListener(v -> {
            // Logged-in users go straight to the member page; others get the login screen, whose
            // result returns under REQUEST_LOGIN_FOR_VIP and may open the member page then.
            if (SharedPUtils.getUserSuccess(MainFragment.this.getContext())) {
                // 已登录：直接进入会员页面
                Intent intent = new Intent(MainFragment.this.getActivity(), MemberVipActivity.class);
                intent.putExtra("kfNumber", "kefusj0");
                startActivity(intent);
            } else {
                // 未登录：弹出登录/注册页面
                UserLoginActivity.login(MainFragment.this, "", "", false, REQUEST_LOGIN_FOR_VIP);
                return;
            }
            
        });
        
        // 分享打开二维码
        View ivShare = view.findViewById(R.id.iv_share);
        // Listeners are attached only when the view is found, so a layout without this view does
        // not fail here.
        if (ivShare != null) {
            ivShare.setOnClickListener(v -> {
                if (getActivity() != null) {
                    android.content.Intent i = new android.content.Intent(getActivity(), ShareQrActivity.class);
                    i.putExtra("extra_url", "https://downloads.example/app.apk");
                    startActivity(i);
                }
            });
        }

        // 历史记录
        View ivHistory = view.findViewById(R.id.iv_history);
        if (ivHistory != null) {
            ivHistory.setOnClickListener(v -> {
                if (getActivity() != null) {
                    android.content.Intent i = new android.content.Intent(getActivity(), TransferHistoryActivity.class);
                    startActivity(i);
                }
            });
        }
        
        // 我要发送
        View cardSend = view.findViewById(R.id.card_send);
        if (cardSend != null) {
            cardSend.setOnClickListener(v -> {
                // 上报埋点：我要发送点击
                if (getActivity() != null) {
                    java.util.HashMap<String, String> ext = new java.util.HashMap<>();
                    ext.put("from_page", "MainFragment");
                    ext.put("from_action", "card_send");
                    ext.put("biz_scene", "transfer");
                    Track.event(getActivity(), "want_send_click", ext);
                }
                // 首次发送后的非会员：发送前弹出会员弹窗
                if (hasCompletedFirstSend() && !isVipUser()) {
                    if (vipPayHelper == null && getActivity() != null) {
                        vipPayHelper = new VipPayHelper(getActivity());
                    }
                    if (vipPayHelper != null) {
                        vipPayHelper.show();
                        return;
                    }
                }
                // Sending needs no storage step: overlay, then Wi‑Fi, then a fresh session, then
                // file selection.
                ensureOverlayPermission("发送过程中会在屏幕上显示一个小悬浮窗，用来提示传输状态，方便您在后台也能查看进度，传输更稳定哦。", () -> {
                    // 跳转前先确保 Wi-Fi 已开启
                    ensureWifiEnabled("发送文件需要开启 Wi‑Fi，用于发现并连接另一台设备", () -> {
                        prepareFreshSessionThen(() -> {
                            if (getActivity() != null) {
                                startActivity(new android.content.Intent(getActivity(), FileSelectionActivity.class));
                            }
                        });
                    });
                });
            });
        }
        
        // 我要接收
        View cardReceive = view.findViewById(R.id.card_receive);
        if (cardReceive != null) {
            cardReceive.setOnClickListener(v -> {
                // 上报埋点：我要接收点击
                if (getActivity() != null) {
                    java.util.HashMap<String, String> ext = new java.util.HashMap<>();
                    ext.put("from_page", "MainFragment");
                    ext.put("from_action", "card_receive");
                    ext.put("biz_scene", "transfer");
                    Track.event(getActivity(), "want_receive_click", ext);
                }
                // 重置权限检查标志，确保每次点击都重新检查
                pendingPermissionAction = null;
                ensureOverlayPermission("接收过程中会在屏幕上显示一个小悬浮窗，用来提示传输状态，方便您在后台也能查看进度。", () -> {
                    // 接收前确保 Wi-Fi 已开启
                    ensureWifiEnabled("接收文件需要开启 Wi‑Fi，用于发现并连接另一台设备", () -> {
                        ensureStoragePermissionForReceive(() -> prepareFreshSessionThen(this::startDeviceDiscovery));
                    });
                });
            });
        }
    }
    
    /**
     * 初始化WiFi Direct
     */
    private void initWifiDirect() {
        // Creates the manager once and registers it at once; later calls keep the same instance.
        if (wifiDirectManager == null && getActivity() != null) {
            wifiDirectManager = new WifiDirectManager(getActivity());
            wifiDirectManager.register();
        }
    }

    private void prepareFreshSessionThen(Runnable next) {
        initWifiDirect();
        // Blocks overlapping preparations: a click while one is running shows the toast and its
        // step is discarded, not queued.
        if (isPreparingSession) {
            if (getActivity() != null) {
                android.widget.Toast.makeText(getActivity(), "正在准备连接，请稍候…", android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        isPreparingSession = true;
        if (getActivity() != null) {
            android.widget.Toast.makeText(getActivity(), "正在准备连接，请稍候…", android.widget.Toast.LENGTH_SHORT).show();
        }
        // The completion is moved onto the UI thread, where the flag is reset before the next step
        // runs; if the activity is gone by then, the step is dropped.
        wifiDirectManager.prepareFreshSession(() -> {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                isPreparingSession = false;
                if (next != null) next.run();
            });
        });
    }
    
    /**
     * 开始设备发现
     */
    private void startDeviceDiscovery() {
        // A second request while the discovery screen is open does nothing; onActivityResult
        // resets the guard.
        if (isDiscovering) {
            return;
        }
        
        isDiscovering = true;
        if (getActivity() != null) {
            android.content.Intent intent = new android.content.Intent(getActivity(), com.jalbedor.wifidirect.ui.DeviceDiscoveryActivity.class);
            // Launched for a result so that onActivityResult learns when the discovery screen
            // closes.
            startActivityForResult(intent, REQUEST_DEVICE_DISCOVERY);
        }
    }

    private boolean isWifiEnabled() {
        if (getActivity() == null) return false;
        // WifiManager comes from the application context; a detached fragment or a missing service
        // counts as Wi‑Fi off.
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getActivity().getApplicationContext().getSystemService(getActivity().WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    private void ensureWifiEnabled(String reason, Runnable onReady) {
        // When Wi‑Fi is already on, the step runs synchronously inside this call.
        if (isWifiEnabled()) {
            onReady.run();
            return;
        }
        if (getActivity() == null) return;
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getActivity().getApplicationContext().getSystemService(getActivity().WIFI_SERVICE);
        if (wm == null) {
            android.widget.Toast.makeText(getActivity(), "无法获取Wi‑Fi服务，请手动开启Wi‑Fi后重试", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // Android 10+ 无法通过应用开启Wi‑Fi，引导到系统面板；10 以下尝试直接开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pendingWifiAction = onReady;
            promptOpenWifiSettings(reason);
        } else {
            //noinspection deprecation
            boolean ok = wm.setWifiEnabled(true);
            if (ok) {
                android.widget.Toast.makeText(getActivity(), "正在开启Wi‑Fi，请稍候…", android.widget.Toast.LENGTH_SHORT).show();
                pendingWifiAction = onReady;
                wifiHandler.postDelayed(() -> {
                    // The page may have been left meanwhile; a detached fragment has no context.
                    if (!isAdded()) return;
                    // onResume may have already run and cleared the step during the delay, so the
                    // field is checked again before running.
                    if (isWifiEnabled() && pendingWifiAction != null) {
                        Runnable r = pendingWifiAction;
                        pendingWifiAction = null;
                        r.run();
                    } else if (!isWifiEnabled()) {
                        promptOpenWifiSettings(reason);
                    }
                }, 1500);
            } else {
                promptOpenWifiSettings(reason);
            }
        }
    }

    private void promptOpenWifiSettings(String reason) {
        // A reason such as "X" becomes "X，请先开启Wi‑Fi"; a null or empty reason falls back to a
        // generic message.
        String msg = (reason != null && !reason.isEmpty()) ? (reason + "，请先开启Wi‑Fi") : "需要开启Wi‑Fi才能继续";
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setTitle("请开启Wi‑Fi")
                .setMessage(msg + "\n\n只需打开Wi‑Fi，无需连接任何网络，传输不消耗任何流量。")
                .setPositiveButton("去开启", (d, w) -> {
                    try {
                        // Tries the Wi‑Fi panel first, then the full Wi‑Fi settings screen if that
                        // cannot start, and finally shows a toast.
                        startActivity(new android.content.Intent(android.provider.Settings.Panel.ACTION_WIFI));
                    } catch (Exception e) {
                        try {
                            startActivity(new android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception ignored) {
                            android.widget.Toast.makeText(getContext(), "请在系统设置中手动开启Wi‑Fi", android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        // Buttons are recoloured after show(), once the dialog has created them.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_deep));
    }

    /**
     * 检查并请求存储权限
     * @param onGranted 权限授予后的回调
     */
    private void ensureStoragePermissionForReceive(Runnable onGranted) {
        if (getActivity() == null) return;
        
        // Android 11 (API 30) 及以上需要检查管理所有文件权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                // 已有权限，直接执行
                onGranted.run();
                return;
            }
            
            // 没有权限，显示弹窗说明并引导授权
            pendingPermissionAction = onGranted;
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                    .setTitle("需要存储权限")
                    .setMessage("接收文件需要授予存储访问权限，用于保存您接收的文件。\n\n我们承诺：\n• 仅用于保存您接收的文件\n• 不会访问或上传其他文件\n• 您可随时在系统设置关闭此权限")
                    .setPositiveButton("去授权", (d, w) -> {
                        // Android 11+ 使用 ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            // The package URI opens this app's own entry; if that screen cannot
                            // start, the general all-files list is tried, then a toast.
                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            // 如果失败，尝试打开所有文件访问权限列表页
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e2) {
                                Toast.makeText(getActivity(), "请在设置中手动开启存储权限", Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_deep));
        } else {
            // Android 10 及以下使用传统的读写存储权限
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED) {
                // 已有权限，直接执行
                onGranted.run();
                return;
            }
            
            // 没有权限，显示弹窗说明并请求
            pendingPermissionAction = onGranted;
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                    .setTitle("需要存储权限")
                    .setMessage("接收文件需要授予存储访问权限，用于保存您接收的文件。\n\n我们承诺：\n• 仅用于保存您接收的文件\n• 不会访问或上传其他文件\n• 您可随时在系统设置关闭此权限")
                    .setPositiveButton("授予权限", (d, w) -> {
                        // The request is launched with this fragment; the result reaches the two
                        // handler classes.
                        new PermissionLauncher()
                                .with(this, REQUEST_STORAGE_PERMISSION)
                                .granted(new StoragePermissionGrantedHandler(this))
                                .denied(new StoragePermissionDeniedHandler(this))
                                .request(new String[]{
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                new String[]{"存储读取", "存储写入"},
                                new String[]{"用于保存接收的文件", "用于保存临时文件"});
                    })
                    .setNegativeButton("取消", null)
                    .create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_deep));
        }
    }
    
    /**
     * 检查存储权限是否已授予（用于接收场景）
     */
    private boolean hasStoragePermissionForReceive() {
        // Same tests as ensureStoragePermissionForReceive but with no prompt; onResume uses it to
        // decide whether to resume a parked storage step.
        if (getActivity() == null) return false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    private boolean hasCompletedFirstSend() {
        // Returns false while the key is absent, so the member prompt on send stays off until the
        // flag is stored.
        return SPUtils.getInstance().getBoolean("first_send_done", false);
    }

    private void setPendingVipAlert() {
        SPUtils.getInstance().put("pending_vip_alert", true);
    }

    private boolean isVipUser() {
        // A detached fragment counts as a non-member.
        return getContext() != null && SharedPUtils.getIsVip(getContext());
    }

    private void ensureOverlayPermission(String reason, Runnable onGranted) {
        if (getActivity() == null) return;
        if (Settings.canDrawOverlays(getActivity())) {
            if (onGranted != null) onGranted.run();
            return;
        }
        // Whole days since the epoch in UTC, so the day changes at UTC midnight; for example
        // 1,700,000,000,000 ms gives day 19675.
        long today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
        // Defaults to -1 when never stored, so the first check always counts as a new day.
        long lastDay = SPUtils.getInstance().getLong("overlay_last_shown_days", -1L);
        // Each calendar day the first missing-permission check takes the saving path below; later
        // checks that day only run the step.
        boolean shouldShow = today != lastDay;
        if (!shouldShow) {
            // 今天已提示过，直接放行后续逻辑
            if (onGranted != null) onGranted.run();
            return;
        }
        // 记录今天已尝试提示一次
        SPUtils.getInstance().put("overlay_last_shown_days", today);

        // Saved for onResume, which runs it when Settings.canDrawOverlays later reports true.
        pendingOverlayAction = onGranted;

        // 直接放行，不再弹授权框（不引导跳转）
        if (onGranted != null) onGranted.run();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles results delivered to this fragment under REQUEST_STORAGE_PERMISSION; other codes
        // go to the superclass.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise any entry that is not granted makes it a denial.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                // 权限授予，执行待执行的操作
                if (pendingPermissionAction != null) {
                    Runnable action = pendingPermissionAction;
                    pendingPermissionAction = null;
                    action.run();
                }
            } else {
                // 权限被拒绝，显示提示并引导到设置页面
                pendingPermissionAction = null;
                if (getActivity() == null) return;
                
                // 检查是否应该显示权限说明（如果用户之前拒绝过但没有选择"不再询问"）
                boolean shouldShowRationale = false;
                // If no requested permission wants a rationale after a denial, it is treated as
                // "don't ask again" and the settings dialog is offered; otherwise only a toast is
                // shown.
                for (String permission : permissions) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        shouldShowRationale = true;
                        break;
                    }
                }
                
                if (!shouldShowRationale) {
                    // 用户选择了"不再询问"，引导到系统设置页面
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                            .setTitle("需要存储权限")
                            .setMessage("您已拒绝存储权限并选择不再询问。请在系统设置中手动授予存储访问权限以接收文件。")
                            .setPositiveButton("去设置", (d, w) -> {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // Opens this app's details page in system settings, where
                                    // permissions can be granted by hand.
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "无法打开设置页面", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    Toast.makeText(getActivity(), "存储权限被拒绝，无法接收文件", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage msg) {
        // Only the hide_ad message acts here; it removes every child view from the banner
        // container.
        if (msg.getMessage().equals("hide_ad")) {
            flAd.removeAllViews();
        }
    }

    private void setListener() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 处理设备发现结果
        if (requestCode == REQUEST_DEVICE_DISCOVERY) {
            // Every result, including a cancel, ends the discovery guard so the next click can
            // open the screen again.
            isDiscovering = false;
        } else if (requestCode == REQUEST_LOGIN_FOR_VIP) {
            boolean isLoggedIn = SharedPUtils.getUserSuccess(getContext());
            Logger.d("HomeFragment", "登录返回: resultCode=" + resultCode + ", isLoggedIn=" + isLoggedIn);
            // Opens the member page only when login returned RESULT_OK, the user is stored as
            // logged in, and the login screen did not already open it (vipAlreadyOpened extra).
            if (resultCode == android.app.Activity.RESULT_OK && isLoggedIn) {
                // 检查是否已经在登录页面打开了VIP页面
                boolean vipAlreadyOpened = false;
                if (data != null) {
                    vipAlreadyOpened = data.getBooleanExtra("vipAlreadyOpened", false);
                }
                Logger.d("HomeFragment", "vipAlreadyOpened=" + vipAlreadyOpened);
                if (!vipAlreadyOpened) {
                    // 登录完成且VIP页面尚未打开，跳转到VIP页面
                    Logger.d("HomeFragment", "跳转到VIP页面");
                    Intent intent = new Intent(MainFragment.this.getActivity(), MemberVipActivity.class);
                    intent.putExtra("kfNumber", "kefusj0");
                    startActivity(intent);
                } else {
                    Logger.d("HomeFragment", "VIP页面已打开，不重复跳转");
                }
            } else {
                Logger.d("HomeFragment", "登录未成功或被取消，不跳转到VIP页面");
            }
        } else if (vipPayHelper != null) {
            // 会员弹窗的登录与支付回流（由 MainActivity 转来）
            vipPayHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

}
