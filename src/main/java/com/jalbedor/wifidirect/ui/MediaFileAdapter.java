/*
 * Lists media files with a type icon and a formatted size, tracking selection by each FileItem's
 * id. Row taps, checkbox taps and toggleSelectAll all update `selectedFiles` and report to the
 * listener. updateData swaps the list and resets the selection.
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
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.ViewHolder> {
    private List<FileItem> mediaFiles;
    /**
     * Holds ids rather than FileItem objects, so the selection depends only on getId.
     */
    private Set<String> selectedFiles;
    private OnMediaSelectedListener listener;
    
    public interface OnMediaSelectedListener {
        void onMediaSelected(FileItem media, boolean isSelected);
    }
    
    public MediaFileAdapter(List<FileItem> mediaFiles, OnMediaSelectedListener listener) {
        // A null list becomes an empty one, so getItemCount and binding never see null.
        this.mediaFiles = mediaFiles != null ? mediaFiles : new ArrayList<>();
        this.selectedFiles = new HashSet<>();
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_file, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileItem media = mediaFiles.get(position);
        holder.bind(media);
    }
    
    @Override
    public int getItemCount() {
        return mediaFiles.size();
    }
    
    public int getSelectedCount() {
        return selectedFiles.size();
    }
    
    public void toggleSelectAll() {
        // Compares counts only. Example: 3 files with 3 selected clears the selection; otherwise
        // all 3 are selected. Every file gets a callback either way.
        if (selectedFiles.size() == mediaFiles.size()) {
            // 取消全选
            selectedFiles.clear();
            for (FileItem media : mediaFiles) {
                if (listener != null) {
                    listener.onMediaSelected(media, false);
                }
            }
        } else {
            // 全选
            selectedFiles.clear();
            for (FileItem media : mediaFiles) {
                selectedFiles.add(media.getId());
                if (listener != null) {
                    listener.onMediaSelected(media, true);
                }
            }
        }
        notifyDataSetChanged();
    }
    
    public void updateData(List<FileItem> newMediaFiles) {
        // The selection is cleared silently: no onMediaSelected(false) callbacks are sent for
        // files that were selected.
        this.mediaFiles = newMediaFiles != null ? newMediaFiles : new ArrayList<>();
        selectedFiles.clear();
        notifyDataSetChanged();
    }
    
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFileName;
        TextView tvFileInfo;
        ImageView ivFileIcon;
        CheckBox checkbox;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileInfo = itemView.findViewById(R.id.tv_file_info);
            ivFileIcon = itemView.findViewById(R.id.iv_file_icon);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
        
        void bind(FileItem media) {
            tvFileName.setText(media.getName());
            
            String fileInfo = formatFileSize(media.getSize());
            tvFileInfo.setText(fileInfo);
            
            // 设置不同类型的图标
            if (media.getType() == FileType.AUDIO) {
                // AUDIO and VIDEO get dedicated icons. Every other type falls back to the generic
                // file icon.
                ivFileIcon.setImageResource(R.drawable.ic_audio_file);
            } else if (media.getType() == FileType.VIDEO) {
                ivFileIcon.setImageResource(R.drawable.ic_video_file);
            } else {
                ivFileIcon.setImageResource(R.drawable.ic_file);
            }
            
            boolean isSelected = selectedFiles.contains(media.getId());
            // Reset on every bind so recycled rows show the right state.
            checkbox.setChecked(isSelected);
            
            itemView.setOnClickListener(v -> {
                // A row tap derives the new state from the set, then pushes it to the checkbox.
                boolean newState = !selectedFiles.contains(media.getId());
                if (newState) {
                    selectedFiles.add(media.getId());
                } else {
                    selectedFiles.remove(media.getId());
                }
                checkbox.setChecked(newState);
                
                if (listener != null) {
                    listener.onMediaSelected(media, newState);
                }
            });
            
            checkbox.setOnClickListener(v -> {
                // CheckBox flips its own checked state before the click listener runs, so
                // isChecked already holds the new state and the set simply follows it.
                boolean newState = ((CheckBox) v).isChecked();
                if (newState) {
                    selectedFiles.add(media.getId());
                } else {
                    selectedFiles.remove(media.getId());
                }
                
                if (listener != null) {
                    listener.onMediaSelected(media, newState);
                }
            });
        }
        
        private String formatFileSize(long size) {
            // Zero or negative sizes show as "0 B".
            if (size <= 0) return "0 B";
            if (size < 1024) return size + " B";
            // Two decimals. Example: 1536 gives "1.50 KB", and 1048576 reaches the next line as
            // "1.00 MB". The pattern follows the default locale's decimal separator.
            if (size < 1024 * 1024) return String.format("%.2f KB", (double) size / 1024);
            return String.format("%.2f MB", (double) size / (1024 * 1024));
        }
    }
}
