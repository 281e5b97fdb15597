/*
 * Supplies the five tab pages of the file-selection pager, building a new fragment for each
 * position; the page count is fixed at five.
 */
package com.jalbedor.wifidirect.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalbedor.wifidirect.ui.fragments.AppListFragment;
import com.jalbedor.wifidirect.ui.fragments.CategorizedFileListFragment;
import com.jalbedor.wifidirect.ui.fragments.ContactListFragment;
import com.jalbedor.wifidirect.ui.fragments.ImageListFragment;
import com.jalbedor.wifidirect.ui.fragments.MediaListFragment;

/**
 * 文件选择页的五个标签：图片或视频、音频、应用、文件、联系人。
 * 页面由 FragmentStateAdapter 以 "f" + 位置 为 tag 管理。
 */
public class FileSelectionPagerAdapter extends FragmentStateAdapter {

    public FileSelectionPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new ImageListFragment();
            case 1:
                return new MediaListFragment();
            case 2:
                return new AppListFragment();
            case 3:
                return new CategorizedFileListFragment();
            // Position 4 and any position outside 0 to 3 fall through to the contacts page.
            default:
                return new ContactListFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the cases in createFragment; a larger count would only add more contact
        // pages.
        return 5;
    }
}
