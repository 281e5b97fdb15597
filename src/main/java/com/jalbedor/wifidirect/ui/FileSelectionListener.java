/*
 * Relays selection events from file fragments to FileSelectionActivity, which rebuilds its
 * selection from all fragments on each event instead of using the passed file or count, and a
 * count change also refreshes the displayed total.
 */
package com.jalbedor.wifidirect.ui;

import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.ui.fragments.BaseFileFragment;

/**
 * 文件选择监听器实现
 */
class FileSelectionListener implements BaseFileFragment.OnFileSelectedListener {
    private final FileSelectionActivity activity;

    FileSelectionListener(FileSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFileSelected(FileItem file, boolean isSelected) {
        activity.rebuildSelectedFilesFromFragments();
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        activity.rebuildSelectedFilesFromFragments();
        activity.updateSelectedCount();
    }
}
