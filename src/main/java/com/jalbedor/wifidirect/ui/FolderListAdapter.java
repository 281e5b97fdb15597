/*
 * Lists folders and files in a RecyclerView. Tapping a directory opens it through
 * OnFolderClickListener, while tapping a file, long-pressing any row or ticking its checkbox
 * toggles selection. Selection lives in a set of paths, so it follows items across rebinds and
 * survives updateData for paths still present. Selection-only changes are sent with the
 * "selection_changed" payload, which rebinds just the checkbox. Image thumbnails are decoded on a
 * background thread whose result is dropped if the row has been rebound by then; video thumbnails
 * load through Glide.
 */
package com.jalbedor.wifidirect.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FolderItem;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {
    
    public interface OnFolderClickListener {
        void onFolderClick(FolderItem folder);
        void onFolderSelected(FolderItem folder, boolean selected);
    }
    
    private List<FolderItem> folderList;
    private OnFolderClickListener listener;
    /**
     * Keyed by FolderItem.path, so two items with the same path share one selection state; after
     * setSelected it may also hold paths that are not in the list.
     */
    private java.util.Set<String> selectedFolders = new java.util.HashSet<>(); // 记录选中状态
    
    public FolderListAdapter(List<FolderItem> folderList, OnFolderClickListener listener) {
        // The given list is held as is here, while updateData stores a copy.
        this.folderList = folderList != null ? folderList : new ArrayList<>();
        this.listener = listener;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FolderItem folder = folderList.get(position);
        holder.bind(folder);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, java.util.List<Object> payloads) {
        // An empty payload list means a full bind, which the base overload forwards to the
        // two-argument bind; any payload, whatever its value, refreshes only the checkbox from
        // selectedFolders.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // 只更新选择状态，不重新绑定整个view
            FolderItem folder = folderList.get(position);
            boolean isSelected = selectedFolders.contains(folder.path);
            holder.checkbox.setChecked(isSelected);
        }
    }
    
    @Override
    public int getItemCount() {
        return folderList.size();
    }
    
    /**
     * 获取选中文件夹数量
     */
    public int getSelectedCount() {
        // Counts selected paths, which may include paths added through setSelected that no row
        // has.
        return selectedFolders.size();
    }
    
    /**
     * 全选/取消全选
     */
    public void toggleSelectAll() {
        // Everything counts as selected only when the set size equals the list size and the list
        // is non-empty: with 3 folders and 3 selected the call clears all, with 2 of 3 it selects
        // all 3, and an empty list stays empty.
        boolean isAllSelected = selectedFolders.size() == folderList.size() && folderList.size() > 0;
        
        if (isAllSelected) {
            // 取消全选
            selectedFolders.clear();
            // The listener hears one event per folder in both branches, so a list of 50 yields 50
            // onFolderSelected calls.
            for (FolderItem folder : folderList) {
                if (listener != null) {
                    listener.onFolderSelected(folder, false);
                }
            }
        } else {
            // 全选
            selectedFolders.clear();
            for (FolderItem folder : folderList) {
                selectedFolders.add(folder.path);
                if (listener != null) {
                    listener.onFolderSelected(folder, true);
                }
            }
        }
        
        // 使用payload更新选择状态，避免完全重新绑定
        notifyItemRangeChanged(0, folderList.size(), "selection_changed");
    }
    
    public void updateData(List<FolderItem> newFolderList) {
        // 创建新的列表，避免直接引用
        folderList = newFolderList != null ? new ArrayList<>(newFolderList) : new ArrayList<>();
        
        // 更新选中状态，移除不存在的项目
        java.util.Set<String> newPaths = new java.util.HashSet<>();
        // Selections whose path left the list are dropped, so after an update getSelectedCount
        // counts only paths that are still listed.
        for (FolderItem folder : folderList) {
            newPaths.add(folder.path);
        }
        selectedFolders.retainAll(newPaths); // 只保留存在的项目
        
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            // 如果出现异常，尝试重置状态
            folderList = new ArrayList<>(newFolderList != null ? newFolderList : new ArrayList<>());
            notifyDataSetChanged();
        }
    }
    

    
    /**
     * 清除所有选择状态
     */
    public void clearSelection() {
        // Every row rebinds only its checkbox through the payload path.
        selectedFolders.clear();
        notifyItemRangeChanged(0, folderList.size(), "selection_changed");
    }
    
    /**
     * 设置文件夹选择状态
     */
    public void setSelected(String folderPath, boolean selected) {
        // A null path is ignored; otherwise the set changes even when no row has that path, and
        // only the first row with a matching path is refreshed.
        if (folderPath == null) return;
        
        if (selected) {
            selectedFolders.add(folderPath);
        } else {
            selectedFolders.remove(folderPath);
        }
        
        // 找到对应位置并更新UI
        try {
            for (int i = 0; i < folderList.size(); i++) {
                if (i < folderList.size() && 
                    folderList.get(i) != null && 
                    folderPath.equals(folderList.get(i).path)) {
                    notifyItemChanged(i, "selection_changed");
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
        }
    }
    
    /**
     * Inner rather than static, because bind and the click handlers read and change the adapter's
     * selectedFolders and listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFolderIcon;
        ImageView ivThumbnail;
        TextView tvFolderName;
        TextView tvFileCount;
        ImageView ivArrow;
        CheckBox checkbox;
        
        ViewHolder(View itemView) {
            super(itemView);
            ivFolderIcon = itemView.findViewById(R.id.iv_folder_icon);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            tvFolderName = itemView.findViewById(R.id.tv_folder_name);
            tvFileCount = itemView.findViewById(R.id.tv_file_count);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
        
        /**
         * Runs on every full bind of a recycled holder, so each branch sets the icon and thumbnail
         * visibility for the new item instead of relying on the state the holder had before.
         */
        void bind(FolderItem folder) {
            tvFolderName.setText(folder.name);
            
            // 设置初始选中状态
            boolean isSelected = selectedFolders.contains(folder.path);
            checkbox.setChecked(isSelected);
            
            if (folder.isDirectory) {
                // 文件夹显示文件夹图标
                ivFolderIcon.setVisibility(View.VISIBLE);
                ivThumbnail.setVisibility(View.GONE);
                ivFolderIcon.setImageResource(R.drawable.ic_folder);
                ivArrow.setVisibility(View.VISIBLE);
                // 显示文件计数
                if (folder.fileCount > 0) {
                    tvFolderName.setText(folder.name + " (" + folder.fileCount + ")");
                }
            } else {
                // 文件显示缩略图或类型图标
                ivArrow.setVisibility(View.GONE);
                
                // Files other than images and videos get a fixed type icon, and any type not
                // listed uses the generic file icon.
                switch (folder.fileType) {
                    case IMAGE:
                        loadImageThumbnail(folder);
                        break;
                    case VIDEO:
                        loadVideoThumbnail(folder);
                        break;
                    case AUDIO:
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_audio_file);
                        break;
                    case DOCUMENT:
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_document);
                        break;
                    case PDF:
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_pdf);
                        break;
                    case ARCHIVE:
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_archive);
                        break;
                    case APK:
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_apk);
                        break;
                    case TEXT:
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_text);
                        break;
                    default:
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_file);
                        break;
                }
            }
            
            // 设置复选框状态
            checkbox.setChecked(selectedFolders.contains(folder.path));
            
            // 设置点击监听（只在第一次绑定时设置）
            if (itemView.getTag(R.id.click_listener_set) == null) {
                // 设置整个item的点击事件
                itemView.setOnClickListener(v -> {
                    FolderItem currentFolder = (FolderItem) v.getTag(R.id.current_folder);
                    if (currentFolder != null && listener != null) {
                        // A plain tap on a directory opens it instead of selecting it; a long
                        // press is how a directory gets selected.
                        if (currentFolder.isDirectory) {
                            listener.onFolderClick(currentFolder);
                        } else {
                            // 文件点击切换选择状态
                            boolean newSelected = !selectedFolders.contains(currentFolder.path);
                            if (newSelected) {
                                selectedFolders.add(currentFolder.path);
                            } else {
                                selectedFolders.remove(currentFolder.path);
                            }
                            // The set and the checkbox change here before the listener is told, so
                            // no notify call is needed for this row.
                            checkbox.setChecked(newSelected);
                            listener.onFolderSelected(currentFolder, newSelected);
                        }
                    }
                });
                
                // 设置长按点击事件
                itemView.setOnLongClickListener(v -> {
                    FolderItem currentFolder = (FolderItem) v.getTag(R.id.current_folder);
                    // Unlike a tap, a long press also selects directories, and returning true
                    // consumes the event so no tap follows it.
                    if (currentFolder != null && listener != null) {
                        // 长按切换选择状态
                        boolean newSelected = !selectedFolders.contains(currentFolder.path);
                        if (newSelected) {
                            selectedFolders.add(currentFolder.path);
                        } else {
                            selectedFolders.remove(currentFolder.path);
                        }
                        checkbox.setChecked(newSelected);
                        listener.onFolderSelected(currentFolder, newSelected);
                        return true; // 消费事件
                    }
                    return false;
                });
                
                // 设置复选框点击事件
                checkbox.setOnClickListener(v -> {
                    FolderItem currentFolder = (FolderItem) itemView.getTag(R.id.current_folder);
                    if (currentFolder != null) {
                        // The CheckBox has already toggled itself when onClick runs, so its new
                        // state is read and copied into the set.
                        boolean isChecked = checkbox.isChecked();
                        if (isChecked) {
                            selectedFolders.add(currentFolder.path);
                        } else {
                            selectedFolders.remove(currentFolder.path);
                        }
                        
                        if (listener != null) {
                            listener.onFolderSelected(currentFolder, isChecked);
                        }
                    }
                });
                
                // 标记已设置监听器
                itemView.setTag(R.id.click_listener_set, true);
            }
            
            // 设置当前folder信息
            itemView.setTag(R.id.current_folder, folder);
        }
        
        private void loadImageThumbnail(FolderItem folder) {
            // 避免重复加载相同的缩略图（此行可能刚显示过别的项，仍要换回缩略图）
            if (ivThumbnail.getTag() != null && ivThumbnail.getTag().equals(folder.path)) {
                ivFolderIcon.setVisibility(View.GONE);
                ivThumbnail.setVisibility(View.VISIBLE);
                return;
            }
            
            String imagePath = folder.path;
            ivFolderIcon.setVisibility(View.GONE);
            ivThumbnail.setVisibility(View.VISIBLE);
            
            // 异步加载缩略图，避免阻塞UI线程
            new Thread(() -> {
                try {
                    // decodeFile loads the full image, then extractThumbnail scales and crops it
                    // to 200 by 200; an unreadable file leaves no bitmap and ends with the
                    // placeholder icon.
                    android.graphics.Bitmap thumbnail = android.media.ThumbnailUtils.extractThumbnail(
                        android.graphics.BitmapFactory.decodeFile(imagePath), 
                        200, 200);
                    
                    // 回到主线程时此行若已绑定到别的项，结果丢弃
                    if (thumbnail != null) {
                        // 回到主线程更新UI
                        ivThumbnail.post(() -> {
                            // Compares by identity with the row's current item; the path tag is
                            // set only on success, so an image that failed is tried again on its
                            // next bind.
                            if (itemView.getTag(R.id.current_folder) != folder) return;
                            ivThumbnail.setImageBitmap(thumbnail);
                            ivThumbnail.setTag(folder.path);
                        });
                    } else {
                        // 缩略图生成失败，显示默认图标
                        ivThumbnail.post(() -> {
                            if (itemView.getTag(R.id.current_folder) != folder) return;
                            ivFolderIcon.setVisibility(View.VISIBLE);
                            ivThumbnail.setVisibility(View.GONE);
                            ivFolderIcon.setImageResource(R.drawable.ic_image_placeholder);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ivThumbnail.post(() -> {
                        if (itemView.getTag(R.id.current_folder) != folder) return;
                        ivFolderIcon.setVisibility(View.VISIBLE);
                        ivThumbnail.setVisibility(View.GONE);
                        ivFolderIcon.setImageResource(R.drawable.ic_image_placeholder);
                    });
                }
            }).start();
        }
        
        private void loadVideoThumbnail(FolderItem folder) {
            // 避免重复加载相同的缩略图（此行可能刚显示过别的项，仍要换回缩略图）
            if (ivThumbnail.getTag() != null && ivThumbnail.getTag().equals(folder.path)) {
                ivFolderIcon.setVisibility(View.GONE);
                ivThumbnail.setVisibility(View.VISIBLE);
                return;
            }
            
            // 检查Context是否有效
            android.content.Context context = itemView.getContext();
            if (context == null) {
                // 回退到默认图标
                ivFolderIcon.setVisibility(View.VISIBLE);
                ivThumbnail.setVisibility(View.GONE);
                ivFolderIcon.setImageResource(R.drawable.ic_video_file);
                return;
            }
            
            ivFolderIcon.setVisibility(View.GONE);
            ivThumbnail.setVisibility(View.VISIBLE);
            
            // 使用Glide加载视频缩略图，由Glide处理异步和缓存
            com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(folder.path)
                .centerCrop()
                .placeholder(R.drawable.ic_video_file)
                .error(R.drawable.ic_video_file)
                .into(ivThumbnail);
            
            // Set as soon as the request starts, before Glide finishes, so a rebind of the same
            // path keeps whatever the view now shows.
            ivThumbnail.setTag(folder.path);
        }
    }
}
