/*
 * Displays a caller-supplied list of image Uris as selectable cells. Tapping a cell flips its Uri
 * in `selectedImages` and reports the new state to the listener. toggleSelectAll flips the whole
 * list at once.
 */
package com.jalbedor.wifidirect.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalbedor.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 图片列表适配器
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {
    /**
     * Held by reference. If the caller changes this list, it must also refresh the adapter.
     */
    private List<Uri> images;
    /**
     * Keyed by Uri equality, so duplicate Uris in the list share one selection state.
     */
    private Set<Uri> selectedImages = new HashSet<>();
    private OnImageSelectedListener listener;
    
    public interface OnImageSelectedListener {
        void onImageSelected(Uri imageUri, boolean isSelected);
    }
    
    public ImageListAdapter(List<Uri> images, OnImageSelectedListener listener) {
        this.images = images;
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The Uri is passed straight to Glide, which resolves it through its own loaders.
        Uri imageUri = images.get(position);
        
        Glide.with(holder.itemView.getContext())
                .load(imageUri)
                .centerCrop()
                .placeholder(R.drawable.ic_image_placeholder)
                .into(holder.ivImage);
        
        boolean isSelected = selectedImages.contains(imageUri);
        // Reset on each bind so a recycled cell does not keep a stale check.
        holder.checkbox.setChecked(isSelected);
        
        holder.itemView.setOnClickListener(v -> {
            // Reads the set at click time, so the toggle stays correct after toggleSelectAll.
            boolean newState = !selectedImages.contains(imageUri);
            if (newState) {
                selectedImages.add(imageUri);
            } else {
                selectedImages.remove(imageUri);
            }
            holder.checkbox.setChecked(newState);
            
            if (listener != null) {
                listener.onImageSelected(imageUri, newState);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return images.size();
    }
    
    /**
     * 切换全选
     */
    public void toggleSelectAll() {
        // Decided by count. Example: 5 images with 5 selected clears the selection; with 2
        // selected, all 5 become selected. Every image gets a callback, including those whose
        // state did not change.
        if (selectedImages.size() == images.size()) {
            selectedImages.clear();
            for (Uri uri : images) {
                if (listener != null) {
                    listener.onImageSelected(uri, false);
                }
            }
        } else {
            selectedImages.clear();
            for (Uri uri : images) {
                selectedImages.add(uri);
                if (listener != null) {
                    listener.onImageSelected(uri, true);
                }
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * 获取已选图片
     */
    public Set<Uri> getSelectedImages() {
        // Returns a copy, so callers cannot alter the adapter's selection.
        return new HashSet<>(selectedImages);
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        CheckBox checkbox;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }
}
