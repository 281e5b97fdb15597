/*
 * Linear list of selectable videos showing the name, a display-info line and a checkbox, with
 * selection kept as a set of video ids. Row taps and checkbox taps toggle one id and report to
 * OnVideoSelectedListener. toggleSelectAll does the same for every row and then rebinds the whole
 * list. Callers read the selection through getSelectedVideos, which returns a copy, and fetch
 * items with getVideoAt. updateData stores the new list by reference and drops the selection.
 */
package com.jalbedor.wifidirect.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.VideoItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 视频列表适配器
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    
    /**
     * Stored by reference in both the constructor and updateData, so the caller's list is the
     * adapter's data.
     */
    private List<VideoItem> videoList;
    private Set<String> selectedVideos;
    private OnVideoSelectedListener listener;
    
    public interface OnVideoSelectedListener {
        void onVideoSelected(VideoItem video, boolean isSelected);
    }
    
    public VideoListAdapter(List<VideoItem> videoList, OnVideoSelectedListener listener) {
        // 初始化为empty list而不是null
        this.videoList = videoList != null ? videoList : new ArrayList<>();
        this.selectedVideos = new HashSet<>();
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoItem video = videoList.get(position);
        holder.bind(video);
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
     * 获取选中的视频列表
     */
    public Set<String> getSelectedVideos() {
        // A copy, so changing the returned set does not change the adapter's selection.
        return new HashSet<>(selectedVideos);
    }
    
    /**
     * 获取指定位置的视频
     */
    public VideoItem getVideoAt(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position >= 0 && position < videoList.size()) {
            return videoList.get(position);
        }
        return null;
    }
    
    /**
     * 全选/取消全选
     */
    public void toggleSelectAll() {
        // Count-based check: 4 videos with 4 selected ids clears the set, and any other count
        // selects all 4. The listener is told once per video either way.
        if (selectedVideos.size() == videoList.size()) {
            // 当前全选，执行取消全选
            selectedVideos.clear();
            for (VideoItem video : videoList) {
                if (listener != null) {
                    listener.onVideoSelected(video, false);
                }
            }
        } else {
            // 当前非全选，执行全选
            selectedVideos.clear();
            for (VideoItem video : videoList) {
                selectedVideos.add(video.id);
                if (listener != null) {
                    listener.onVideoSelected(video, true);
                }
            }
        }
        // Rebinds every row so each checkbox reflects the new set.
        notifyDataSetChanged();
    }
    
    /**
     * 安全更新数据列表，处理null情况
     */
    public void updateData(List<VideoItem> newVideoList) {
        // 处理newVideoList为null的情况
        this.videoList = newVideoList != null ? newVideoList : new ArrayList<>();
        // Old ids are cleared because they belong to the previous list.
        selectedVideos.clear();
        notifyDataSetChanged();
    }
    
    /**
     * ViewHolder类
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvVideoName;
        TextView tvVideoInfo;
        ImageView ivVideoThumbnail;
        CheckBox checkbox;
        
        ViewHolder(View itemView) {
            super(itemView);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            tvVideoInfo = itemView.findViewById(R.id.tv_video_info);
            ivVideoThumbnail = itemView.findViewById(R.id.iv_video_thumbnail);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
        
        /**
         * Runs on every bind and replaces both listeners, each capturing this video, so a recycled
         * row acts on the video it shows now. video must be non-null.
         */
        void bind(VideoItem video) {
            tvVideoName.setText(video.name);
            tvVideoInfo.setText(video.getDisplayInfo());
            
            // 设置选择状态
            boolean isSelected = selectedVideos.contains(video.id);
            checkbox.setChecked(isSelected);
            
            // 设置点击事件
            itemView.setOnClickListener(v -> {
                boolean newSelectedState = !selectedVideos.contains(video.id);
                if (newSelectedState) {
                    selectedVideos.add(video.id);
                } else {
                    selectedVideos.remove(video.id);
                }
                checkbox.setChecked(newSelectedState);
                if (listener != null) {
                    listener.onVideoSelected(video, newSelectedState);
                }
            });
            
            checkbox.setOnClickListener(v -> {
                // CheckBox has already toggled itself before the click callback, so isChecked is
                // the new state.
                boolean isChecked = checkbox.isChecked();
                if (isChecked) {
                    selectedVideos.add(video.id);
                } else {
                    selectedVideos.remove(video.id);
                }
                if (listener != null) {
                    listener.onVideoSelected(video, isChecked);
                }
            });
        }
    }
}
