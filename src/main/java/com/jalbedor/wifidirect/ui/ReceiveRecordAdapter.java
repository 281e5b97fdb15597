/*
 * Shows received-file transfer records as cards in a RecyclerView, with a nested RecyclerView
 * inside each card listing that card's files. setData replaces the card list. Binding a card fills
 * its text, shows either the completed status icon or the progress bar, and passes the card's
 * files and per-file status strings to a FileItemAdapter that each CardHolder creates once and
 * reuses. The inner adapter pairs each file with the status string at the same index and loads a
 * Glide thumbnail for images and videos, or a type icon for other files. Tapping a row resolves a
 * URI the receiving app can read, mostly through FileProvider, and launches a view or install
 * intent.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Outer adapter with a single view type; the Card objects it shows are plain mutable data filled
 * in by the caller.
 */
public class ReceiveRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Returned for every position by getItemViewType; onCreateViewHolder ignores viewType and
     * builds a CardHolder in every case.
     */
    private static final int TYPE_CARD = 1;

    /**
     * Holds the caller's Card references in a list owned by the adapter, so later changes to the
     * caller's list do not show until setData is called again.
     */
    private final List<Card> data = new ArrayList<>();

    /**
     * Replaces every card, and null empties the list; notifyDataSetChanged rebinds all visible
     * cards without item animations.
     */
    public void setData(List<Card> newData) {
        data.clear();
        if (newData != null) data.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_send_record, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Card card = data.get(position);
        // The cast holds because onCreateViewHolder only ever creates CardHolder instances.
        CardHolder cardHolder = (CardHolder) holder;
        cardHolder.tvTime.setText(card.timeText);
        cardHolder.tvStatus.setText(card.statusText);
        cardHolder.tvSummary.setText(card.summary);
        cardHolder.tvGroupTitle.setText(card.groupTitle);
        // Both branches set the visibility of both views, because a recycled holder keeps whatever
        // visibility it had for the previous card it showed.
        if (card.completed) {
            cardHolder.ivStatus.setVisibility(View.VISIBLE);
            cardHolder.progressBar.setVisibility(View.GONE);
        } else {
            cardHolder.ivStatus.setVisibility(View.GONE);
            cardHolder.progressBar.setVisibility(View.VISIBLE);
            // Progress is only pushed while the card is incomplete; a completed card leaves the
            // last value in the hidden bar.
            cardHolder.progressBar.setProgress(card.progress);
        }
        // Replacing the nested adapter's data on every bind is what stops a recycled holder from
        // showing the files of the card it held before.
        cardHolder.bindFiles(card.files, card.perFileStatus);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CARD;
    }

    /**
     * One transfer record; perFileStatus is matched to files by index and may be null or shorter
     * than files, in which case the missing rows show the default status.
     */
    public static class Card {
        public String timeText;
        public String statusText;
        public String summary;
        public String groupTitle;
        public boolean completed;
        public int progress;
        /**
         * Starts empty so a card built without files binds to an empty nested list;
         * FileItemAdapter.setData also accepts null.
         */
        public List<FileItem> files = new ArrayList<>();
        public String[] perFileStatus;
    }

    /**
     * Card views plus a nested file list whose layout manager and adapter are created once here
     * and reused across binds.
     */
    static class CardHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        TextView tvStatus;
        TextView tvSummary;
        TextView tvGroupTitle;
        ImageView ivStatus;
        ProgressBar progressBar;
        RecyclerView rvItems;
        FileItemAdapter fileAdapter;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvSummary = itemView.findViewById(R.id.tv_summary);
            tvGroupTitle = itemView.findViewById(R.id.tv_group_title);
            ivStatus = itemView.findViewById(R.id.iv_status);
            progressBar = itemView.findViewById(R.id.progress_bar);
            rvItems = itemView.findViewById(R.id.rv_items);
            // Each holder gets its own LinearLayoutManager (vertical by default), because a layout
            // manager can be attached to only one RecyclerView.
            rvItems.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            fileAdapter = new FileItemAdapter();
            rvItems.setAdapter(fileAdapter);
        }

        void bindFiles(List<FileItem> files, String[] perFileStatus) {
            fileAdapter.setData(files, perFileStatus);
        }
    }

    /**
     * Lists the files of one card; the status shown for row i is statuses[i] when that index
     * exists.
     */
    static class FileItemAdapter extends RecyclerView.Adapter<FileItemAdapter.FileHolder> {
        /**
         * First authority tried by getFileUri before the two fallbacks built there.
         */
        private static final String FILE_PROVIDER_AUTHORITY = "com.bvunf.mj.wenjianchuans.fileprovider";
        private final List<FileItem> files = new ArrayList<>();
        /**
         * Starts as an empty array so the length check in onBindViewHolder works before setData is
         * first called.
         */
        private String[] statuses = new String[0];

        void setData(List<FileItem> newFiles, String[] newStatuses) {
            files.clear();
            if (newFiles != null) files.addAll(newFiles);
            // Keeps the caller's array itself rather than a copy, while the file list is copied
            // into this adapter's own list.
            statuses = newStatuses != null ? newStatuses : new String[0];
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public FileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_send_record_file, parent, false);
            return new FileHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FileHolder holder, int position) {
            FileItem item = files.get(position);
            // The row's context is captured by the click lambda and used for Glide, Toasts and
            // starting activities.
            Context ctx = holder.itemView.getContext();

            holder.tvName.setText(item.getName());
            holder.tvSize.setText(FileUtils.formatFileSize(item.getSize()));
            
            // 设置每个文件的接收状态
            String fileStatus = "等待接收"; // 默认状态
            // Example: with 3 files and a status array of length 2, rows 0 and 1 use the array and
            // row 2 keeps the default text.
            if (statuses != null && statuses.length > position) {
                fileStatus = statuses[position];
            }
            holder.tvFileStatus.setText(fileStatus);

            // 加载文件缩略图
            loadThumbnail(holder, item, ctx);

            // 点击打开文件
            holder.itemView.setOnClickListener(v -> openFile(ctx, item));
        }

        // 加载文件缩略图
        private void loadThumbnail(@NonNull FileHolder holder, @NonNull FileItem file, @NonNull Context ctx) {
            // 先取消此行上一个文件未完成的缩略图请求，免得它稍后盖掉这一行的图标
            Glide.with(ctx).clear(holder.ivThumb);
            // The type is resolved in order: the item's own type unless it is null or OTHER, then
            // the MIME prefix, then the file extension, and OTHER otherwise.
            FileType fileType = file.getType();
            
            // 如果文件类型是 OTHER，尝试从文件扩展名或 MIME 类型重新判断
            if (fileType == null || fileType == FileType.OTHER) {
                String fileName = file.getName();
                String mimeType = file.getMimeType();
                
                // 尝试从 MIME 类型判断
                if (mimeType != null) {
                    // For example, "image/png" gives IMAGE, while "application/pdf" matches
                    // nothing here and leaves the decision to the extension checks below.
                    if (mimeType.startsWith("image/")) {
                        fileType = FileType.IMAGE;
                    } else if (mimeType.startsWith("video/")) {
                        fileType = FileType.VIDEO;
                    } else if (mimeType.startsWith("audio/")) {
                        fileType = FileType.AUDIO;
                    } else if (mimeType.equals("application/vnd.android.package-archive")) {
                        fileType = FileType.APK;
                    }
                }
                
                // 如果 MIME 类型也无法判断，尝试从文件扩展名判断
                if (fileType == null || fileType == FileType.OTHER) {
                    // Only the name's ending is checked: "Photo.JPG" becomes ".jpg" and is treated
                    // as IMAGE, while "photo.jpg.zip" matches none of the lists.
                    if (fileName != null) {
                        // Locale.ROOT keeps the extension ASCII in every locale (e.g. "I" in Turkish).
                        String lowerFileName = fileName.toLowerCase(Locale.ROOT);
                        // 图片格式
                        if (lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg") || 
                            lowerFileName.endsWith(".png") || lowerFileName.endsWith(".gif") || 
                            lowerFileName.endsWith(".webp") || lowerFileName.endsWith(".bmp") ||
                            lowerFileName.endsWith(".heic") || lowerFileName.endsWith(".heif")) {
                            fileType = FileType.IMAGE;
                        }
                        // 视频格式
                        else if (lowerFileName.endsWith(".mp4") || lowerFileName.endsWith(".avi") || 
                                 lowerFileName.endsWith(".mov") || lowerFileName.endsWith(".mkv") ||
                                 lowerFileName.endsWith(".3gp") || lowerFileName.endsWith(".flv") ||
                                 lowerFileName.endsWith(".wmv") || lowerFileName.endsWith(".rmvb")) {
                            fileType = FileType.VIDEO;
                        }
                        // 音频格式
                        else if (lowerFileName.endsWith(".mp3") || lowerFileName.endsWith(".wav") || 
                                 lowerFileName.endsWith(".flac") || lowerFileName.endsWith(".aac") ||
                                 lowerFileName.endsWith(".m4a") || lowerFileName.endsWith(".ogg") ||
                                 lowerFileName.endsWith(".wma")) {
                            fileType = FileType.AUDIO;
                        }
                        // APK
                        else if (lowerFileName.endsWith(".apk")) {
                            fileType = FileType.APK;
                        }
                    }
                }
                
                // 如果仍然无法判断，根据文件特征显示不同的图标
                if (fileType == null || fileType == FileType.OTHER) {
                    // 保持 OTHER 类型，但会根据文件名显示不同的图标
                    fileType = FileType.OTHER;
                }
            }

            // 如果是图片类型，尝试显示实际缩略图（优先使用 URI，其次使用本地路径）
            if (fileType == FileType.IMAGE) {
                // For images the URI wins; the path is only consulted when getUri returns null.
                Uri uri = file.getUri();
                String previewPath = file.getPath();
                
                if (uri != null) {
                    // centerCrop fills the thumbnail view, the placeholder shows while loading,
                    // and the gallery icon replaces it if the load fails.
                    RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.ic_image_placeholder)
                        .error(android.R.drawable.ic_menu_gallery);
                    
                    // 优先尝试直接使用 URI 加载（本地文件和 content:// URI 都可以）
                    // FileProvider 支持的文件也可以通过 URI 加载
                    Glide.with(ctx)
                        .load(uri)
                        .apply(options)
                        .into(holder.ivThumb);
                } else if (previewPath != null) {
                    // 降级方案：使用路径加载
                    // content:// 和 file:// 路径按 URI 加载
                    if (previewPath.startsWith("content://") || previewPath.startsWith("file://")) {
                        // 尝试将路径转换为 URI
                        try {
                            // If parsing throws, the catch block retries the same string as a
                            // plain file path.
                            Uri pathUri = Uri.parse(previewPath);
                            RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.ic_image_placeholder)
                                .error(android.R.drawable.ic_menu_gallery);
                            
                            Glide.with(ctx)
                                .load(pathUri)
                                .apply(options)
                                .into(holder.ivThumb);
                        } catch (Exception e) {
                            // 如果无法转换为 URI，尝试作为本地文件路径
                            File previewFile = new File(previewPath);
                            // A missing file gets the gallery icon directly, without starting a
                            // Glide request.
                            if (previewFile.exists()) {
                                RequestOptions options = new RequestOptions()
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_image_placeholder)
                                    .error(android.R.drawable.ic_menu_gallery);
                                
                                Glide.with(ctx)
                                    .load(previewFile)
                                    .apply(options)
                                    .into(holder.ivThumb);
                            } else {
                                holder.ivThumb.setImageResource(android.R.drawable.ic_menu_gallery);
                            }
                        }
                    } else {
                        // 直接作为本地文件路径加载
                        File previewFile = new File(previewPath);
                        if (previewFile.exists()) {
                            RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.ic_image_placeholder)
                                .error(android.R.drawable.ic_menu_gallery);
                            
                            Glide.with(ctx)
                                .load(previewFile)
                                .apply(options)
                                .into(holder.ivThumb);
                        } else {
                            holder.ivThumb.setImageResource(android.R.drawable.ic_menu_gallery);
                        }
                    }
                } else {
                    // Neither URI nor path is set, so a static icon is shown; the earlier Glide
                    // clear keeps an older request from replacing it.
                    holder.ivThumb.setImageResource(android.R.drawable.ic_menu_gallery);
                }
                // Returning here keeps image rows out of the video and icon branches below.
                return;
            }
            
            // 如果是视频类型，可以显示视频的第一帧
            if (fileType == FileType.VIDEO) {
                // 尝试显示视频第一帧
                String previewPath = file.getPath();
                // Unlike images, videos try the path first. The URI is used only when the path is
                // null, or when the path is a plain local path whose file does not exist.
                Uri uri = file.getUri();
                
                if (previewPath != null) {
                    // 如果路径是 content:// 或 file:// URI，使用 URI 加载
                    if (previewPath.startsWith("content://") || previewPath.startsWith("file://")) {
                        try {
                            Uri videoUri = Uri.parse(previewPath);
                            RequestOptions videoOptions = new RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.ic_video_file)
                                .error(R.drawable.ic_video_file);
                            
                            // asBitmap makes Glide decode a single still frame from the video for
                            // the thumbnail.
                            Glide.with(ctx)
                                 .asBitmap()
                                 .load(videoUri)
                                 .apply(videoOptions)
                                 .into(holder.ivThumb);
                        } catch (Exception e) {
                            // 如果无法转换为 URI，尝试作为本地文件路径
                            File videoFile = new File(previewPath);
                            if (videoFile.exists()) {
                                RequestOptions videoOptions = new RequestOptions()
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_video_file)
                                    .error(R.drawable.ic_video_file);
                                
                                Glide.with(ctx)
                                     .asBitmap()
                                     .load(videoFile)
                                     .apply(videoOptions)
                                     .into(holder.ivThumb);
                            } else {
                                holder.ivThumb.setImageResource(R.drawable.ic_video_file);
                            }
                        }
                    } else {
                        // 直接作为本地文件路径加载
                        File videoFile = new File(previewPath);
                        // For a plain path the local file is preferred; the URI is only a fallback
                        // when that file is missing.
                        if (videoFile.exists()) {
                            RequestOptions videoOptions = new RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.ic_video_file)
                                .error(R.drawable.ic_video_file);
                            
                            Glide.with(ctx)
                                 .asBitmap()
                                 .load(videoFile)
                                 .apply(videoOptions)
                                 .into(holder.ivThumb);
                        } else if (uri != null) {
                            // 如果路径文件不存在，尝试使用 URI
                            RequestOptions videoOptions = new RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.ic_video_file)
                                .error(R.drawable.ic_video_file);
                            
                            Glide.with(ctx)
                                 .asBitmap()
                                 .load(uri)
                                 .apply(videoOptions)
                                 .into(holder.ivThumb);
                        } else {
                            holder.ivThumb.setImageResource(R.drawable.ic_video_file);
                        }
                    }
                } else if (uri != null) {
                    // No path, so the item's URI is the only source for the frame.
                    RequestOptions videoOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.ic_video_file)
                        .error(R.drawable.ic_video_file);
                    
                    Glide.with(ctx)
                         .asBitmap()
                         .load(uri)
                         .apply(videoOptions)
                         .into(holder.ivThumb);
                } else {
                    // Neither path nor URI is set, so the static video icon is shown.
                    holder.ivThumb.setImageResource(R.drawable.ic_video_file);
                }
                return;
            }
            
            // 其他文件类型，使用类型图标
            int iconResId = FileUtils.getFileTypeIcon(
                fileType == null ? FileType.OTHER : fileType, file.getName());
            // Reached for AUDIO, APK, OTHER and any other resolved type; FileUtils picks the icon
            // from the type and the file name.
            holder.ivThumb.setImageResource(iconResId);
        }

        // 打开文件
        private void openFile(@NonNull Context ctx, @NonNull FileItem file) {
            // Each known failure shows a Toast and returns, and any unexpected exception is caught
            // at the end and shown with its message.
            try {
                Uri fileUri = file.getUri();
                // Stays null for content URIs, for URIs with another scheme, and when there is
                // neither a URI nor a path.
                File localFile = null;

                // 如果uri是content URI，直接使用它
                if (fileUri != null && "content".equals(fileUri.getScheme())) {
                    // 使用 content:// URI，不需要本地文件存在
                    // localFile 保持为 null
                } else if (fileUri != null && "file".equals(fileUri.getScheme())) {
                    // 如果是file://，尝试获取本地文件
                    String filePath = fileUri.getPath();
                    // A file URI can yield a null path, in which case localFile stays null.
                    if (filePath != null) {
                        localFile = new File(filePath);
                    }
                } else if (fileUri == null && file.getPath() != null) {
                    // 如果没有URI但有路径，使用路径
                    localFile = new File(file.getPath());
                }

                // 如果有本地文件，检查文件是否存在并生成 URI
                if (fileUri == null || !"content".equals(fileUri.getScheme())) {
                    // With localFile null, fileUri passes through unchanged: null reaches the
                    // check below, and a URI of another scheme is handed to the intent as it is.
                    if (localFile != null) {
                        if (!localFile.exists()) {
                            Toast.makeText(ctx, "无法打开文件：文件不存在", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 如果文件在 /data/app/ 下，不要通过FileProvider生成URI
                        String localFilePath = localFile.getAbsolutePath();
                        // Paths under /data/app/ are not turned into FileProvider URIs; such a
                        // file can only be opened when the item already carries a content URI.
                        if (localFilePath.startsWith("/data/app/")) {
                            // 如果有原始的content URI，使用它，否则无法打开
                            if (file.getUri() == null || !"content".equals(file.getUri().getScheme())) {
                                Toast.makeText(ctx, "无法打开文件：文件路径不在可访问范围内", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            fileUri = file.getUri();
                        } else {
                            // 对于其他文件，尝试通过 FileProvider 获取 URI
                            fileUri = getFileUri(ctx, localFile);
                            // When getUriForFile fails for every authority on Android 7.0 or
                            // later, the item's own content URI is the last option.
                            if (fileUri == null) {
                                // 如果 FileProvider 失败，但原始 URI 是 content，使用它
                                if (file.getUri() == null || !"content".equals(file.getUri().getScheme())) {
                                    Toast.makeText(ctx, "无法打开文件：FileProvider 配置错误", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                fileUri = file.getUri();
                            }
                        }
                    }
                }

                // 验证 URI 是否有效
                if (fileUri == null) {
                    // Reached when the item had neither a URI nor a path.
                    Toast.makeText(ctx, "无法打开文件：文件不存在", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 确定文件类型和 MIME 类型
                FileType fileType = file.getType();

                // 如果是APK文件，使用安装intent
                if (fileType == FileType.APK) {
                    // 对于APK，本地文件存在时通过 FileProvider 重新生成 URI
                    if (file.getPath() != null) {
                        // For APKs, an existing local file at the item's path overrides the URI
                        // chosen above; if the path is null or the file is missing, that earlier
                        // URI is kept.
                        File apkFile = new File(file.getPath());
                        if (apkFile.exists()) {
                            fileUri = getFileUri(ctx, apkFile);
                            if (fileUri == null) {
                                Toast.makeText(ctx, "无法安装应用：FileProvider 配置错误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    
                    // The read grant lets the installer read a content URI owned by this app.
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(fileUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK lets startActivity work even when ctx is not an Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // resolveActivity returns null when no installed app handles the intent, which
                    // would otherwise make startActivity throw.
                    if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                        ctx.startActivity(intent);
                    } else {
                        Toast.makeText(ctx, "无法安装应用：未找到安装程序", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // 确定 MIME 类型
                String mimeType = file.getMimeType();
                // An empty MIME string is treated the same as a missing one.
                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = FileUtils.getMimeType(file.getName());
                }
                if (mimeType == null) {
                    // The wildcard type lets any app that declares a generic viewer offer to open
                    // the file.
                    mimeType = "*/*";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // As with the install intent, the handler is checked first so a missing viewer
                // gives a Toast rather than an exception.
                if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(intent);
                } else {
                    Toast.makeText(ctx, "无法打开文件：未找到合适的应用", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(ctx, "打开文件失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // 使用 FileProvider 生成 URI
        private Uri getFileUri(Context ctx, File file) {
            // 尝试多个可能的 authority
            String[] authorities = {
                FILE_PROVIDER_AUTHORITY,
                ctx.getPackageName() + ".fileprovider",
                "com.jalbedor.utils.MyFileProvider"
            };
            
            // The authorities are tried in order and the first one FileProvider accepts wins;
            // getUriForFile throws when the authority is not declared or the file lies outside its
            // configured paths.
            for (String authority : authorities) {
                try {
                    return FileProvider.getUriForFile(ctx, authority, file);
                } catch (Exception e) {
                    // 尝试下一个 authority
                    continue;
                }
            }
            
            // 如果 FileProvider 失败，且是 Android 7.0 以下，可以使用 file:// URI
            // 但 Android 7.0+ 不允许使用 file:// URI（会抛出 FileUriExposedException）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Below Android 7.0 a plain file URI is returned as the last resort.
                return Uri.fromFile(file);
            }
            
            // 如果所有方法都失败，返回 null
            return null;
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Views of one file row, looked up once when the row is created.
         */
        static class FileHolder extends RecyclerView.ViewHolder {
            ImageView ivThumb;
            TextView tvName;
            TextView tvSize;
            TextView tvFileStatus;

            FileHolder(@NonNull View itemView) {
                super(itemView);
                ivThumb = itemView.findViewById(R.id.iv_thumb);
                tvName = itemView.findViewById(R.id.tv_name);
                tvSize = itemView.findViewById(R.id.tv_size);
                tvFileStatus = itemView.findViewById(R.id.tv_file_status);
            }
        }
    }
}
