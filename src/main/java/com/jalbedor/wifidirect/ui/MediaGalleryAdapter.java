/*
 * Builds a grid of the device's images and videos grouped into one section per calendar day, where
 * each section is a full-width header row followed by its media cells while it is expanded.
 * reloadData queries MediaStore for images and then videos, buckets the rows by their formatted
 * local date, sorts items and sections newest first, and expands each section. Adapter positions
 * are never stored: getItemViewType, onBindViewHolder, getItemCount and getHeaderPositionForFolder
 * each walk the folders in the same order (header, its images, then its videos, with media counted
 * only for expanded folders), so they must stay in step. Selection lives in shared sets that
 * header checkboxes, cell taps and toggleSelectAll change, reporting each change to the listener
 * and then rebinding.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalbedor.R;
import com.jalbedor.wifidirect.model.ImageFolder;
import com.jalbedor.wifidirect.model.ImageItem;
import com.jalbedor.wifidirect.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * A header row per folder; images and videos both use TYPE_MEDIA and share one cell layout and
     * holder class.
     */
    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_MEDIA = 1;
    
    private Context context;
    private List<ImageFolder> folders = new ArrayList<>();
    /**
     * Holds folder paths, which are the date labels; a folder's media rows exist in the adapter
     * only while its path is in this set.
     */
    private Set<String> expandedFolders = new HashSet<>(); // 展开的文件夹
    private Set<String> selectedFolders = new HashSet<>();
    /**
     * The item objects held by the folders that are currently selected; the public getters hand
     * out copies of these sets.
     */
    private Set<ImageItem> selectedImages = new HashSet<>();
    private Set<VideoItem> selectedVideos = new HashSet<>();
    private OnMediaSelectedListener listener;
    
    public interface OnMediaSelectedListener {
        void onFolderSelected(ImageFolder folder);
        void onImageSelected(ImageItem image, boolean selected);
        void onVideoSelected(VideoItem video, boolean selected);
    }
    
    /**
     * The context is used for inflating rows, for content resolver queries and for Glide; listener
     * may be null, and each callback site checks for that.
     */
    public MediaGalleryAdapter(Context context, OnMediaSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // 设置 SpanSizeLookup，使文件夹头部占满整行
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // The cast above throws ClassCastException for any manager that is not a
        // GridLayoutManager; null only means no layout manager is set yet.
        if (layoutManager != null) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int itemViewType = getItemViewType(position);
                    // A header fills the row only when the grid's span count is 4; each media cell
                    // takes one column.
                    return (itemViewType == TYPE_FOLDER) ? 4 : 1; // 文件夹头部占4列，媒体项占1列
                }
            });
        }
    }
    
    /**
     * Runs the MediaStore queries synchronously on the calling thread, then does a full notify
     * because every position may have moved.
     */
    public void reloadData() {
        loadMediaFolders();
        notifyDataSetChanged();
    }
    
    private void loadMediaFolders() {
        // 加载图片和视频，按日期分组
        Map<String, ImageFolder> folderMap = new HashMap<>();

        // 加载图片并按日期分组
        loadImages(folderMap);

        // 加载视频并按日期分组
        loadVideos(folderMap);

        // 转换为列表
        folders.clear();
        // HashMap iteration order is arbitrary, so the folder list is sorted below, and each
        // folder's images and videos are sorted newest first because both loaders add into the
        // same folders.
        folders.addAll(folderMap.values());

        // 对每个文件夹内的图片和视频按日期降序排列（最新的在前面）
        for (ImageFolder folder : folders) {
            // 排序图片
            folder.images.sort((a, b) -> Long.compare(b.dateModified, a.dateModified));
            // 排序视频
            folder.videos.sort((a, b) -> Long.compare(b.dateModified, a.dateModified));
        }

        // 对文件夹按日期降序排列（最新的在前面）
        folders.sort((a, b) -> {
            // 获取文件夹的最新日期
            long aDate = 0;
            // After the per-folder sort, element 0 of each list is that folder's newest item, so a
            // folder's key is the larger of the two heads (images head 500 and videos head 700
            // give 700); an empty folder counts as 0 and sorts last.
            if (!a.images.isEmpty()) {
                aDate = Math.max(aDate, a.images.get(0).dateModified);
            }
            if (!a.videos.isEmpty()) {
                aDate = Math.max(aDate, a.videos.get(0).dateModified);
            }

            long bDate = 0;
            if (!b.images.isEmpty()) {
                bDate = Math.max(bDate, b.images.get(0).dateModified);
            }
            if (!b.videos.isEmpty()) {
                bDate = Math.max(bDate, b.videos.get(0).dateModified);
            }

            // Comparing b before a gives newest folders first.
            return Long.compare(bDate, aDate); // 降序
        });

        // 预展开所有文件夹
        expandedFolders.clear();
        // Each reload resets collapse state, so any folder the user collapsed comes back expanded.
        for (ImageFolder folder : folders) {
            if (folder.path != null) {
                expandedFolders.add(folder.path);
            }
        }
    }

    /**
     * Adds one ImageItem per image row into the day folder for its modification date. A
     * SecurityException or a null cursor returns with the map unchanged, and rows whose DATA path
     * no longer exists on disk are skipped.
     */
    private void loadImages(Map<String, ImageFolder> folderMap) {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED
        };

        // 按修改时间降序排列（最新的在前面）
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, sortOrder
            );
        } catch (SecurityException e) {
            // 权限不足，返回空
            return;
        }

        // ContentResolver.query may return null, for example when the provider is unavailable.
        if (cursor == null) return;

        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));

                // 检查文件是否存在
                File file = new File(path);
                if (!file.exists()) continue;

                // 格式化日期为 "yyyy年MM月dd日"
                String dateStr = new java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.getDefault()).format(new java.util.Date(dateModified * 1000));

                // 按日期分组
                if (!folderMap.containsKey(dateStr)) {
                    // DATE_MODIFIED is in seconds, hence the multiplication by 1000 above; the
                    // label is formatted in the default time zone and locale, and the same label
                    // is used for both constructor arguments, so images and videos of one local
                    // day land in one folder.
                    folderMap.put(dateStr, new ImageFolder(dateStr, dateStr));
                }

                ImageFolder folder = folderMap.get(dateStr);
                ImageItem image = new ImageItem();
                image.path = path;
                image.name = name;
                image.size = size;
                image.dateModified = dateModified;
                folder.images.add(image);
            }
        } finally {
            // Closing in finally also covers getColumnIndexOrThrow throwing on a missing column.
            cursor.close();
        }
    }

    /**
     * Mirrors loadImages for the video table, filling the same map so a day's videos join that
     * day's images, and also reads DURATION, which formatDuration treats as milliseconds.
     */
    private void loadVideos(Map<String, ImageFolder> folderMap) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION
        };

        // 按修改时间降序排列（最新的在前面）
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, sortOrder
            );
        } catch (SecurityException e) {
            // 权限不足，返回空
            return;
        }

        if (cursor == null) return;

        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                // 检查文件是否存在
                File file = new File(path);
                if (!file.exists()) continue;

                // 格式化日期为 "yyyy年MM月dd日"
                String dateStr = new java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.getDefault()).format(new java.util.Date(dateModified * 1000));

                // 按日期分组
                if (!folderMap.containsKey(dateStr)) {
                    folderMap.put(dateStr, new ImageFolder(dateStr, dateStr));
                }

                ImageFolder folder = folderMap.get(dateStr);
                VideoItem video = new VideoItem();
                video.path = path;
                video.name = name;
                video.size = size;
                video.dateModified = dateModified;
                video.duration = duration;
                folder.videos.add(video);
            }
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Walks folders in order: each header takes one position and an expanded folder's media take
     * the next images+videos positions. Example: folder A expanded with 2 images and 1 video, then
     * B: position 0 is A's header, 1 to 3 are media, 4 is B's header. Positions past the end fall
     * through to TYPE_FOLDER.
     */
    @Override
    public int getItemViewType(int position) {
        int count = 0;
        for (ImageFolder folder : folders) {
            if (count == position) {
                return TYPE_FOLDER;
            }
            count++;
            
            if (expandedFolders.contains(folder.path)) {
                int mediaCount = folder.images.size() + folder.videos.size();
                // count has already moved past the header, so this folder's media occupy count up
                // to count+mediaCount-1.
                if (position < count + mediaCount) {
                    return TYPE_MEDIA;
                }
                count += mediaCount;
            }
        }
        return TYPE_FOLDER;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_FOLDER gets the media layout.
        if (viewType == TYPE_FOLDER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_image_folder, parent, false);
            return new FolderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_media_grid, parent, false);
            return new MediaViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Repeats the getItemViewType walk, putting a folder's images before its videos; the casts
        // hold only while both walks agree on which positions are headers.
        int count = 0;
        for (ImageFolder folder : folders) {
            if (count == position) {
                ((FolderViewHolder) holder).bind(folder);
                return;
            }
            count++;
            
            if (expandedFolders.contains(folder.path)) {
                for (ImageItem image : folder.images) {
                    if (count == position) {
                        ((MediaViewHolder) holder).bindImage(image);
                        return;
                    }
                    count++;
                }
                for (VideoItem video : folder.videos) {
                    if (count == position) {
                        ((MediaViewHolder) holder).bindVideo(video);
                        return;
                    }
                    count++;
                }
            }
        }
    }
    
    @Override
    public int getItemCount() {
        // One row per header plus the media of expanded folders.
        int count = folders.size();
        for (ImageFolder folder : folders) {
            if (expandedFolders.contains(folder.path)) {
                count += folder.images.size() + folder.videos.size();
            }
        }
        return count;
    }
    
    /**
     * Returns the header's adapter position by the same walk, or -1 when no folder has that path;
     * a header's position does not depend on its own expansion, only on the folders above it.
     */
    public int getHeaderPositionForFolder(String folderPath) {
        int position = 0;
        for (ImageFolder folder : folders) {
            if (folder.path != null && folder.path.equals(folderPath)) {
                return position;
            }
            position++;
            if (expandedFolders.contains(folder.path)) {
                position += folder.images.size() + folder.videos.size();
            }
        }
        return -1;
    }
    
    // 文件夹ViewHolder
    class FolderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lookups that may return null are checked where used, except tvFolderName and checkBox,
         * which bind uses directly.
         */
        TextView tvFolderName;
        TextView tvFolderCount;
        CheckBox checkBox;
        ImageView ivCover;
        ImageView ivArrow;
        
        FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvFolderName = itemView.findViewById(R.id.tv_name);
            tvFolderCount = itemView.findViewById(R.id.tv_count);
            checkBox = itemView.findViewById(R.id.checkbox_folder);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
            
            // 隐藏不需要的控件
            if (ivCover != null) {
                // The cover image is hidden; headers show only text, checkbox and arrow.
                ivCover.setVisibility(View.GONE);
            }
        }
        
        void bind(ImageFolder folder) {
            // Header text is the date label with the folder's total in parentheses, which is also
            // the value compared against the selected count below.
            int totalCount = folder.getTotalCount();
            tvFolderName.setText(folder.name + " (" + totalCount + ")");
            
            // 隐藏单独的count显示，因为已经合并到名称中
            if (tvFolderCount != null) {
                tvFolderCount.setVisibility(View.GONE);
            }
            
            // 检查文件夹中有多少条目被选中
            int selectedCount = 0;
            
            // Counts the folder's items found in the selection sets to choose one of three
            // checkbox looks: none, all, or partial.
            for (ImageItem image : folder.images) {
                if (selectedImages.contains(image)) {
                    selectedCount++;
                }
            }
            
            for (VideoItem video : folder.videos) {
                if (selectedVideos.contains(video)) {
                    selectedCount++;
                }
            }
            
            // 移除之前的监听器避免无限循环
            checkBox.setOnCheckedChangeListener(null);
            
            // 设置复选框状态和样式
            if (selectedCount == 0) {
                // 没有选中项目
                checkBox.setChecked(false);
                checkBox.setBackgroundResource(R.drawable.bg_checkbox);
            } else if (selectedCount == totalCount) {
                // 所有项目都被选中
                checkBox.setChecked(true);
                checkBox.setBackgroundResource(R.drawable.bg_checkbox);
            } else {
                // 部分项目被选中
                checkBox.setChecked(false);
                // A partial folder is shown unchecked with a different background, so tapping it
                // checks the box and the listener below selects every item in the folder.
                checkBox.setBackgroundResource(R.drawable.ic_checkbox_partial);
            }
            
            // 文件夹复选框选择监听器
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is called only for items whose selection actually changes, so
                    // it never gets a repeat add or remove; the full refresh afterwards rebinds
                    // every header and cell to match the sets.
                    if (isChecked) {
                        // 选择所有项目
                        selectedFolders.add(folder.path);
                        for (ImageItem image : folder.images) {
                            if (!selectedImages.contains(image)) {
                                selectedImages.add(image);
                                if (listener != null) {
                                    listener.onImageSelected(image, true);
                                }
                            }
                        }
                        for (VideoItem video : folder.videos) {
                            if (!selectedVideos.contains(video)) {
                                selectedVideos.add(video);
                                if (listener != null) {
                                    listener.onVideoSelected(video, true);
                                }
                            }
                        }
                    } else {
                        // 取消选择所有项目
                        selectedFolders.remove(folder.path);
                        for (ImageItem image : folder.images) {
                            if (selectedImages.contains(image)) {
                                selectedImages.remove(image);
                                if (listener != null) {
                                    listener.onImageSelected(image, false);
                                }
                            }
                        }
                        for (VideoItem video : folder.videos) {
                            if (selectedVideos.contains(video)) {
                                selectedVideos.remove(video);
                                if (listener != null) {
                                    listener.onVideoSelected(video, false);
                                }
                            }
                        }
                    }
                    // 刷新列表以更新所有复选框状态
                    notifyDataSetChanged();
                }
            });
            
            // 180 degrees marks an expanded folder and 0 a collapsed one; the click handler below
            // sets the same values.
            if (ivArrow != null) {
                boolean isExpanded = expandedFolders.contains(folder.path);
                ivArrow.setRotation(isExpanded ? 180 : 0);
            }
            
            itemView.setOnClickListener(v -> {
                // The position is looked up at click time, not captured at bind, because expanding
                // or collapsing folders above shifts it. For a header at 4 with 3 items,
                // collapsing removes positions 5 to 7.
                int position = getHeaderPositionForFolder(folder.path);
                if (position == -1) {
                    return; // 文件夹不在列表中
                }
                
                // 计算此文件夹中的项目数
                int mediaCount = folder.images.size() + folder.videos.size();
                boolean isExpanded = expandedFolders.contains(folder.path);
                
                // The expanded set is changed before each ranged notify so getItemCount already
                // matches the change RecyclerView is told about; an IndexOutOfBoundsException
                // falls back to a full refresh.
                try {
                    if (isExpanded) {
                        expandedFolders.remove(folder.path);
                        // 只删除此文件夹的项目
                        notifyItemRangeRemoved(position + 1, mediaCount);
                        if (ivArrow != null) {
                            ivArrow.setRotation(0); // 收起时旋转
                        }
                    } else {
                        expandedFolders.add(folder.path);
                        // 只插入此文件夹的项目
                        notifyItemRangeInserted(position + 1, mediaCount);
                        if (ivArrow != null) {
                            ivArrow.setRotation(180); // 展开时旋转
                        }
                    }
                    // 通知列表项的位置已更改，应更新
                    notifyItemChanged(position);
                } catch (IndexOutOfBoundsException e) {
                    // 处理索引超出范围异常
                    notifyDataSetChanged();
                }
            });
        }
    }
    
    // 媒体ViewHolder
    class MediaViewHolder extends RecyclerView.ViewHolder {
        /**
         * tvDuration is shown for videos and hidden for images; one holder can be bound to either
         * kind as it is recycled.
         */
        ImageView ivThumbnail;
        CheckBox checkBox;
        TextView tvDuration;
        
        MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            checkBox = itemView.findViewById(R.id.checkbox);
            tvDuration = itemView.findViewById(R.id.tv_duration);
        }
        
        void bindImage(ImageItem image) {
            // Glide loads the file path and replaces any earlier request on this recycled
            // ImageView.
            Glide.with(context)
                    .load(image.path)
                    .centerCrop()
                    .into(ivThumbnail);
            
            // The checkbox mirrors the set on each bind, and the click listener is replaced on
            // each bind so it acts on the item now shown.
            checkBox.setChecked(selectedImages.contains(image));
            // Hidden here because a recycled holder may still be showing a video's duration.
            tvDuration.setVisibility(View.GONE);
            
            // Tapping flips membership and reports the new state; the full refresh is what updates
            // the parent header's three-state checkbox.
            itemView.setOnClickListener(v -> {
                boolean isSelected = !selectedImages.contains(image);
                if (isSelected) {
                    selectedImages.add(image);
                } else {
                    selectedImages.remove(image);
                }
                checkBox.setChecked(isSelected);
                if (listener != null) {
                    listener.onImageSelected(image, isSelected);
                }
                // 更新父文件夹复选框状态
                notifyDataSetChanged();
            });
        }
        
        /**
         * Same as bindImage, but uses the video selection set and shows the duration text.
         */
        void bindVideo(VideoItem video) {
            Glide.with(context)
                    .load(video.path)
                    .centerCrop()
                    .into(ivThumbnail);
            
            checkBox.setChecked(selectedVideos.contains(video));
            
            // 显示视频时长
            tvDuration.setVisibility(View.VISIBLE);
            tvDuration.setText(formatDuration(video.duration));
            
            itemView.setOnClickListener(v -> {
                boolean isSelected = !selectedVideos.contains(video);
                if (isSelected) {
                    selectedVideos.add(video);
                } else {
                    selectedVideos.remove(video);
                }
                checkBox.setChecked(isSelected);
                if (listener != null) {
                    listener.onVideoSelected(video, isSelected);
                }
                // 更新父文件夹复选框状态
                notifyDataSetChanged();
            });
        }
        
        /**
         * Converts milliseconds to minutes and zero-padded seconds with no hour part: 125000 gives
         * 2:05 and 3725000 gives 62:05.
         */
        private String formatDuration(long durationMs) {
            long seconds = durationMs / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format("%d:%02d", minutes, seconds);
        }
    }
    
    /**
     * When the number of selected items equals the total number of items across the folders,
     * clears everything; otherwise adds every missing item. In both cases the listener is called
     * once per changed item.
     */
    public void toggleSelectAll() {
        int totalItems = 0;
        for (ImageFolder folder : folders) {
            totalItems += folder.getTotalCount();
        }
        
        if (selectedImages.size() + selectedVideos.size() == totalItems) {
            // 已全选时取消全选，先复制已选项以便逐个通知监听器
            List<ImageItem> imagesCopy = new ArrayList<>(selectedImages);
            List<VideoItem> videosCopy = new ArrayList<>(selectedVideos);
            
            selectedImages.clear();
            selectedVideos.clear();
            selectedFolders.clear();
            
            // 通知监听器
            for (ImageItem image : imagesCopy) {
                if (listener != null) {
                    listener.onImageSelected(image, false);
                }
            }
            for (VideoItem video : videosCopy) {
                if (listener != null) {
                    listener.onVideoSelected(video, false);
                }
            }
            
            notifyDataSetChanged();
        } else {
            // 选择所有项目
            for (ImageFolder folder : folders) {
                selectedFolders.add(folder.path);
                for (ImageItem image : folder.images) {
                    if (!selectedImages.contains(image)) {
                        selectedImages.add(image);
                        if (listener != null) {
                            listener.onImageSelected(image, true);
                        }
                    }
                }
                for (VideoItem video : folder.videos) {
                    if (!selectedVideos.contains(video)) {
                        selectedVideos.add(video);
                        if (listener != null) {
                            listener.onVideoSelected(video, true);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Unlike toggleSelectAll, clears without calling the listener for any item.
     */
    public void clearSelection() {
        selectedImages.clear();
        selectedVideos.clear();
        selectedFolders.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Returns a copy, so callers cannot change the adapter's selection through it.
     */
    public Set<ImageItem> getSelectedImages() {
        return new HashSet<>(selectedImages);
    }
    
    public Set<VideoItem> getSelectedVideos() {
        return new HashSet<>(selectedVideos);
    }
}
