/*
 * Grid of selectable videos. Each cell shows a Glide-loaded thumbnail, the name, a formatted
 * duration and a checkbox, and selection is kept as a set of video ids rather than on the items.
 * Selection changes come from cell taps, checkbox taps, toggleSelectAll, clearSelection and
 * setSelected; the first three also report to OnVideoSelectedListener. Refreshes after a selection
 * change use the "selection_changed" payload, which the three-argument onBindViewHolder handles by
 * updating only the checkbox, so thumbnails are not rebound. updateData replaces the list and
 * clears the selection, posting that work to the main thread when a listener is set.
 */
package com.jalbedor.wifidirect.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalbedor.R;
import com.jalbedor.wifidirect.model.VideoItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 视频缩略图网格适配器
 */
public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.ViewHolder> {
    
    /**
     * The constructor keeps the caller's list by reference, while updateData stores a copy.
     */
    private List<VideoItem> videoList;
    /**
     * Ids of selected videos. setSelected can add an id that no listed video has, and it stays
     * until a clear.
     */
    private Set<String> selectedVideos;
    private OnVideoSelectedListener listener;
    
    public interface OnVideoSelectedListener {
        void onVideoSelected(VideoItem video, boolean isSelected);
    }
    
    public VideoGridAdapter(List<VideoItem> videoList, OnVideoSelectedListener listener) {
        // 初始化为empty list而不是null
        this.videoList = videoList != null ? videoList : new ArrayList<>();
        this.selectedVideos = new HashSet<>();
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_grid, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoItem video = videoList.get(position);
        holder.bind(video);
    }
    
    /**
     * RecyclerView may merge several queued payloads into this list. Only the "selection_changed"
     * string is acted on; any other payload leaves the cell as it is.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // 增量更新，payloads 为空时完整绑定
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // 只更新选择状态
            VideoItem video = videoList.get(position);
            for (Object payload : payloads) {
                if ("selection_changed".equals(payload)) {
                    boolean isSelected = selectedVideos.contains(video.id);
                    holder.checkbox.setChecked(isSelected);
                }
            }
        }
    }
    
    @Override
    public int getItemCount() {
        return videoList.size();
    }
    
    /**
     * 获取选中的视频数量
     */
    public int getSelectedCount() {
        return selectedVideos.size();
    }
    
    /**
     * 全选/取消全选
     */
    public void toggleSelectAll() {
        // "All selected" is judged by count alone. With 5 videos and 5 ids in the set, everything
        // is cleared and the listener gets false for each non-null video. With 4 of 5, the set is
        // rebuilt and the listener gets true for every video with a non-null id.
        if (selectedVideos.size() == videoList.size()) {
            // 当前全选，执行取消全选
            selectedVideos.clear();
            // 通知回调所有项已取消选中
            for (VideoItem video : videoList) {
                // 确保video不为null
                if (video != null) {
                    if (listener != null) {
                        listener.onVideoSelected(video, false);
                    }
                }
            }
        } else {
            // 当前非全选，执行全选
            selectedVideos.clear();
            // 先选中所有项
            for (VideoItem video : videoList) {
                // 确保video和id都不为null
                if (video != null && video.id != null) {
                    selectedVideos.add(video.id);
                    // 通知回调
                    if (listener != null) {
                        listener.onVideoSelected(video, true);
                    }
                }
            }
        }
        // 使用notifyItemRangeChanged优化通知
        notifyItemRangeChanged(0, videoList.size(), "selection_changed");
    }
    
    /**
     * 安全更新数据列表，处理null情况
     */
    public void updateData(List<VideoItem> newVideoList) {
        // 处理newVideoList为null的情况
        List<VideoItem> newList = newVideoList != null ? new ArrayList<>(newVideoList) : new ArrayList<>();
        // 有监听器时投递到主线程刷新
        if (listener != null) {
            // When a listener is set the swap and the refresh are posted to the main thread
            // together, so updateData may be called from a background loader.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Until this posted task runs, getItemCount and binding still use the old list and
                // old selection. Swapping, clearing and notifying in one task keeps them
                // consistent with each other.
                this.videoList = newList;
                selectedVideos.clear();
                notifyDataSetChanged();
            });
        } else {
            // Without a listener the update happens on the calling thread, which has to be the
            // main thread for notifyDataSetChanged.
            this.videoList = newList;
            selectedVideos.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * 清空选中的视频
     */
    public void clearSelection() {
        // The listener is not told about the ids removed here; only the checkboxes are refreshed
        // through the payload.
        selectedVideos.clear();
        notifyItemRangeChanged(0, videoList.size(), "selection_changed");
    }

    /**
     * 手动设置某个视频的选中状态并通知UI刷新（若列表中存在）
     */
    public void setSelected(String videoId, boolean selected) {
        // The set changes even when no video in the list has this id. Only the first matching
        // position is refreshed, and the listener is not called.
        if (videoId == null) return;
        if (selected) {
            selectedVideos.add(videoId);
        } else {
            selectedVideos.remove(videoId);
        }
        // 查找索引并刷新该项，走增量更新以更新复选框
        for (int i = 0; i < videoList.size(); i++) {
            VideoItem item = videoList.get(i);
            if (item != null && item.id != null && item.id.equals(videoId)) {
                notifyItemChanged(i, "selection_changed");
                break;
            }
        }
    }
    
    /**
     * ViewHolder类
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvVideoName;
        TextView tvDuration;
        CheckBox checkbox;
        
        ViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_video_thumbnail);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
        
        /**
         * Full bind, reached from both onBindViewHolder overloads when there is no payload.
         */
        void bind(VideoItem video) {
            // 安全检查video对象是否为null
            if (video == null) {
                // A null entry gets placeholder text and an unchecked box. The image view is not
                // touched, and the cleared current_video tag makes clicks do nothing.
                tvVideoName.setText("未知视频");
                tvDuration.setText("00:00");
                checkbox.setChecked(false);
                // 点击不再作用于此行之前显示的视频
                itemView.setTag(R.id.current_video, null);
                return;
            }
            
            // 设置视频名称，安全检查
            tvVideoName.setText(video.name != null ? video.name : "未知视频");
            // 设置视频时长
            tvDuration.setText(formatDuration(video.duration));
            
            // 仅当视频ID变化时重新加载缩略图，避免重复加载
            if (video.id != null && (itemView.getTag() == null || !itemView.getTag().equals(video.id))) {
                // The untagged itemView tag holds the id whose thumbnail was last requested for
                // this cell. Rebinding the same video skips Glide, and a null id starts no load.
                loadVideoThumbnail(video);
                itemView.setTag(video.id);
            }
            
            // 设置选择状态，安全检查id
            boolean isSelected = video.id != null && selectedVideos.contains(video.id);
            checkbox.setChecked(isSelected);
            
            // 设置点击事件，避免重复设置
            if (itemView.getTag(R.id.click_listener_set) == null) {
                // Listeners are attached once per cell, marked by the click_listener_set tag. They
                // read the video from the current_video tag at click time rather than capturing
                // it, so they act on whatever the cell is bound to now.
                itemView.setOnClickListener(v -> {
                    VideoItem currentVideo = (VideoItem) v.getTag(R.id.current_video);
                    if (currentVideo != null && currentVideo.id != null) {
                        // The new state is taken from the set rather than the checkbox, and the
                        // checkbox is then set to match.
                        boolean newSelectedState = !selectedVideos.contains(currentVideo.id);
                        if (newSelectedState) {
                            selectedVideos.add(currentVideo.id);
                        } else {
                            selectedVideos.remove(currentVideo.id);
                        }
                        checkbox.setChecked(newSelectedState);
                        // 安全检查listener
                        if (listener != null) {
                            listener.onVideoSelected(currentVideo, newSelectedState);
                        }
                    }
                });
                
                checkbox.setOnClickListener(v -> {
                    VideoItem currentVideo = (VideoItem) itemView.getTag(R.id.current_video);
                    if (currentVideo != null && currentVideo.id != null) {
                        // CheckBox has already flipped its own checked state before onClick runs,
                        // so isChecked is the new value.
                        boolean isChecked = checkbox.isChecked();
                        if (isChecked) {
                            selectedVideos.add(currentVideo.id);
                        } else {
                            selectedVideos.remove(currentVideo.id);
                        }
                        // 安全检查listener
                        if (listener != null) {
                            listener.onVideoSelected(currentVideo, isChecked);
                        }
                    }
                });
                
                itemView.setTag(R.id.click_listener_set, true);
            }
            
            // 确保点击事件能获取到正确的视频对象
            itemView.setTag(R.id.current_video, video);
        }
        
        private void loadVideoThumbnail(VideoItem video) {
            // 安全检查context
            if (itemView.getContext() != null) {
                // Glide loads a still frame from video.path as a bitmap, and the video icon shows
                // while loading and when decoding fails. Glide.with(context) ties the request to
                // that context's lifecycle.
                Glide.with(itemView.getContext())
                        .asBitmap()
                        .load(video.path)
                        .centerCrop()
                        .placeholder(R.drawable.ic_video_file)
                        .error(R.drawable.ic_video_file)
                        .into(ivThumbnail);
            } else {
                // 如果context为null，设置默认图标
                ivThumbnail.setImageResource(R.drawable.ic_video_file);
            }
        }
        
        /**
         * Duration is in milliseconds. For example, 3725000 ms is 3725 s, which is 62 min 5 s,
         * which is 1 h 2 min 5 s, shown as "01:02:05". 65000 ms becomes "01:05". Zero or below
         * gives the unknown-duration label.
         */
        private String formatDuration(long duration) {
            if (duration <= 0) {
                return "未知时长";
            }
            long seconds = duration / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            
            // 格式化时长显示
            if (minutes >= 60) {
                long hours = minutes / 60;
                minutes = minutes % 60;
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                return String.format("%02d:%02d", minutes, seconds);
            }
        }
    }
}
