/*
 * Shows the device's image folders as a list and, once a folder is picked, its images as a grid
 * whose items can be selected for sharing. onCreateView binds the views and runs initView, which
 * calls getData. getData checks storage permission, scans folders on a background thread and posts
 * message 1 to the handler, which resets the ad index, requests a feed ad and refreshes the folder
 * list. Rendered feed ads become extra rows in the folder list. The images list and each image's
 * check flag are shared state that grid taps, the select-all header, the back button and the share
 * popup all rewrite through refreshImageList.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.syritec.qianyi.adapter.FolderAdapter;
import com.syritec.qianyi.adapter.ImagesAdapter;
import com.syritec.qianyi.bean.ImageFolderInfo;
import com.syritec.qianyi.bean.ImageInfo;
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
 * Lint flags fragments that declare a non-default constructor, and this annotation silences that
 * check.
 */
@SuppressLint("ValidFragment")
public class ImagesFragment extends Fragment {


    @BindView(R.id.ll_folder)
    LinearLayout llFolder;
    @BindView(R.id.rl_image)
    RelativeLayout rlImage;
    @BindView(R.id.tv_folder_name)
    TextView tvFolderName;
    @BindView(R.id.ll_all)
    LinearLayout llAll;
    @BindView(R.id.iv_check)
    ImageView ivCheck;
    @BindView(R.id.lv_folder)
    ListView lvFolder;
    @BindView(R.id.gv_image)
    GridView gvImage;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.ll_not_permission)
    LinearLayout llNotPermission;
    @BindView(R.id.rl_images)
    RelativeLayout rlImages;
    private Context mContext;
    /**
     * True while the select-all header is ticked; refreshImageList copies it onto every image's
     * check flag.
     */
    private boolean isAll = false;
    /**
     * Replaced as a whole by the background scan and then grown by ad rows; rows with isFeedAd set
     * are ads, not folders.
     */
    private List<ImageFolderInfo> folders = new ArrayList<>();
    /**
     * Images of the open folder, replaced on each folder tap.
     */
    private List<ImageInfo> images = new ArrayList<>();
    /**
     * Built on the first showBottomShare call and reused afterwards, together with contentView,
     * tv_share and iv_close.
     */
    private PopupWindow mPopupWindow;
    private FolderAdapter folderAdapter;
    private ImagesAdapter imagesAdapter;
    private View contentView;
    private TextView tv_share;
    /**
     * True while the folder list is visible; switchImage flips it.
     */
    private boolean isFolder = true;
    private boolean isViewCreated = false;
    private ImageView iv_close;
    @BindView(R.id.tv_open_permission)
    TextView tvOpenPermission;
    /**
     * Selects the host activity that is cast for permission and share callbacks. The no-argument
     * constructor leaves this at 0; onCreate restores it from the arguments of a recreated fragment.
     */
    private int connectType = 0;//0: hosted by MainActivity, otherwise by FileShareActivity

    public ImagesFragment() {
    }

    public ImagesFragment(int connectType) {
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
        if (getArguments() != null) {
            connectType = getArguments().getInt("connectType");
        }

    }


    /**
     * Fetches the NetworkInfo for TYPE_WIFI and returns whether it is connected; isWifiConnected
     * and isWifiConnected3 run the same check.
     */
    public static boolean isWifiConnected1(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;

        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;

        }
    }

    public static boolean isWifiConnected3(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;

        }
    }

    /**
     * Binding must come before initView, because initView and getData touch the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);
        mContext = getContext();
        ButterKnife.bind(this, view);
        // A new view shows the folder list, also when this instance had a folder open before
        isFolder = true;
        initView();
        isViewCreated = true;
        return view;
    }

    /**
     * The folder adapter gets the folders list as it is at this point, and the scan result reaches
     * it later through updateList in the handler.
     */
    private void initView() {
        getData();
        folderAdapter = new FolderAdapter(getActivity(), folders);
        lvFolder.setAdapter(folderAdapter);

        imagesAdapter = new ImagesAdapter(mContext, images);
        gvImage.setAdapter(imagesAdapter);
        lvFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ad rows share this list with folders, so a tap on an ad row is ignored.
                if (!folders.get(position).isFeedAd) {
                    switchImage();
                    tvFolderName.setText(folders.get(position).getName());
                    // The field is replaced, so select-all, grid taps and sharing work on this
                    // folder's images from now on.
                    images = FileManager.getInstance(mContext).getImgListByDir(folders.get(position).getDir());
                    imagesAdapter.updateList(images);

                }


            }
        });
        llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the flag and refreshing ticks or clears every image and shows or hides
                // the share popup to match.
                isAll = !isAll;
                refreshImageList();
            }
        });
        gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped image, then counts the checked ones to set the popup label
                // and the header tick. For example, with 5 images, 5 checked sets isAll and the
                // tick, 4 checked clears them, and 0 closes the popup.
                images.get(position).setCheck(!images.get(position).isCheck());
                imagesAdapter.updateList(images);
                int total = 0;
                for (ImageInfo imageInfo : images) {
                    if (imageInfo.isCheck()) {
                        total++;
                    }
                }
                if (total > 0) {
                    showBottomShare(total);
                    if (total == images.size()) {
                        isAll = true;
                        ivCheck.setImageResource(R.mipmap.check_select);
                    } else {
                        isAll = false;
                        ivCheck.setImageDrawable(null);

                    }
                } else {
                    dismissBottomShare();
                }
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the folder list and clears the selection, so the popup closes and no
                // checks carry over.
                switchImage();
                isAll = false;
                refreshImageList();
            }
        });
        tvOpenPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cast follows connectType, so the host activity must match it.
                if (connectType == 0) {
                    ((MainActivity) mContext).getPermissions();
                } else {
                    ((FileShareActivity) mContext).getPermissions();
                }
            }
        });

    }


    /**
     * Handler() binds to the looper of the thread that creates it, so the scan result is applied
     * to the adapter on that thread. Message 1 means the scan finished, and the index is reset
     * before the ad loads so ad rows are placed again from index 3 in the new list.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                resetInsertIndex();
                loadFeedAd();
                folderAdapter.updateList(folders);
            }

        }
    };

    /**
     * Below API 23, storage permission is granted at install, so the scan starts without a check.
     * From API 23 on, a missing WRITE_EXTERNAL_STORAGE grant shows the permission panel instead of
     * the image area, and no scan starts.
     */
    public void getData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int PermissionCode = ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (PermissionCode == PackageManager.PERMISSION_GRANTED) {
                llNotPermission.setVisibility(View.GONE);
                rlImages.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan runs off the main thread, and its result is handed over through
                        // message 1.
                        folders = FileManager.getInstance(mContext).getImageFolders();
                        handler.sendEmptyMessage(1);

                    }
                }).start();

            } else {
                llNotPermission.setVisibility(View.VISIBLE);
                rlImages.setVisibility(View.GONE);
            }

        } else {
            llNotPermission.setVisibility(View.GONE);
            rlImages.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    folders = FileManager.getInstance(mContext).getImageFolders();
                    handler.sendEmptyMessage(1);

                }
            }).start();

        }
    }

    /**
     * Each call swaps which pair is visible: the folder list with its header, or the image grid
     * with its header.
     */
    private void switchImage() {
        isFolder = !isFolder;
        if (isFolder == false) {
            lvFolder.setVisibility(View.GONE);
            llFolder.setVisibility(View.GONE);
            gvImage.setVisibility(View.VISIBLE);
            rlImage.setVisibility(View.VISIBLE);
        } else {
            gvImage.setVisibility(View.GONE);
            rlImage.setVisibility(View.GONE);
            lvFolder.setVisibility(View.VISIBLE);
            llFolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies isAll everywhere. When it is set, every image is checked and the popup shows the
     * full count; otherwise every image is unchecked and the popup closes.
     */
    private void refreshImageList() {
        if (isAll) {
            ivCheck.setImageResource(R.mipmap.check_select);
        } else {
            ivCheck.setImageDrawable(null);
        }
        if (isAll) {
            for (int i = 0; i < images.size(); i++) {
                images.get(i).setCheck(true);
            }
            showBottomShare(images.size());
        } else {
            for (int i = 0; i < images.size(); i++) {
                images.get(i).setCheck(false);
            }
            dismissBottomShare();
        }
        imagesAdapter.updateList(images);
    }

    /**
     * Builds the popup on the first call and afterwards only updates its label and shows it again,
     * so the click handlers below are attached once; size is the number of checked images shown in
     * the label.
     */
    private void showBottomShare(int size) {
        if (mPopupWindow == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_share, null);
            tv_share = contentView.findViewById(R.id.tv_share);
            iv_close = contentView.findViewById(R.id.iv_close);
            tv_share.setText("分享（" + size + "）");
            tv_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a MainActivity host, control passes to goWifiDirect without any paths;
                    // otherwise the checked paths go to FileShareActivity.shareFile. In both cases
                    // the selection is cleared afterwards.
                    if (connectType == 0) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).goWifiDirect();
                        }
                        isAll = false;
                        refreshImageList();
                    } else {
                        // Each checked path is followed by a NUL character, so paths a and b give
                        // a, NUL, b, NUL, with a trailing separator.
                        StringBuffer patbBuffer = new StringBuffer();
                        for (ImageInfo imageInfo : images) {
                            if (imageInfo.isCheck()) {
                                patbBuffer.append(imageInfo.getImagePath());
                                patbBuffer.append("\0");
                            }
                        }
                        ((FileShareActivity) mContext).shareFile(patbBuffer.toString());
                        isAll = false;
                        refreshImageList();
                    }
                }
            });
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isAll = false;
                    refreshImageList();
                }
            });
            // Full width and 65 dp tall at the bottom; the constructor asks for focus, but the
            // next two calls turn focus and outside touches off, so the grid behind it stays
            // tappable.
            mPopupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(mContext, 65), true);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(false);
            mPopupWindow.setContentView(contentView);

            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        } else {
            tv_share.setText("分享（" + size + "）");
            if (!mPopupWindow.isShowing()) {
                mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
            }


        }
    }

    /**
     * Does nothing before the popup is first built or while it is hidden.
     */
    private void dismissBottomShare() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }


    }

    /**
     * isViewCreated is set only after the views are bound, so clearing the selection when the page
     * is hidden never touches views that do not exist yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isViewCreated && !isVisibleToUser) {
            isAll = false;
            refreshImageList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Skipped for VIP users and when ads are turned off. The slot is the screen width minus 30 dp
     * wide and that width / 2.5 tall; for example, 1080 px at density 3 gives 990 by 396.
     * initListeners runs first so that the listener passed to loadFeedAd exists.
     */
    private void loadFeedAd() {
        if (!SharedPUtils.getIsVip(getActivity()) && !AdManager.isAdFree()) {
            int width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(30);
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(ADConstant.CSJ_FEED_ID)
                    .setImageAcceptedSize(width, (int) (width / 2.5))

                    .setExpressViewAcceptedSize(width, (float) (width / 2.5))
                    .setAdCount(1)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("key_gdt_video_option", new VideoOption.Builder()
                                    .setAutoPlayMuted(true)
                                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS)
                                    .build())
                            .setExtraObject("key_gdt_min_video_duration", 1000)
                            .setExtraObject("key_gdt_max_video_duration", 2000)
                            .setExtraObject("key_gdt_down_app_config_policy", DownAPPConfirmPolicy.NOConfirm)
                            .build())
                    .build();
            TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getActivity());
            initListeners();
            mTTAdNative.loadFeedAd(adSlot, mFeedAdListener);
        }

    }

    /**
     * Rebuilt by initListeners before every load.
     */
    private TTAdNative.FeedAdListener mFeedAdListener;

    private void initListeners() {


        mFeedAdListener = new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.d("csjlog-feedad-onError:", message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                for (final TTFeedAd ad : ads) {
                    if (ad != null) {
                        ad.setDislikeCallback(getActivity(), getDislikeCallback());
                        MediationNativeManager manager = ad.getMediationManager();
                        if (manager != null) {
                            if (!manager.isExpress()) {
                            } else {
                                ad.setExpressRenderListener(new MediationExpressRenderListener() {
                                    @Override
                                    public void onAdClick() {

                                    }

                                    @Override
                                    public void onAdShow() {

                                    }

                                    @Override
                                    public void onRenderFail(View view, String msg, int code) {
                                        //渲染失败事件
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

                }
            }
        };
    }

    /**
     * Any chosen dislike reason removes every ad row; cancel and show need no action.
     */
    private TTAdDislike.DislikeInteractionCallback getDislikeCallback() {
        return new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(final int position, final String value, final boolean enforce) {
                deleteAdItems();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShow() {
            }
        };
    }

    /**
     * Position for the next ad row; it starts at 3, moves 6 further after each insert, and goes
     * back to 3 on each folder scan.
     */
    private int nextInsertIndex = 3;

    private void updateListView(TTFeedAd ad) {
        ImageFolderInfo bean = new ImageFolderInfo(true, ad);
        insertNewItem(bean);
    }

    /**
     * Lists with fewer than 3 rows get no ad, and once nextInsertIndex passes the list size
     * further ads are dropped. For example, 10 folders take ads at index 3 (size 11) and 9 (size
     * 12), and a third ad would need 15 and is skipped.
     */
    public void insertNewItem(ImageFolderInfo newItem) {
        if (folders.size() >= 3) {
            if (nextInsertIndex <= folders.size()) {
                folders.add(nextInsertIndex, newItem);
                nextInsertIndex = nextInsertIndex + 6;
            }
        }

        folderAdapter.updateList(folders);
    }


    public void resetInsertIndex() {
        nextInsertIndex = 3;
    }

    /**
     * Removes through the iterator, because removing from the list inside a for-each loop can
     * throw ConcurrentModificationException.
     */
    private void deleteAdItems() {
        Iterator<ImageFolderInfo> iterator = folders.iterator();
        while (iterator.hasNext()) {
            ImageFolderInfo item = iterator.next();
            if (item.isFeedAd) {
                iterator.remove();
            }
        }
        folderAdapter.updateList(folders);


    }


}
