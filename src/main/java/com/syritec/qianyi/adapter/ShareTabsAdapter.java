package com.syritec.qianyi.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syritec.qianyi.R;

import com.syritec.qianyi.fragment.ImagesFragment;
import com.syritec.qianyi.fragment.MusicsFragment;
import com.syritec.qianyi.fragment.VideosFragment;

/**
 * 图片、音乐、视频三个分享页签。connectType 0：宿主为 MainActivity；其他：宿主为 FileShareActivity。
 * 页签靠 setUserVisibleHint 得知自己被切走（清空勾选、收起分享栏），所以用 BEHAVIOR_SET_USER_VISIBLE_HINT。
 */
public class ShareTabsAdapter extends FragmentPagerAdapter {
    /**
     * Matched in onRequestPermissionsResult; results with other codes change nothing.
     */
    private static final int REQUEST_STORAGE = 1001;
    private static final String[] TITLES = {"图片", "音乐", "视频"};
    private final FragmentManager fragmentManager;
    private final int connectType;

    public ShareTabsAdapter(FragmentManager fm, int connectType) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragmentManager = fm;
        this.connectType = connectType;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ImagesFragment(connectType);
            case 1:
                return new MusicsFragment(connectType);
            // Any position past 1 gives the videos tab; getCount keeps positions in 0..2.
            default:
                return new VideosFragment(connectType);
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Title order must match getItem: 0 images, 1 music, 2 videos.
        return TITLES[position];
    }

    /**
     * 把三个页签装进宿主 activity_share_tabs 布局的 view_pager / tab_layout
     */
    public static ShareTabsAdapter attach(AppCompatActivity host, int connectType) {
        // The host must already have set a layout holding view_pager and tab_layout, or the
        // lookups return null and setAdapter throws.
        ShareTabsAdapter adapter = new ShareTabsAdapter(host.getSupportFragmentManager(), connectType);
        ViewPager viewPager = host.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        ((TabLayout) host.findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
        return adapter;
    }

    /**
     * 页签的“开启权限”：申请存储权限
     */
    public void requestStorage(Activity host) {
        // Read and write are asked for together, though only write is checked afterwards.
        ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    /**
     * 宿主的 onRequestPermissionsResult 交来：页签检查的写存储权限已授予时重新加载
     */
    public void onRequestPermissionsResult(Activity host, int requestCode) {
        // Only WRITE_EXTERNAL_STORAGE is checked, so a grant of read alone triggers no reload.
        if (requestCode == REQUEST_STORAGE && ContextCompat.checkSelfPermission(host,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            reloadData();
        }
    }

    /**
     * 已建好视图的页签重新读取数据（其余的建视图时自己读取）
     */
    private void reloadData() {
        // The manager may hold fragments from elsewhere; the instanceof chain skips any other
        // type.
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Fragments without a view are skipped; they load their data when their view is
            // created.
            if (fragment.getView() == null) {
                continue;
            }
            if (fragment instanceof ImagesFragment) {
                ((ImagesFragment) fragment).getData();
            } else if (fragment instanceof MusicsFragment) {
                ((MusicsFragment) fragment).getData();
            } else if (fragment instanceof VideosFragment) {
                ((VideosFragment) fragment).getData();
            }
        }
    }
}
