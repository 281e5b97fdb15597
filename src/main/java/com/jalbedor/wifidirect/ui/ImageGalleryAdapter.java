/*
 * Shows the device's images as a flattened list of folder headers. Each expanded folder's images
 * follow right after its header. Folders are built once from a MediaStore query, grouped by parent
 * directory, and sorted by image count. A synthetic "全部相册" folder holding every image goes at the
 * front. Row positions are never stored: getItemCount, getItemViewType and the position lookups
 * each walk `folders` in order and add each expanded folder's image count. Selection lives in
 * `selectedImages`, and the folder checkboxes are derived from it. Any change to `folders` or
 * `expandedFolders` must be followed by a refresh, or positions go stale.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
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
import com.jalbedor.wifidirect.model.ImageFolder;
import com.jalbedor.wifidirect.model.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按文件夹分组的图片适配器
 */
public class ImageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType, used by onCreateViewHolder to choose between the
     * folder header layout and the image cell layout.
     */
    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_IMAGE = 1;
    
    private Context context;
    /**
     * Display order of headers. Index 0 is the "全部相册" folder whenever the query found at least one
     * image, and the rest follow in descending image count.
     */
    private List<ImageFolder> folders = new ArrayList<>();
    /**
     * Keyed by folder path, not by object, so expansion survives reloadData as long as the
     * directory still exists.
     */
    private Set<String> expandedFolders = new HashSet<>();
    private Set<String> selectedFolders = new HashSet<>();  // 跟踪选中的文件夹
    /**
     * Membership depends on ImageItem's equals and hashCode. The same ImageItem object also
     * appears in the "全部相册" folder, so selecting it in one folder shows it selected in both.
     */
    private Set<ImageItem> selectedImages = new HashSet<>();
    private OnImageSelectedListener listener;
    
    public interface OnImageSelectedListener {
        void onImageSelected(ImageItem image, boolean isSelected);
        void onFolderSelected(ImageFolder folder);
    }
    
    /**
     * The MediaStore query runs synchronously on the calling thread before the adapter is
     * returned.
     */
    public ImageGalleryAdapter(Context context, OnImageSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        loadImageFolders();
    }
    
    /**
     * 重新加载数据
     */
    public void reloadData() {
        // Rebuilds `folders` but keeps `expandedFolders` and the selection sets.
        loadImageFolders();
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
        // Walks the same flattened layout as getItemCount. Example: folder A expanded with 3
        // images, then B collapsed, gives 0 = A header, 1 to 3 = A's images, 4 = B header.
        int currentIndex = 0;
        for (ImageFolder folder : folders) {
            // 文件夹项
            if (currentIndex == position) {
                return TYPE_FOLDER;
            }
            currentIndex++;
            
            // 如果文件夹展开，检查子项
            if (expandedFolders.contains(folder.path)) {
                for (int i = 0; i < folder.images.size(); i++) {
                    if (currentIndex == position) {
                        return TYPE_IMAGE;
                    }
                    currentIndex++;
                }
            }
        }
        // Positions past the end fall back to the folder type.
        return TYPE_FOLDER;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOLDER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_image_folder, parent, false);
            return new FolderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
            return new ImageViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on position. Each branch re-walks `folders`
        // to find its data, so binding costs time in proportion to the number of folders.
        if (holder instanceof FolderViewHolder) {
            ImageFolder folder = getFolderAtPosition(position);
            ((FolderViewHolder) holder).bind(folder);
        } else if (holder instanceof ImageViewHolder) {
            ImageItem image = getImageAtPosition(position);
            ((ImageViewHolder) holder).bind(image);
        }
    }
    
    @Override
    public int getItemCount() {
        // Example: A expanded with 3 images plus B collapsed gives 1 + 3 + 1 = 5.
        int count = 0;
        for (ImageFolder folder : folders) {
            count++; // 文件夹
            if (expandedFolders.contains(folder.path)) {
                count += folder.images.size();
            }
        }
        return count;
    }
    
    /**
     * Returns null when the position lands on an image row or past the end. Expanded folders are
     * skipped over in one step by adding their image count.
     */
    private ImageFolder getFolderAtPosition(int position) {
        int currentIndex = 0;
        for (ImageFolder folder : folders) {
            if (currentIndex == position) {
                return folder;
            }
            currentIndex++;
            
            if (expandedFolders.contains(folder.path)) {
                currentIndex += folder.images.size();
            }
        }
        return null;
    }
    
    /**
     * The counter starts each folder by stepping over its header, so a position equal to a header
     * index never matches and returns null.
     */
    private ImageItem getImageAtPosition(int position) {
        int currentIndex = 0;
        for (ImageFolder folder : folders) {
            currentIndex++; // 跳过文件夹
            
            if (expandedFolders.contains(folder.path)) {
                for (int i = 0; i < folder.images.size(); i++) {
                    if (currentIndex == position) {
                        return folder.images.get(i);
                    }
                    currentIndex++;
                }
            }
        }
        return null;
    }
    
    /**
     * 加载图片文件夹
     */
    private void loadImageFolders() {
        // Keyed by full parent path, so two directories with the same last name stay separate
        // folders.
        Map<String, ImageFolder> folderMap = new HashMap<>();
        
        String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED
        };
        
        // Newest first. Each folder therefore receives its images newest first, and the folder
        // cover (images.get(0)) is its most recently modified image.
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        
        Cursor cursor = null;
        try {
            // Queries all external images with no selection. Without read permission the method
            // returns early, leaving `folders` exactly as it was.
            cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            );
        } catch (SecurityException e) {
            // 权限不足，直接返回
            return;
        }
        
        // A null cursor yields no folders. The code below then clears `folders` and adds no "全部相册"
        // entry.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The file path comes from the DATA column and is used for grouping, for the Glide
                // load and for the file Uri.
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                
                File file = new File(path);
                // Rows whose file no longer exists on disk are dropped before any folder is
                // created for them.
                if (!file.exists()) continue;
                
                String folderPath = file.getParent();
                String folderName = new File(folderPath).getName();
                
                // 特殊文件夹名称处理
                if ("Camera".equals(folderName) || "DCIM".equals(folderName)) {
                    // Only the display label changes. The map key stays the real path, so a
                    // "Camera" directory and a "DCIM" directory both show as "相机照片" but remain two
                    // entries.
                    folderName = "相机照片";
                } else if ("Screenshots".equals(folderName)) {
                    folderName = "屏幕截图";
                } else if ("Download".equals(folderName)) {
                    folderName = "下载图片";
                }
                
                // 获取或创建文件夹
                if (!folderMap.containsKey(folderPath)) {
                    // The first image seen for a directory creates its folder. Later images are
                    // appended in query order.
                    folderMap.put(folderPath, new ImageFolder(folderName, folderPath));
                }
                
                // 添加图片到文件夹
                ImageItem image = new ImageItem();
                image.name = name;
                image.path = path;
                // A file-scheme Uri built from the DATA path, not the MediaStore content Uri.
                image.uri = Uri.fromFile(file);
                image.size = size;
                image.dateModified = dateModified;
                
                folderMap.get(folderPath).images.add(image);
            }
            cursor.close();
        }
        
        // 排序文件夹：按图片数量降序
        folders.clear();
        // Sorted by image count, largest first. Folders with equal counts keep whatever order the
        // HashMap yielded.
        List<ImageFolder> sortedFolders = new ArrayList<>(folderMap.values());
        sortedFolders.sort((f1, f2) -> Integer.compare(f2.getImageCount(), f1.getImageCount()));
        folders.addAll(sortedFolders);
        
        // 添加"全部相册"虚拟文件夹（包含所有图片，去重）
        if (!folderMap.isEmpty()) {
            // "all_photos" is used as this folder's path, so it is expanded and selected by that
            // key like any real directory.
            ImageFolder allFolder = new ImageFolder("全部相册", "all_photos");
            // The set merges all images across folders. The resulting order follows HashSet
            // iteration, not the date order of the query, so this folder's cover image is not
            // necessarily the newest.
            Set<ImageItem> seenImages = new HashSet<>(); // 用于去重
            
            for (ImageFolder folder : folderMap.values()) {
                seenImages.addAll(folder.images);
            }
            allFolder.images.addAll(seenImages);
            
            // Inserted after sorting so it always heads the list regardless of its count.
            folders.add(0, allFolder);
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * 切换文件夹展开/收起
     */
    public void toggleFolder(ImageFolder folder) {
        // Uses a full refresh because expanding or collapsing shifts the position of every row
        // after this header.
        if (expandedFolders.contains(folder.path)) {
            expandedFolders.remove(folder.path);
        } else {
            expandedFolders.add(folder.path);
        }
        notifyDataSetChanged();
    }
    
    /**
     * 展开所有文件夹
     */
    public void expandAll() {
        // Also expands "全部相册", so each image then appears twice: once under it and once under its
        // own folder.
        for (ImageFolder folder : folders) {
            expandedFolders.add(folder.path);
        }
        notifyDataSetChanged();
    }
    
    /**
     * 收起所有文件夹
     */
    public void collapseAll() {
        expandedFolders.clear();
        notifyDataSetChanged();
    }
    
    /**
     * 检查文件夹是否展开
     */
    public boolean isFolderExpanded(ImageFolder folder) {
        return expandedFolders.contains(folder.path);
    }
    
    /**
     * 切换文件夹选择状态
     */
    public void toggleFolderSelection(ImageFolder folder) {
        // Decides by the folder's flag, not by its images. A folder whose images were all selected
        // one by one is flagged (via bind), so the next tap deselects them.
        if (selectedFolders.contains(folder.path)) {
            // 取消选择文件夹
            selectedFolders.remove(folder.path);
            
            // 取消选择文件夹内的所有图片
            for (ImageItem image : folder.images) {
                // The listener hears only about images whose state actually changes. Images
                // already in the requested state produce no callback.
                if (selectedImages.contains(image)) {
                    selectedImages.remove(image);
                    if (listener != null) {
                        listener.onImageSelected(image, false);
                    }
                }
            }
        } else {
            // 选择文件夹
            selectedFolders.add(folder.path);
            
            // 选择文件夹内的所有图片
            for (ImageItem image : folder.images) {
                if (!selectedImages.contains(image)) {
                    selectedImages.add(image);
                    if (listener != null) {
                        listener.onImageSelected(image, true);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * 切换全选
     */
    public void toggleSelectAll() {
        // 获取所有可见的图片（"全部相册"和所在文件夹都展开时，同一图片只算一次）
        Set<ImageItem> allVisibleImages = new HashSet<>();
        // Only images under expanded headers count. Collecting them into a set counts an image
        // shown under both "全部相册" and its own folder once.
        for (ImageFolder folder : folders) {
            if (expandedFolders.contains(folder.path)) {
                allVisibleImages.addAll(folder.images);
            }
        }
        
        // Snapshot taken before mutating, so the listener can be told exactly which images
        // changed.
        Set<ImageItem> previous = new HashSet<>(selectedImages);
        // Decided by count alone. Example: 4 visible, 4 selected clears everything; 4 visible, 3
        // selected selects the 4 visible and drops any selection outside them.
        if (selectedImages.size() == allVisibleImages.size()) {
            // 取消全选
            selectedImages.clear();
        } else {
            // 全选
            selectedImages.clear();
            selectedImages.addAll(allVisibleImages);
        }
        // 通知状态改变的图片，并同步文件夹选择状态
        if (listener != null) {
            // Two passes over the difference: deselections first, then new selections. Unchanged
            // images get no callback.
            for (ImageItem image : previous) {
                if (!selectedImages.contains(image)) listener.onImageSelected(image, false);
            }
            for (ImageItem image : selectedImages) {
                if (!previous.contains(image)) listener.onImageSelected(image, true);
            }
        }
        // Re-derives every folder flag from `selectedImages` after the bulk change, including
        // folders that are collapsed.
        for (ImageFolder folder : folders) {
            if (isFolderFullySelected(folder)) {
                selectedFolders.add(folder.path);
            } else {
                selectedFolders.remove(folder.path);
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * 获取已选图片
     */
    public Set<ImageItem> getSelectedImages() {
        // A copy, so callers cannot mutate the adapter's selection.
        return new HashSet<>(selectedImages);
    }
    
    /**
     * 清除选择
     */
    public void clearSelection() {
        // Avoids a needless full refresh when nothing is selected.
        if (selectedImages.isEmpty() && selectedFolders.isEmpty()) {
            return;  // 如果本来就没有选中任何东西，直接返回
        }
        
        // 通知所有已选中的图片被取消选择
        for (ImageItem image : new HashSet<>(selectedImages)) {
            // Callbacks fire while `selectedImages` still holds the images. The loop runs over a
            // copy, so the set is cleared only afterwards.
            if (listener != null) {
                listener.onImageSelected(image, false);
            }
        }
        
        selectedImages.clear();
        selectedFolders.clear();
        notifyDataSetChanged();
    }
    
    /**
     * 更新文件夹选择状态
     */
    private void updateFolderSelectionState(ImageItem changedImage) {
        // 找到图片所属的文件夹
        for (ImageFolder folder : folders) {
            if (folder.images.contains(changedImage)) {
                // 检查文件夹内所有图片是否都被选中
                boolean allSelected = true;
                for (ImageItem image : folder.images) {
                    if (!selectedImages.contains(image)) {
                        allSelected = false;
                        break;
                    }
                }
                
                // 更新文件夹选中状态
                if (allSelected) {
                    selectedFolders.add(folder.path);
                } else {
                    selectedFolders.remove(folder.path);
                }
                break;
            }
        }
    }
    
    /**
     * 更新文件夹选择状态并刷新UI
     */
    private void updateFolderSelectionStateAndRefresh(ImageItem changedImage) {
        // 找到图片所属的文件夹
        for (int i = 0; i < folders.size(); i++) {
            // Finds the first real folder holding the changed image and recounts its selection.
            // Only that header is redrawn.
            ImageFolder folder = folders.get(i);
            
            // 跳过"全部相册"文件夹（它是虚拟的，不需要选中状态）
            if ("全部相册".equals(folder.name)) {
                // Matched by display name. The "全部相册" header's checkbox is therefore updated only
                // on a later full bind.
                continue;
            }
            
            if (folder.images.contains(changedImage)) {
                // 计算文件夹内已选中的图片数量
                int selectedCount = 0;
                for (ImageItem image : folder.images) {
                    if (selectedImages.contains(image)) {
                        selectedCount++;
                    }
                }
                
                // 只有当文件夹内所有图片都被选中时，文件夹才算被选中
                boolean allSelected = (selectedCount == folder.images.size());
                
                if (allSelected) {
                    selectedFolders.add(folder.path);
                } else {
                    selectedFolders.remove(folder.path);
                }
                
                // 刷新该文件夹项
                int folderPosition = getFolderPositionInList(i);
                if (folderPosition >= 0) {
                    notifyItemChanged(folderPosition);
                }
                // Stops at the first match. The image belongs to exactly one real directory
                // folder.
                break;
            }
        }
    }
    
    /**
     * 获取文件夹在列表中的位置
     */
    private int getFolderPositionInList(int folderIndex) {
        // Counts headers and expanded image rows before `folderIndex`. Example: index 1 after A
        // expanded with 3 images gives 1 + 3 = 4.
        int position = 0;
        for (int i = 0; i < folderIndex && i < folders.size(); i++) {
            position++; // 文件夹本身
            if (expandedFolders.contains(folders.get(i).path)) {
                position += folders.get(i).images.size();
            }
        }
        return position;
    }
    
    /**
     * 检查文件夹是否完全被选中
     */
    private boolean isFolderFullySelected(ImageFolder folder) {
        // An empty folder is never reported as fully selected, so its checkbox stays unchecked.
        if (folder.images.isEmpty()) {
            return false;
        }
        
        // 检查文件夹内所有图片是否都已选中
        for (ImageItem image : folder.images) {
            if (!selectedImages.contains(image)) {
                return false;
            }
        }
        return true;
    }
    
    // ViewHolder 类
    class FolderViewHolder extends RecyclerView.ViewHolder {
        /**
         * ivCover is a SquareImageView, declared as that type rather than a plain ImageView.
         */
        SquareImageView ivCover;
        TextView tvName;
        TextView tvCount;
        ImageView ivArrow;
        CheckBox checkboxFolder;
        
        FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCount = itemView.findViewById(R.id.tv_count);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
            checkboxFolder = itemView.findViewById(R.id.checkbox_folder);
        }
        
        void bind(ImageFolder folder) {
            tvName.setText(folder.name);
            // Shows the folder's total image count in parentheses, whether or not it is expanded.
            tvCount.setText("(" + folder.images.size() + ")");
            
            // 加载封面图
            if (!folder.images.isEmpty()) {
                // Loaded only when the folder has images. For an empty folder, a recycled view
                // keeps its previous cover.
                Glide.with(context)
                    .load(folder.images.get(0).path)
                    .centerCrop()
                    .placeholder(R.drawable.ic_image_placeholder)
                    .into(ivCover);
            }
            
            // 设置箭头方向
            boolean isExpanded = expandedFolders.contains(folder.path);
            // The arrow rotates 90 degrees when expanded and sits at 0 when collapsed.
            ivArrow.setRotation(isExpanded ? 90 : 0);
            
            // 设置文件夹复选框状态
            boolean fullySelected = isFolderFullySelected(folder);
            // The checkbox reflects the derived state, not `selectedFolders`.
            checkboxFolder.setChecked(fullySelected);
            if (fullySelected) {
                // Binding also writes `selectedFolders`, keeping the flag used by
                // toggleFolderSelection in step with the images.
                selectedFolders.add(folder.path);
            } else {
                selectedFolders.remove(folder.path);
            }
            
            // 处理文件夹复选框点击
            checkboxFolder.setOnClickListener(v -> {
                // Listeners are reassigned on every bind, so a recycled holder always acts on its
                // current folder.
                toggleFolderSelection(folder);
            });
            
            // 点击展开/收起
            itemView.setOnClickListener(v -> {
                // Tapping anywhere else on the header toggles expansion.
                toggleFolder(folder);
            });
        }
    }
    
    class ImageViewHolder extends RecyclerView.ViewHolder {
        SquareImageView ivImage;
        CheckBox checkbox;
        
        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
        
        void bind(ImageItem image) {
            // Glide loads from the file path. centerCrop fills the square cell.
            Glide.with(context)
                .load(image.path)
                .centerCrop()
                .placeholder(R.drawable.ic_image_placeholder)
                .into(ivImage);
            
            // Set explicitly on every bind because recycled holders carry the previous row's
            // checked state.
            boolean isSelected = selectedImages.contains(image);
            checkbox.setChecked(isSelected);
            
            itemView.setOnClickListener(v -> {
                // The state is read from the set at click time, not captured at bind, so it is
                // correct even after bulk changes.
                boolean newState = !selectedImages.contains(image);
                if (newState) {
                    selectedImages.add(image);
                } else {
                    selectedImages.remove(image);
                }
                // Updates this cell directly instead of refreshing it, so only the parent header
                // is rebound.
                checkbox.setChecked(newState);
                
                // 更新所属文件夹的选择状态
                updateFolderSelectionStateAndRefresh(image);
                
                if (listener != null) {
                    listener.onImageSelected(image, newState);
                }
            });
        }
    }
}
