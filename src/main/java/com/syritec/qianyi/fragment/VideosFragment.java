/*
 * Shows the device's videos in a list the user can check and share through a bottom popup bar,
 * with feed ads rendered and spliced into the same list. Loading starts in onCreateView: getData
 * checks storage permission, reads the videos on a background thread and posts message 1 to the
 * handler, which resets the ad position, requests ads and refreshes the adapter. An express ad
 * that renders is wrapped as a VideoInfo flagged isFeedAd and inserted at nextInsertIndex when the
 * list is long enough, so the selection code must skip those rows. The videoInfos list is shared
 * by the adapter, the click handlers and the ad callbacks. connectType decides which host activity
 * gets permission requests and share actions.
 */
package com.syritec.qianyi.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.syritec.qianyi.R;
import com.syritec.qianyi.activity.FileShareActivity;
import com.syritec.qianyi.activity.MainActivity;
import com.syritec.qianyi.adapter.VideosAdapter;
import com.syritec.qianyi.bean.VideoInfo;
import com.jalbedor.login.ui.utils.DisplayUtil;
import com.syritec.qianyi.utils.FileManager;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;
import com.jalbedor.login.ui.utils.SharedPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment listing device videos for multi-select sharing, with feed ads mixed into the list. The
 * one-argument constructor carries connectType in the arguments, so a recreated instance keeps it;
 * one built with no arguments has 0.
 */
@SuppressLint("ValidFragment")
public class VideosFragment extends Fragment {


    @BindView(R.id.tv_videos_count)
    TextView tvVideosCount;
    @BindView(R.id.ll_all)
    LinearLayout llAll;
    @BindView(R.id.iv_check)
    ImageView ivCheck;
    @BindView(R.id.lv_videos)
    ListView lvVideos;
    @BindView(R.id.ll_not_permission)
    LinearLayout llNotPermission;
    @BindView(R.id.tv_open_permission)
    TextView tvOpenPermission;
    /**
     * Select-all state, toggled by the header row and cleared when the share bar is closed, when a
     * share is sent, or when the page is hidden.
     */
    private boolean isAll = false;
    private VideosAdapter videosAdapter;
    /**
     * Rows for the adapter: videos from FileManager plus ad rows. The whole list is replaced when
     * the background load finishes, then grown or shrunk in place as ads are inserted and removed.
     */
    private List<VideoInfo> videoInfos = new ArrayList<>();
    private Context mContext;
    /**
     * Set only after the views are bound, so setUserVisibleHint does not touch views before they
     * exist.
     */
    private boolean isViewCreated = false;

    private PopupWindow mPopupWindow;
    private View contentView;
    private TextView tvShare;
    private ImageView ivClose;
    /**
     * 0 sends permission and share actions to MainActivity; any other value sends them to
     * FileShareActivity.
     */
    private int connectType = 0;

    public VideosFragment() {

    }

    public VideosFragment(int connectType) {
        this.connectType = connectType;
        // Kept in the arguments too, so a fragment the system recreates with the no-argument
        // constructor gets it back in onCreate.
        Bundle args = new Bundle();
        args.putInt("connectType", connectType);
        setArguments(args);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value in the arguments overrides the field; with no arguments the field keeps what
        // the constructor set, or 0.
        if (getArguments() != null) {
            connectType = getArguments().getInt("connectType");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);
        // Taken before initView, because getData, the adapter and the popup all need a Context.
        mContext = getContext();
        ButterKnife.bind(this, view);
        initView();
        isViewCreated = true;
        return view;
    }

    /**
     * Returns whether the Wi-Fi network is connected, using ConnectivityManager's per-type
     * NetworkInfo lookup.
     */
    public static boolean isWifiConnected3(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            return true;
        }
        return false;
    }

    private void initView() {
        // The load runs in the background, so the adapter below is built on the list as it is now,
        // and the count shows that size. The handler later passes the loaded list through
        // updateList and rewrites the count.
        getData();
        videosAdapter = new VideosAdapter(mContext, videoInfos);
        lvVideos.setAdapter(videosAdapter);
        tvVideosCount.setText("视频（" + videoInfos.size() + "）");
        llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips select-all; refreshVideoList then applies it to every row and shows or
                // hides the share bar.
                isAll = !isAll;
                refreshVideoList();
            }
        });
        lvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ad rows cannot be selected and are left out of videoCount(), so "all selected"
                // below is reached once every video is checked, with or without ad rows.
                if (videoInfos.get(position).isFeedAd) {
                    return;
                }
                videoInfos.get(position).setCheck(!videoInfos.get(position).isCheck());
                videosAdapter.updateList(videoInfos);
                // Counts checked rows over the whole list. Example: with 4 videos and 1 ad row,
                // checking the 4th video gives count 4, which equals videoCount(), so isAll turns
                // on. Unchecking one drops the count to 3 and clears the header icon.
                int count = 0;
                for (VideoInfo videoInfo : videoInfos) {
                    if (videoInfo.isCheck()) {
                        count++;
                    }
                }
                if (count > 0) {
                    showBottomShare(count);
                    // Compares against the number of videos, ad rows left out.
                    if (count == videoCount()) {
                        isAll = true;
                        ivCheck.setImageResource(R.mipmap.check_select);
                    } else {
                        isAll = false;
                        ivCheck.setImageDrawable(null);
                    }
                } else {
                    // Nothing is selected any more, so the share bar is hidden.
                    dismissBottomShare();
                }
            }
        });
        tvOpenPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts mContext to the host activity that matches connectType, so the fragment
                // must be attached to that activity type.
                if (connectType == 0) {
                    ((MainActivity) mContext).getPermissions();
                } else {
                    ((FileShareActivity) mContext).getPermissions();
                }
            }
        });

    }

    /**
     * Shows either the permission prompt or the list. On API 23 and up, the videos load only once
     * WRITE_EXTERNAL_STORAGE is granted; below that they load directly. The read runs off the main
     * thread and hands its result back through handler message 1.
     */
    public void getData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                llNotPermission.setVisibility(View.GONE);
                lvVideos.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the list reference on the worker thread; the adapter only gets
                        // the new list when the handler calls updateList.
                        videoInfos = FileManager.getInstance(mContext).getVideos();
                        handler.sendEmptyMessage(1);
                    }
                }).start();
            } else {
                llNotPermission.setVisibility(View.VISIBLE);
                lvVideos.setVisibility(View.GONE);
            }
        } else {
            llNotPermission.setVisibility(View.GONE);
            lvVideos.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    videoInfos = FileManager.getInstance(mContext).getVideos();
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }


    }

    /**
     * Uses the Looper of the thread that creates the fragment, so message 1 is handled there and
     * can update views and the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                // The list was just replaced and has no ad rows, so insertion starts again at row
                // 3 before new ads are requested.
                resetInsertIndex();
                // The ad request is asynchronous; ads arrive later through the listener and go
                // into the list that is in place by then.
                loadFeedAd();

                // Marks every loaded row as a video, so selection and counting treat it as
                // selectable.
                for (VideoInfo videoInfo : videoInfos) {
                    videoInfo.setFeedAd(false);
                }
                videosAdapter.updateList(videoInfos);
                tvVideosCount.setText("视频（" + videoInfos.size() + "）");
                // The select-all row is shown only when there is something to select; it is never
                // hidden again here.
                if (videoInfos.size() > 0) {
                    llAll.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Applies isAll to the header icon, every row and the share bar, then redraws the list. It is
     * called from the header, from both share-bar buttons and from setUserVisibleHint.
     */
    private void refreshVideoList() {
        if (isAll) {
            ivCheck.setImageResource(R.mipmap.check_select);
        } else {
            ivCheck.setImageDrawable(null);
        }
        if (isAll) {
            for (int i = 0; i < videoInfos.size(); i++) {
                videoInfos.get(i).setCheck(!videoInfos.get(i).isFeedAd);
            }
            // The share bar counts the videos only; ad rows stay unchecked.
            showBottomShare(videoCount());
        } else {
            for (int i = 0; i < videoInfos.size(); i++) {
                videoInfos.get(i).setCheck(false);
            }
            dismissBottomShare();
        }
        videosAdapter.updateList(videoInfos);
    }

    /**
     * Counts the rows that are real videos; for example, 12 rows with 1 ad row give 11.
     */
    private int videoCount() {
        int count = 0;
        for (VideoInfo videoInfo : videoInfos) {
            if (!videoInfo.isFeedAd) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same Wi-Fi check as isWifiConnected3.
     */
    public static boolean isWifiConnected2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * 显示底部分享栏
     */
    private void showBottomShare(int count) {
        // The popup and its listeners are built once and reused. Later calls only update the count
        // label and show the bar again if it is hidden.
        if (mPopupWindow == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_share, null);
            tvShare = contentView.findViewById(R.id.tv_share);
            ivClose = contentView.findViewById(R.id.iv_close);
            tvShare.setText("分享（" + count + "）");
            tvShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode 0 opens Wi-Fi Direct through MainActivity without passing on the
                    // selection; other modes send the checked paths to FileShareActivity.
                    if (connectType == 0) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).goWifiDirect();
                        }
                        isAll = false;
                        refreshVideoList();
                    } else {
                        // Ends each checked path with a NUL character, so files a and b become a,
                        // NUL, b, NUL. Ad rows are never checked, so they are left out.
                        StringBuffer stringBuffer = new StringBuffer();
                        for (VideoInfo info : videoInfos) {
                            if (info.isCheck()) {
                                stringBuffer.append(info.getPath()).append("\0");
                            }
                        }
                        ((FileShareActivity) mContext).shareFile(stringBuffer.toString());
                        // Clearing the selection after sharing also closes the bar through
                        // refreshVideoList.
                        isAll = false;
                        refreshVideoList();
                    }
                }
            });
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAll = false;
                    refreshVideoList();
                }
            });
            // A full-width bar 65 dp tall, anchored to the bottom of the window.
            mPopupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(mContext, 65.0F), true);
            mPopupWindow.setOutsideTouchable(false);
            // Turns focus off after construction, which overrides the true passed to the
            // constructor.
            mPopupWindow.setFocusable(false);
            mPopupWindow.setContentView(contentView);
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);

        } else {
            tvShare.setText("分享（" + count + "）");
            if (!mPopupWindow.isShowing()) {
                mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    private void dismissBottomShare() {
        // Does nothing if the popup was never built or is already hidden.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Same Wi-Fi check as isWifiConnected2.
     */
    public static boolean isWifiConnected4(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page clears any selection and closes the share bar. The isViewCreated check
        // stops this from running if the hint arrives before the views are bound.
        if (isViewCreated && !isVisibleToUser) {
            isAll = false;
            refreshVideoList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Created again in initListeners right before each load request.
     */
    private TTAdNative.FeedAdListener mFeedAdListener;
    /**
     * 开始位置
     */
    private int nextInsertIndex = 3;
    private void loadFeedAd() {
        // Ads are skipped for VIP users and when AdManager reports ads are off.
        if (!SharedPUtils.getIsVip(getActivity()) && !AdManager.isAdFree()){
            // The ad is the screen width less 30 dp, with height width / 2.5. For example, a 1080
            // px screen at 3x density gives 990 by 396.
            int width  = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(30.0F);
            double height = width / 2.5;
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(ADConstant.CSJ_FEED_ID) //广告位id
                    .setImageAcceptedSize(width, (int) height)
                    .setExpressViewAcceptedSize(width, (float) height)
                    .setAdCount(3)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("key_gdt_video_option", new VideoOption.Builder() // 设置视频策略
                                    .setAutoPlayMuted(true) // 设置自动播放时是否静音
                                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS) // 设置自动播放策略
                                    .build())
                            .setExtraObject("key_gdt_min_video_duration", 1000) // 设置最小视频时长
                            .setExtraObject("key_gdt_max_video_duration", 2000) // 设置最大视频时长
                            .setExtraObject("key_gdt_down_app_config_policy",
                                    DownAPPConfirmPolicy.NOConfirm) // 设置 gdt 下载类广告下载二次确认弹窗策略
                            .build()).build();
            TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getActivity());
            // Builds a new listener before every load, so each request gets its own callbacks.
            initListeners();
            mTTAdNative.loadFeedAd(adSlot, mFeedAdListener);
        }
    }

    private void initListeners() {
        mFeedAdListener = new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.d("csjlog-feedad-onError:" , message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // A null or empty result adds nothing.
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                for (final TTFeedAd ad : ads) {
                    if (ad == null) {
                        continue;
                    }
                    //设置不喜欢原因
                    ad.setDislikeCallback(getActivity(), getDislikeCallback());
                    MediationNativeManager manager = ad.getMediationManager();
                    // Only express ads are rendered, and an ad joins the list only after
                    // onRenderSuccess; a failed render adds no row.
                    if (manager != null && manager.isExpress()) {
                        // 设置广告交互监听，渲染成功后插入列表
                        ad.setExpressRenderListener(new MediationExpressRenderListener() {
                            @Override
                            public void onAdClick() {
                            }

                            @Override
                            public void onAdShow() {
                            }

                            @Override
                            public void onRenderFail(View view, String msg, int code) {
                            }

                            @Override
                            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                                updateListView(ad);
                            }
                        });
                        ad.render();
                    }
                }
            }
        };
    }

    private void updateListView(TTFeedAd currItem) {
        // Wraps the ad as a row whose isFeedAd flag makes the click handler, the counters and the
        // select-all logic treat it as an ad.
        VideoInfo videoInfo = new VideoInfo(true, currItem);
        insertNewItem(videoInfo);
    }

    /**
     * 每隔10个位置插入一条广告
     */
    public void insertNewItem(VideoInfo currItem) {
        // Inserts only if the list has at least 3 rows and the target index is within it; an index
        // equal to the size appends. Earlier ad rows count toward the index. Example: with 25
        // videos, ads land at 3, 13 and 23, and a fourth would need 33 out of 28 rows, so it is
        // dropped. The adapter is refreshed either way.
        if (videoInfos.size() >= 3 && nextInsertIndex <= videoInfos.size()) {
            videoInfos.add(nextInsertIndex, currItem);
            nextInsertIndex += 10;
        }
        videosAdapter.updateList(videoInfos);
    }

    public void resetInsertIndex() {
        // Called before each new load so ads start again at row 3.
        nextInsertIndex = 3;
    }

    private TTAdDislike.DislikeInteractionCallback getDislikeCallback() {
        return new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Any dislike choice removes every ad row, not only the one dismissed.
                deleteAdItems();
            }

            @Override
            public void onCancel() {
            }
        };
    }

    /**
     * 删除广告Item
     */
    private void deleteAdItems() {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would raise.
        for (Iterator<VideoInfo> iterator = videoInfos.iterator(); iterator.hasNext(); ) {
            VideoInfo item = iterator.next();
            if (item.isFeedAd) {
                iterator.remove();
            }
        }
        videosAdapter.updateList(videoInfos);

    }

}
