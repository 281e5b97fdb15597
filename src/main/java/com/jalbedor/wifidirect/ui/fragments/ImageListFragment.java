/*
 * Turns the gallery adapter's per-item image and video selection callbacks into a list of FileItem
 * records, shown in a four-column grid. An image or video that is selected gets a FileItem with
 * its path used as the id, and one that is deselected is removed by path. After each change the
 * count label is rewritten from that list and notifySelectionChanged is called. Callers get a copy
 * of the list, and loadData either asks the existing adapter to reload or builds the adapter
 * first.
 */
package com.jalbedor.wifidirect.ui.fragments;

import androidx.recyclerview.widget.GridLayoutManager;

import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.model.ImageFolder;
import com.jalbedor.wifidirect.model.ImageItem;
import com.jalbedor.wifidirect.model.VideoItem;
import com.jalbedor.wifidirect.ui.MediaGalleryAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageListFragment extends BaseFileFragment {

    private MediaGalleryAdapter adapter;
    private List<FileItem> selectedFiles = new ArrayList<>();


    @Override
    protected void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);

        // The listener forwards each adapter callback to a private handler, so the selection list
        // is only changed through those handlers.
        adapter = new MediaGalleryAdapter(getContext(), new MediaGalleryAdapter.OnMediaSelectedListener() {
            @Override
            public void onImageSelected(ImageItem image, boolean isSelected) {
                handleImageSelection(image, isSelected);
            }

            @Override
            public void onVideoSelected(VideoItem video, boolean isSelected) {
                handleVideoSelection(video, isSelected);
            }

            @Override
            public void onFolderSelected(ImageFolder folder) {
                handleFolderSelection(folder);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        // If loadData runs before setupRecyclerView, no adapter exists yet, and this branch
        // creates and attaches one instead of reloading.
        if (adapter != null) {
            // 重新加载媒体文件
            adapter.reloadData();
        } else {
            // 如果adapter为null，重新设置RecyclerView
            setupRecyclerView();
        }
    }

    private void handleVideoSelection(VideoItem video, boolean isSelected) {
        if (isSelected) {
            // 添加视频到选中列表
            FileItem fileItem = new FileItem();
            // Video entries get a wildcard MIME type and no URI, and both the id and the path are
            // the file path.
            fileItem.setId(video.path);
            fileItem.setName(video.name);
            fileItem.setSize(video.size);
            fileItem.setMimeType("video/*");
            fileItem.setType(FileType.VIDEO);
            fileItem.setPath(video.path);
            // Nothing checks for an existing entry here, so each selected callback appends one
            // entry, while a deselect removes every entry with that path.
            selectedFiles.add(fileItem);
        } else {
            // 从选中列表中移除视频
            selectedFiles.removeIf(file -> file.getPath().equals(video.path));
        }

        updateFileCount();
        notifySelectionChanged();
    }

    @Override
    public void toggleSelectAll() {
        if (adapter != null) {
            adapter.toggleSelectAll();
        }
    }

    @Override
    public List<FileItem> getSelectedFiles() {
        // Returns a copy, so callers can't change the fragment's own list.
        return new ArrayList<>(selectedFiles);
    }

    @Override
    public void clearSelection() {
        selectedFiles.clear();
        if (adapter != null) {
            adapter.clearSelection();
        }
        // Posting runs the label refresh after the UI-thread work already queued, which follows
        // the adapter's clear.
        recyclerView.post(() -> updateFileCount());
    }

    private void handleImageSelection(ImageItem image, boolean isSelected) {
        if (isSelected) {
            // 添加图片到选中列表
            FileItem fileItem = new FileItem();
            fileItem.setId(image.path);
            fileItem.setName(image.name);
            fileItem.setPath(image.path);
            fileItem.setUri(image.uri);
            fileItem.setSize(image.size);
            fileItem.setType(FileType.IMAGE);
            selectedFiles.add(fileItem);
        } else {
            // 从选中列表中移除图片
            selectedFiles.removeIf(file -> file.getPath().equals(image.path));
        }

        // 通知监听者更新选择计数
        if (listener != null) {
            // The listener gets no file, only the selected flag, so it can only track the change
            // and not the item.
            listener.onFileSelected(null, isSelected);
        }

        updateFileCount();
        notifySelectionChanged();
    }

    @Override
    protected void updateFileCount() {
        // 更新文件数量显示
        if (tvFileCount != null) {
            int currentCount = selectedFiles.size();

            // The label is built from the type name and the list size, for example "图片 (3)" after
            // three images are selected.
            tvFileCount.setText(getFileTypeName() + " (" + currentCount + ")");
        }

        // 更新全选按钮文字
        if (tvSelectAll != null) {
            // 总是显示"全选"按钮
            tvSelectAll.setText("全选");
        }
    }

    private void handleFolderSelection(ImageFolder folder) {
        // 不处理文件夹选择
    }


    @Override
    protected String getFileTypeName() {
        return "图片";
    }
}
