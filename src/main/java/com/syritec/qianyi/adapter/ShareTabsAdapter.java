package com.syritec.qianyi.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syritec.qianyi.fragment.ImagesFragment;
import com.syritec.qianyi.fragment.MusicsFragment;
import com.syritec.qianyi.fragment.VideosFragment;

/**
 * 图片、音乐、视频三个分享页签。connectType 0：宿主为 MainActivity；其他：宿主为 FileShareActivity。
 * 页签靠 setUserVisibleHint 得知自己被切走（清空勾选、收起分享栏），所以用 BEHAVIOR_SET_USER_VISIBLE_HINT。
 */
public class ShareTabsAdapter extends FragmentPagerAdapter {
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
        return TITLES[position];
    }

    /**
     * 获得存储权限后由宿主调用：已建好视图的页签重新读取数据（其余的建视图时自己读取）
     */
    public void reloadData() {
        for (Fragment fragment : fragmentManager.getFragments()) {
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
