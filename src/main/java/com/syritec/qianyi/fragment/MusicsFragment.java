/*
 * Shows the device's music grouped by artist, lets the user tick songs and share them, and mixes
 * feed ads into the artist list. onCreateView binds the views and calls initView, whose getData
 * loads the artists on a background thread and posts message 1 to handler; the handler picks an ad
 * count, requests feed ads and refreshes the artist list. Tapping an artist switches to that
 * artist's songs, and ticking songs opens a bottom popup whose share button hands the ticked songs
 * to the host activity. The listeners, handler and ad callbacks all share artists, musicInfos,
 * isAll and isArtist, and connectType decides which activity class mContext is cast to.
 */
package com.syritec.qianyi.fragment;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.syritec.qianyi.adapter.ArtistsAdapter;
import com.syritec.qianyi.adapter.MusicsAdapter;
import com.syritec.qianyi.bean.ArtistInfo;
import com.syritec.qianyi.bean.MusicInfo;
import com.jalbedor.login.ui.utils.DisplayUtil;
import com.syritec.qianyi.utils.FileManager;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;
import com.jalbedor.login.ui.utils.SharedPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicsFragment extends Fragment {


    @BindView(R.id.ll_artist)
    LinearLayout llArtist;
    @BindView(R.id.rl_music)
    RelativeLayout rlMusic;
    @BindView(R.id.tv_artist_name)
    TextView tvArtistName;
    @BindView(R.id.tv_musics_count)
    TextView tvMusicCount;
    @BindView(R.id.ll_all)
    LinearLayout llAll;
    @BindView(R.id.iv_check)
    ImageView ivCheck;
    @BindView(R.id.lv_artist)
    ListView lvArtist;
    @BindView(R.id.lv_music)
    ListView lvMusic;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.ll_not_permission)
    LinearLayout llNotPermission;
    @BindView(R.id.tv_open_permission)
    TextView tvOpenPermission;
    @BindView(R.id.rl_musics)
    RelativeLayout rlMusics;
    /**
     * True while every song is meant to be ticked; refreshMusicList pushes this value onto all of
     * musicInfos and onto the ivCheck icon.
     */
    private boolean isAll = false;

    /**
     * Replaced by getData's background load, then grows by one ArtistInfo for each rendered feed
     * ad that insertNewItem places.
     */
    private List<ArtistInfo> artists = new ArrayList<ArtistInfo>();

    /**
     * Points at the list returned by the last tapped artist's getMusicInfos; the song click,
     * select-all and share code all read and tick this list.
     */
    private List<MusicInfo> musicInfos = new ArrayList<MusicInfo>();

    /**
     * True while the artist list is showing; switchMusic flips it.
     */
    private boolean isArtist = true;
    /**
     * The popup views below are created on the first showBottomShare call and reused after that.
     */
    private View contentView;
    private ImageView ivClose;
    private PopupWindow mPopupWindow;
    private TextView tvShare;

    /**
     * Stays false until initView has run, so setUserVisibleHint does not reach views and adapters
     * that are still null.
     */
    private boolean isViewCreated = false;
    /**
     * The host activity; the permission and share buttons cast it to MainActivity or
     * FileShareActivity according to connectType.
     */
    private Context mContext;
    private ArtistsAdapter artistsAdapter;
    private MusicsAdapter musicsAdapter;
    // 0：宿主为 MainActivity；其他：宿主为 FileShareActivity
    private int connectType = 0;

    /**
     * Leaves connectType at 0, so the fragment treats its host as MainActivity, unless the system
     * recreates it with the arguments the other constructor set.
     */
    public MusicsFragment() {
    }

    public MusicsFragment(int connectType) {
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
        // Arguments are absent when the no-argument constructor is used directly, and connectType
        // then stays 0.
        if (getArguments() != null) {
            connectType = getArguments().getInt("connectType");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_musics, container, false);
        mContext = getContext();
        // Binding must come before initView, which uses every bound view.
        ButterKnife.bind(this, rootView);
        initView();
        // Set only after initView, so a visibility change that comes earlier skips
        // refreshMusicList.
        isViewCreated = true;
        return rootView;
    }

    /**
     * Returns true only when the Wi-Fi NetworkInfo reports a connection; isWifiConnected1, 2 and 4
     * run the same check.
     */
    public static boolean isWifiConnected3(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {    //判断是否连接wifi
            return true;
        }
        return false;
    }

    /**
     * getData starts the load before the adapters exist; the handler's message is handled on the
     * main thread only after initView returns, so artistsAdapter is set by then.
     */
    private void initView() {
        getData();
        artistsAdapter = new ArtistsAdapter(mContext, artists);
        lvArtist.setAdapter(artistsAdapter);
        musicsAdapter = new MusicsAdapter(mContext, musicInfos);
        lvMusic.setAdapter(musicsAdapter);
        lvArtist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Feed ad rows ignore taps.
                if (artists.get(position).isFeedAd) return;
                // Moves to the song view, titles it with the artist's name and makes that artist's
                // songs the list the other handlers work on.
                switchMusic();
                tvArtistName.setText(artists.get(position).getArtistName());
                musicInfos = artists.get(position).getMusicInfos();
                musicsAdapter.updateList(musicInfos);
            }
        });

        llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles select-all; refreshMusicList then ticks or clears every song and shows
                // or hides the popup to match.
                isAll = !isAll;
                refreshMusicList();
            }
        });
        lvMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped song, then recounts all ticked songs. With 4 songs, ticking a
                // third gives a popup showing 3 and a cleared icon; ticking the fourth makes 4
                // equal the size, so isAll turns true and the icon is ticked; clearing the last
                // tick dismisses the popup.
                musicInfos.get(position).setCheck(!musicInfos.get(position).isCheck());
                musicsAdapter.updateList(musicInfos);
                int checkCount = 0;
                for (MusicInfo musicInfo : musicInfos) {
                    if (musicInfo.isCheck()) checkCount++;
                }
                if (checkCount > 0) {
                    showBottomShare(checkCount);
                    if (checkCount == musicInfos.size()) {
                        isAll = true;
                        ivCheck.setImageResource(R.mipmap.check_select);
                    } else {
                        isAll = false;
                        ivCheck.setImageDrawable(null);
                    }
                } else dismissBottomShare();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the artist list and clears every tick on the current songs, which
                // also hides the popup.
                switchMusic();
                isAll = false;
                refreshMusicList();
            }
        });

        tvOpenPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connect type 0 means a MainActivity host; any other value means
                // FileShareActivity.
                if (connectType == 0) {
                    ((MainActivity) mContext).getPermissions();
                } else {
                    ((FileShareActivity) mContext).getPermissions();
                }
            }
        });
    }

    public static boolean isWifiConnected1(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {    //判断是否连接wifi
            return true;
        }
        return false;
    }

    /***
     * 获取数据
     */

    public void getData() {
        // From API 23 the storage permission is checked at runtime: granted shows the music panel
        // and starts loading, denied shows the panel with the permission button. Below API 23 the
        // permission comes with installation, so loading starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                llNotPermission.setVisibility(View.GONE);
                rlMusics.setVisibility(View.VISIBLE);
                // getMusics runs off the main thread; message 1 brings the adapter update back to
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        artists = FileManager.getInstance(mContext).getMusics();
                        handler.sendEmptyMessage(1);
                    }
                }).start();
            } else {
                llNotPermission.setVisibility(View.VISIBLE);
                rlMusics.setVisibility(View.GONE);
            }
        } else {
            llNotPermission.setVisibility(View.GONE);
            rlMusics.setVisibility(View.VISIBLE);
            // 低于6.0的系统
            new Thread(new Runnable() {
                @Override
                public void run() {
                    artists = FileManager.getInstance(mContext).getMusics();
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
    }


    public static boolean isWifiConnected2(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {    //判断是否连接wifi
            return true;
        }
        return false;
    }

    /***
     * 切换音乐列表显示
     */

    private void switchMusic() {
        // Each call shows exactly one of the two list-and-header pairs and hides the other.
        isArtist = !isArtist;
        if (!isArtist) {
            lvArtist.setVisibility(View.GONE);
            llArtist.setVisibility(View.GONE);
            lvMusic.setVisibility(View.VISIBLE);
            rlMusic.setVisibility(View.VISIBLE);
        } else {
            lvMusic.setVisibility(View.GONE);
            rlMusic.setVisibility(View.GONE);
            lvArtist.setVisibility(View.VISIBLE);
            llArtist.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新音乐列表
     */

    private void refreshMusicList() {
        // Example: isAll true with 7 songs ticks all 7 and shows the popup with 7; false clears
        // every tick and dismisses the popup. The adapter is redrawn either way.
        if (isAll) {
            ivCheck.setImageResource(R.mipmap.check_select);
        } else {
            ivCheck.setImageDrawable(null);
        }
        if (isAll) {
            for (int i = 0; i < musicInfos.size(); i++) {
                musicInfos.get(i).setCheck(true);
            }
            showBottomShare(musicInfos.size());
        } else {
            for (int i = 0; i < musicInfos.size(); i++) {
                musicInfos.get(i).setCheck(false);
            }
            dismissBottomShare();
        }
        musicsAdapter.updateList(musicInfos);
    }

    /**
     * The first call inflates the popup and wires its buttons; later calls only update the count
     * and show it again if hidden.
     */
    private void showBottomShare(int count) {
        if (mPopupWindow == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_share, null);
            tvShare = contentView.findViewById(R.id.tv_share);
            ivClose = contentView.findViewById(R.id.iv_close);
            tvShare.setText("分享（" + count + "）");
            tvShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the MainActivity case goWifiDirect is called only when the context really
                    // is a MainActivity; the selection is cleared either way.
                    if (connectType == 0) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).goWifiDirect();
                        }
                        isAll = false;
                        refreshMusicList();
                    } else {
                        // Joins the ticked paths, each followed by a NUL character: ticking a.mp3
                        // and b.mp3 gives "a.mp3\0b.mp3\0".
                        StringBuffer sb = new StringBuffer();
                        for (MusicInfo musicInfo : musicInfos) {
                            if (musicInfo.isCheck()) {
                                sb.append(musicInfo.getPath());
                                sb.append("\0");
                            }
                        }
                        String text = sb.toString();
                        ((FileShareActivity) mContext).shareFile(text);
                        // Clearing the selection also dismisses the popup.
                        isAll = false;
                        refreshMusicList();
                    }

                }
            });
            // Closing clears every tick, and refreshMusicList hides the popup.
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAll = false;
                    refreshMusicList();
                }
            });
            // Full width, 65 dp tall, anchored to the bottom of the screen.
            mPopupWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(mContext, 65), true);
            // The popup takes no focus, so the song list underneath stays usable while it shows.
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(false);
            mPopupWindow.setContentView(contentView);
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        } else {
            tvShare.setText("分享（" + count + "）");
            if (!mPopupWindow.isShowing())
                mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        }

    }


    public static boolean isWifiConnected4(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {    //判断是否连接wifi
            return true;
        }
        return false;
    }

    /***
     * 隐藏分享
     */

    private void dismissBottomShare() {
        // Does nothing before the popup has been created or while it is hidden.
        if (mPopupWindow != null && mPopupWindow.isShowing()) mPopupWindow.dismiss();
    }

    /**
     * Message 1 comes from getData's loader thread once artists holds the loaded list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                // The ad count follows the artist count: 12 artists ask for 2 ads.
                int adCount = getAdCount(artists.size());
                loadFeedAd(adCount);
                artistsAdapter.updateList(artists);
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is no longer visible, the selection is cleared and the popup hidden,
        // but only once the view exists.
        if (isViewCreated && !isVisibleToUser) {
            isAll = false;
            refreshMusicList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilt by initListeners before each request.
     */
    private TTAdNative.FeedAdListener mFeedAdListener;

    /**
     * 加载信息流广告
     *
     * @param adCount
     */
    private void loadFeedAd(int adCount) {
        // VIP users and ad-free mode get no ads; the handler still refreshes the artist list after
        // this returns.
        if (SharedPUtils.getIsVip(getActivity()) || AdManager.isAdFree()) return;
        // The ad is the screen width minus 30 dp, at 2.5:1. Example: 1080 px screen at density 3
        // gives 1080 − 90 = 990 px wide and 396 px high.
        int mExpressWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(30);
        double ADRatio = 2.5;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ADConstant.CSJ_FEED_ID)
                .setImageAcceptedSize(mExpressWidth, (int) (mExpressWidth / ADRatio))
                .setExpressViewAcceptedSize(mExpressWidth, (float) (mExpressWidth / ADRatio)) // 模板渲染时的宽高
                .setAdCount(adCount)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("key_gdt_video_option", new VideoOption.Builder().setAutoPlayMuted(true).setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS).build())
                        //设置gdt视频最小播放时长 ms
                        .setExtraObject("key_gdt_min_video_duration", 1000)
                        //设置gdt视频最大播放时长 ms
                        .setExtraObject("key_gdt_max_video_duration", 2000)
                        .setExtraObject("key_gdt_down_app_config_policy", DownAPPConfirmPolicy.NOConfirm)//DownAPPConfirmPolicy
                        .build())
                .build();
        TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getActivity());

        // Must run before loadFeedAd, which is passed the listener this creates.
        initListeners();

        mTTAdNative.loadFeedAd(adSlot, mFeedAdListener);
    }

    /**
     * 初始化信息流广告加载监听
     */
    private void initListeners() {

        mFeedAdListener = new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.d("csjlog-feedad-onError:", message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // Nothing is inserted when the load returns no ads.
                if (ads == null || ads.isEmpty()) return;
                for (TTFeedAd ad : ads) {
                    if (ad == null) continue;
                    // Picking a dislike reason removes every ad row, not just this one.
                    ad.setDislikeCallback(getActivity(), getDislikeCallback());
                    MediationNativeManager mediationNativeManager = ad.getMediationManager();
                    // Only express-rendered ads are rendered here; an ad is added to the list only
                    // after its render succeeds.
                    if (mediationNativeManager != null && mediationNativeManager.isExpress()) {
                        ad.setExpressRenderListener(new MediationExpressRenderListener() {
                            @Override
                            public void onAdClick() {
                            }

                            @Override
                            public void onAdShow() {
                            }

                            @Override
                            public void onRenderFail(View view, String s, int i) {
                                LogUtils.d("csjlog-feedad-onRenderFail:", s);
                            }

                            @Override
                            public void onRenderSuccess(View view, float v, float v1, boolean b) {
                                updateListView(ad);
                            }
                        });
                        ad.render();
                    }
                }
            }
        };
    }

    /**
     * 广告渲染成功后插入到歌手列表中
     *
     * @param ad
     */
    private void updateListView(TTFeedAd ad) {
        // The true flag marks the row as an ad, which the artist click listener skips.
        ArtistInfo artistInfo = new ArtistInfo(true, ad);
        insertNewItem(artistInfo);
    }

    /**
     * Starts at 3 and moves 6 further after each insert, giving ads at positions 3, 9, 15 and so
     * on.
     */
    private int nextInsertIndex = 3; // 下一个插入位置

    public void insertNewItem(ArtistInfo item) {
        // Needs at least 3 entries, and the slot must not lie past the end. With 10 artists the
        // first ad goes to 3 (size 11), the next to 9 (size 12), and a third ad at 15 is dropped;
        // the list is refreshed in every case.
        if (artists.size() >= 3) {
            if (nextInsertIndex <= artists.size()) {
                // 在指定索引位置插入元素
                artists.add(nextInsertIndex, item);
                // 更新下一个插入位置
                nextInsertIndex += 6;
            }
        }
        // 更新列表视图
        artistsAdapter.updateList(artists);
    }

    /**
     * Puts the next ad back at the first slot, position 3.
     */
    public void resetInsertIndex() {
        nextInsertIndex = 3;
    }

    /**
     * Only onSelected acts; showing or cancelling the dislike dialog changes nothing.
     */
    private TTAdDislike.DislikeInteractionCallback getDislikeCallback() {
        return new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int i, String s, boolean b) {
                deleteAdItems();
            }

            @Override
            public void onCancel() {
            }
        };
    }

    private void deleteAdItems() {

        // The iterator's remove deletes entries while looping, which removing through the list
        // inside a for-each loop would not allow.
        Iterator<ArtistInfo> iterator = artists.iterator();
        while (iterator.hasNext()) {
            ArtistInfo item = iterator.next();
            if (item.isFeedAd) {
                // 删除匹配的项
                iterator.remove();
            }
        }
        artistsAdapter.updateList(artists);
    }


    /**
     * 获取广告加载数量
     *
     * @param musicCount
     * @return
     */
    public int getAdCount(int musicCount) {
        int ad = 1;
        if (musicCount < 5) {
            ad = 1;
        } else if (musicCount > 15) {
            ad = 3;
        } else if (musicCount > 10) {
            ad = 2;
        } else {
            ad = 1;
        }
        return ad;
    }

}
