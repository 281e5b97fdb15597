/*
 * Flattens a list of file categories into one RecyclerView list, where each category contributes a
 * header row and, only while expanded, one row per file after it. getPositionInfo walks the
 * categories in order to turn an adapter position into a category index plus either a header flag
 * or a file index. getItemCount, getHeaderPositionForCategory and the binding code all follow that
 * same counting rule, so they must change together. Header rows show a three-state check box based
 * on how many of the category's files are selected, and file rows toggle one file and load a
 * thumbnail through Glide. The isLoading flag, set through setLoading and read while file rows are
 * bound, disables file rows and removes their click handlers until it is cleared.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.net.Uri;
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
import com.jalbedor.wifidirect.model.FileCategory;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * 分类文件列表适配器
 */
public class CategorizedFileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * View type codes: getItemViewType returns them and onCreateViewHolder picks the layout by
     * them.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FILE = 1;
    
    /**
     * Held by reference, so the caller's later changes to categories, expansion or files show up
     * only once the adapter is notified; nothing in this adapter notifies after a click.
     */
    private List<FileCategory> categories;
    /**
     * May be null; every call through it is guarded.
     */
    private OnFileCategoryListener listener;
    // 加载状态标记，默认为false
    private volatile boolean isLoading = false;
    
    /**
     * onCategoryClick fires for any tap on a header row, and the adapter does not expand or
     * collapse anything itself. onCategorySelect and onFileSelect fire after the adapter has
     * already written the new selection into the model.
     */
    public interface OnFileCategoryListener {
        void onCategoryClick(FileCategory category);
        void onCategorySelect(FileCategory category, boolean selected);
        void onFileSelect(FileItem file, boolean selected);
    }
    
    public CategorizedFileListAdapter(List<FileCategory> categories, OnFileCategoryListener listener) {
        this.categories = categories;
        this.listener = listener;
    }
    
    // 设置加载状态
    public void setLoading(boolean loading) {
        // Written here and read by FileItemHolder.bind; the full refresh rebinds every visible
        // file row so it can pick up the new enabled state and click handlers.
        this.isLoading = loading;
        // 立即刷新整个列表，确保状态同步到所有项
        notifyDataSetChanged();
    }
    
    // 获取监听器
    public OnFileCategoryListener getListener() {
        return listener;
    }
    
    // 根据索引获取分类
    public FileCategory getCategory(int categoryIndex) {
        // An out-of-range index gives null instead of throwing.
        if (categoryIndex >= 0 && categoryIndex < categories.size()) {
            return categories.get(categoryIndex);
        }
        return null;
    }
    
    // 位置解析结果
    private static class PositionInfo {
        int categoryIndex;  // 分类索引（不是位置）
        boolean isHeader;   // 是否是标题行
        int fileIndex;      // 文件在分类中的索引（如果是文件）
        
        PositionInfo(int categoryIndex, boolean isHeader, int fileIndex) {
            this.categoryIndex = categoryIndex;
            this.isHeader = isHeader;
            this.fileIndex = fileIndex;
        }
    }
    
    /**
     * Linear walk over the categories, run for every getItemViewType and bind call. Example: A
     * expanded with 2 files, B collapsed, C expanded with 1 file gives position 0 header A, 1 and
     * 2 files 0 and 1 of A, 3 header B, 4 header C, 5 file 0 of C. Position 6 matches nothing.
     */
    private PositionInfo getPositionInfo(int position) {
        int currentPosition = 0;
        
        for (int categoryIdx = 0; categoryIdx < categories.size(); categoryIdx++) {
            FileCategory category = categories.get(categoryIdx);
            
            // 检查这个位置是否是当前分类的标题
            if (position == currentPosition) {
                return new PositionInfo(categoryIdx, true, -1);
            }
            
            currentPosition++;
            
            // 如果分类展开，检查是否是分类中的文件
            if (category.isExpanded()) {
                int filesCount = category.getFiles().size();
                
                // 检查是否在当前分类的文件范围内
                if (position < currentPosition + filesCount) {
                    int fileIndex = position - currentPosition;
                    return new PositionInfo(categoryIdx, false, fileIndex);
                }
                
                currentPosition += filesCount;
            }
        }
        
        // A position past the end maps to a header with category -1, so getItemViewType reports
        // TYPE_HEADER and onBindViewHolder binds nothing.
        return new PositionInfo(-1, true, -1);
    }
    
    @Override
    public int getItemViewType(int position) {
        PositionInfo info = getPositionInfo(position);
        return info.isHeader ? TYPE_HEADER : TYPE_FILE;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_file_category_header, parent, false);
            return new CategoryHeaderHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_file_in_category, parent, false);
            return new FileItemHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Recomputes the same mapping that getItemViewType used, so the holder class normally
        // agrees with info.isHeader.
        PositionInfo info = getPositionInfo(position);
        
        // An unmapped position leaves the recycled holder showing whatever it showed before.
        if (info.categoryIndex >= 0 && info.categoryIndex < categories.size()) {
            FileCategory category = categories.get(info.categoryIndex);
            
            if (holder instanceof CategoryHeaderHolder) {
                ((CategoryHeaderHolder) holder).bind(category, listener);
            } else if (holder instanceof FileItemHolder) {
                FileItemHolder fileHolder = (FileItemHolder) holder;
                // Skips binding if the file index is beyond the current files list.
                if (info.fileIndex >= 0 && info.fileIndex < category.getFiles().size()) {
                    FileItem file = category.getFiles().get(info.fileIndex);
                    fileHolder.bind(file, listener);
                }
            }
        }
    }
    
    @Override
    public int getItemCount() {
        int count = 0;
        // Must count the same way getPositionInfo walks; the example above gives 6. An expanded
        // category with a null files list would throw here, although the header bind treats null
        // as zero files.
        for (FileCategory category : categories) {
            count++; // 分类标题
            if (category.isExpanded()) {
                count += category.getFiles().size(); // 展开的文件
            }
        }
        return count;
    }
    
    /**
     * 获取指定分类的标题位置
     */
    public int getHeaderPositionForCategory(int categoryIndex) {
        // Returns -1 for an index outside the list.
        if (categoryIndex < 0 || categoryIndex >= categories.size()) {
            return -1;
        }
        
        // Adds up the rows of every earlier category. Example: index 2 gives 1 + 2 + 1 = 4, the
        // header of C.
        int position = 0;
        for (int i = 0; i < categoryIndex; i++) {
            position++; // 上一个分类的标题
            if (categories.get(i).isExpanded()) {
                position += categories.get(i).getFiles().size(); // 展开的文件
            }
        }
        return position;
    }
    
    /**
     * 获取下一个分类标题的位置
     */
    public int getNextHeaderPosition(int currentPosition) {
        // Example: position 1 (a file in A) has category 0, so the result is header B at 3. It is
        // -1 when the position is unmapped or already inside the last category.
        PositionInfo currentInfo = getPositionInfo(currentPosition);
        
        if (currentInfo.categoryIndex == -1 || currentInfo.categoryIndex >= categories.size() - 1) {
            return -1;
        }
        
        // 从当前分类的下一个分类开始计算位置
        return getHeaderPositionForCategory(currentInfo.categoryIndex + 1);
    }
    
    /**
     * 获取指定位置对应的分类索引
     */
    public int getCategoryIndexForPosition(int position) {
        // -1 when the position is past the end of the list.
        PositionInfo info = getPositionInfo(position);
        return info.categoryIndex;
    }
    
    /**
     * 分类标题ViewHolder
     */
    static class CategoryHeaderHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder and reused each time it is rebound.
         */
        CheckBox checkbox;
        TextView tvTitle;
        TextView tvDescription;
        ImageView ivArrow;
        
        CategoryHeaderHolder(@NonNull View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.checkbox);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
        }
        
        void bind(FileCategory category, OnFileCategoryListener listener) {
            // A null files list counts as zero files for the title and for the check-box state.
            int fileCount = category.getFiles() != null ? category.getFiles().size() : 0;
            tvTitle.setText(category.getTitle() + " (" + fileCount + ")");
            tvDescription.setText(category.getDescription());
            
            // 复选框状态管理
            int selectedCount = category.getSelectedFileCount();
            
            // Three states from the counts. Example: 3 files with 1 selected gives an unchecked
            // box with the partial drawable. Each branch sets the drawable again because a
            // recycled holder may still show the partial one.
            if (fileCount == 0) {
                // 空分类
                checkbox.setChecked(false);
                checkbox.setButtonDrawable(R.drawable.bg_checkbox);
            } else if (selectedCount == 0) {
                // 没有文件被选中
                checkbox.setChecked(false);
                checkbox.setButtonDrawable(R.drawable.bg_checkbox);
            } else if (selectedCount == fileCount) {
                // 所有文件都被选中
                checkbox.setChecked(true);
                checkbox.setButtonDrawable(R.drawable.bg_checkbox);
            } else {
                // 部分文件被选中 - 使用部分选中图标
                checkbox.setChecked(false);
                checkbox.setButtonDrawable(R.drawable.ic_checkbox_partial);
            }
            
            // The arrow is turned 180 degrees while the category is expanded.
            ivArrow.setRotation(category.isExpanded() ? 180 : 0);
            
            // 点击整个标题区域都可以展开/收起
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCategoryClick(category);
                }
            });
            
            // CheckBox toggles itself before onClick runs, so isChecked is the new state; from the
            // partial state a tap checks the box and selects the whole category. The title count
            // and drawable refresh only when the row is rebound.
            checkbox.setOnClickListener(v -> {
                boolean isChecked = checkbox.isChecked();
                category.setSelected(isChecked);
                if (listener != null) {
                    listener.onCategorySelect(category, isChecked);
                }
            });
        }
    }
    
    /**
     * 文件项ViewHolder
     */
    class FileItemHolder extends RecyclerView.ViewHolder {
        /**
         * Non-static inner class so that bind can read the adapter's isLoading flag.
         */
        CheckBox checkbox;
        ImageView ivIcon;
        TextView tvName;
        TextView tvSize;
        
        FileItemHolder(@NonNull View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.checkbox);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvName = itemView.findViewById(R.id.tv_name);
            tvSize = itemView.findViewById(R.id.tv_size);
        }
        
        void bind(FileItem file, OnFileCategoryListener listener) {
            tvName.setText(file.getName());
            tvSize.setText(FileUtils.formatFileSize(file.getSize()));
            // Restored from the model on every bind because holders are recycled between files.
            checkbox.setChecked(file.isSelected());
            
            // 根据加载状态设置控件启用状态
            checkbox.setEnabled(!isLoading);
            itemView.setEnabled(!isLoading);
            
            loadThumbnail(file);
            
            // 只有在非加载状态下才设置点击监听器
            if (!isLoading) {
                // A tap on the row flips the box by hand and then the model. A tap on the box
                // itself uses the state the CheckBox already toggled to.
                itemView.setOnClickListener(v -> {
                    boolean newSelected = !checkbox.isChecked();
                    checkbox.setChecked(newSelected);
                    file.setSelected(newSelected);
                    if (listener != null) {
                        listener.onFileSelect(file, newSelected);
                    }
                });
                
                checkbox.setOnClickListener(v -> {
                    boolean isChecked = checkbox.isChecked();
                    file.setSelected(isChecked);
                    if (listener != null) {
                        listener.onFileSelect(file, isChecked);
                    }
                });
            } else {
                // 加载状态下，移除点击监听器
                itemView.setOnClickListener(null);
                // Without this, a recycled holder would keep handlers from its last bind that
                // still point at the previous file.
                checkbox.setOnClickListener(null);
            }
        }
        
        /**
         * Chooses the icon by type: images and videos are loaded through Glide with fallbacks, and
         * every other type gets a static icon from FileUtils.
         */
        private void loadThumbnail(FileItem file) {
            Context context = itemView.getContext();
            // 先取消此行上一个文件未完成的缩略图请求，免得它稍后盖掉这一行的图标
            Glide.with(context).clear(ivIcon);
            // Read before the branches below, which compare it with IMAGE and VIDEO.
            FileType fileType = file.getType();
            
            // 如果FileItem没有设置类型，根据MIME类型重新获取
            if (fileType == null) {
                // The type is worked out again from the file name when the item carries none.
                String mimeType = FileUtils.getMimeType(file.getName());
                fileType = FileUtils.getFileTypeFromMime(mimeType);
            }
            
            if (fileType == FileType.IMAGE) {
                // 对于图片文件，根据URI或路径有不同的处理方式
                Uri uri = file.getUri();
                String path = file.getPath();
                
                // 优先使用URI
                if (uri != null) {
                    Glide.with(context)
                            .load(uri)
                            .centerCrop()
                            .placeholder(R.drawable.ic_image_placeholder)
                            .error(android.R.drawable.ic_menu_gallery)
                            .into(ivIcon);
                } else if (path != null) {
                    // 检查是否是content://或file:// URI
                    if (path.startsWith("content://") || path.startsWith("file://")) {
                        // 尝试使用URI解析
                        try {
                            // If parsing or starting the load throws, the catch treats the string
                            // as a plain file path.
                            Uri uriFromPath = Uri.parse(path);
                            Glide.with(context)
                                    .load(uriFromPath)
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_image_placeholder)
                                    .error(android.R.drawable.ic_menu_gallery)
                                    .into(ivIcon);
                        } catch (Exception e) {
                            // 解析失败，尝试作为文件路径
                            File imageFile = new File(path);
                            if (imageFile.exists()) {
                                Glide.with(context)
                                        .load(imageFile)
                                        .centerCrop()
                                        .placeholder(R.drawable.ic_image_placeholder)
                                        .error(android.R.drawable.ic_menu_gallery)
                                        .into(ivIcon);
                            } else {
                                ivIcon.setImageResource(android.R.drawable.ic_menu_gallery);
                            }
                        }
                    } else {
                        // 普通文件路径，使用File对象
                        File imageFile = new File(path);
                        if (imageFile.exists()) {
                            Glide.with(context)
                                    .load(imageFile)
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_image_placeholder)
                                    .error(android.R.drawable.ic_menu_gallery)
                                    .into(ivIcon);
                        } else {
                            ivIcon.setImageResource(android.R.drawable.ic_menu_gallery);
                        }
                    }
                } else {
                    // Neither a Uri nor a path: the gallery icon is shown directly.
                    ivIcon.setImageResource(android.R.drawable.ic_menu_gallery);
                }
            } else if (fileType == FileType.VIDEO) {
                // 对于视频文件，尝试使用Glide加载缩略图
                String path = file.getPath();
                Uri uri = file.getUri();
                
                // 优先使用路径
                if (path != null) {
                    // 检查是否是content://或file:// URI
                    if (path.startsWith("content://") || path.startsWith("file://")) {
                        // 尝试使用URI解析
                        try {
                            Uri uriFromPath = Uri.parse(path);
                            Glide.with(context)
                                    .asBitmap()
                                    .load(uriFromPath)
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_video_file)
                                    .error(R.drawable.ic_video_file)
                                    .into(ivIcon);
                        } catch (Exception e) {
                            // 解析失败，尝试作为文件路径
                            File videoFile = new File(path);
                            if (videoFile.exists()) {
                                Glide.with(context)
                                        .asBitmap()
                                        .load(videoFile)
                                        .centerCrop()
                                        .placeholder(R.drawable.ic_video_file)
                                        .error(R.drawable.ic_video_file)
                                        .into(ivIcon);
                            } else if (uri != null) {
                                // 如果都失败，尝试使用原始URI
                                Glide.with(context)
                                        .asBitmap()
                                        .load(uri)
                                        .centerCrop()
                                        .placeholder(R.drawable.ic_video_file)
                                        .error(R.drawable.ic_video_file)
                                        .into(ivIcon);
                            } else {
                                // Parsing failed, no file exists at the path, and there is no Uri:
                                // the static video icon is shown.
                                ivIcon.setImageResource(R.drawable.ic_video_file);
                            }
                        }
                    } else {
                        // 普通文件路径，使用File对象
                        File videoFile = new File(path);
                        if (videoFile.exists()) {
                            Glide.with(context)
                                    .asBitmap()
                                    .load(videoFile)
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_video_file)
                                    .error(R.drawable.ic_video_file)
                                    .into(ivIcon);
                        } else if (uri != null) {
                            // 如果文件不存在，尝试使用URI
                            Glide.with(context)
                                    .asBitmap()
                                    .load(uri)
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_video_file)
                                    .error(R.drawable.ic_video_file)
                                    .into(ivIcon);
                        } else {
                            ivIcon.setImageResource(R.drawable.ic_video_file);
                        }
                    }
                } else if (uri != null) {
                    // 如果没有路径，尝试使用URI
                    Glide.with(context)
                            .asBitmap()
                            .load(uri)
                            .centerCrop()
                            .placeholder(R.drawable.ic_video_file)
                            .error(R.drawable.ic_video_file)
                            .into(ivIcon);
                } else {
                    // 都没有，使用默认图标
                    ivIcon.setImageResource(R.drawable.ic_video_file);
                }
            } else {
                // 根据文件类型设置不同的图标
                // 处理null类型，默认使用OTHER
                FileType typeToUse = (fileType != null) ? fileType : FileType.OTHER;
                // Any other type, or a type that is still null, gets a fixed icon chosen from the
                // type and the file name.
                int iconRes = FileUtils.getFileTypeIcon(typeToUse, file.getName());
                ivIcon.setImageResource(iconRes);
            }
        }
    }
}
