/*
 * Shows per-file send progress rows, each bound from a UiItem: file name, formatted size, a
 * progress bar, a status label and color, and a file-type icon. UiItem is a mutable holder of
 * file, Status and percent that TransferProgressManager creates and updates; in this file the
 * adapter only reads it. Tapping a row tries to open that file in another app with an ACTION_VIEW
 * intent. The intent uses the file's own Uri, or a FileProvider Uri built under the given
 * authority.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * 发送端传输进度列表适配器
 */
public class TransferProgressAdapter extends RecyclerView.Adapter<TransferProgressAdapter.ViewHolder> {

    /**
     * Per-file send state. WAITING is the value every new UiItem starts with.
     */
    public enum Status {
        WAITING,
        SENDING,
        COMPLETED,
        FAILED
    }

    /**
     * Plain public fields with no locking of their own. progress is passed as-is to
     * ProgressBar.setProgress.
     */
    public static class UiItem {
        public FileItem file;
        public Status status = Status.WAITING;
        public int progress = 0;
    }

    private final List<UiItem> items;
    /**
     * FileProvider authority used to build content Uris for files that have a path but no Uri. It
     * has to match a provider the app declares, or getUriForFile throws.
     */
    private final String authority;

    public TransferProgressAdapter(List<UiItem> items, String authority) {
        this.items = items;
        this.authority = authority;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transfer_progress, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UiItem item = items.get(position);
        // item.file must be non-null, since getName and getSize are called on it directly.
        FileItem f = item.file;
        Context ctx = holder.itemView.getContext();

        holder.tvName.setText(f.getName());
        holder.tvInfo.setText(FileUtils.formatFileSize(f.getSize()));

        // Progress, status text and status color are set on every bind, so a recycled row never
        // keeps another file's bar or label.
        holder.progressBar.setProgress(item.progress);
        holder.tvStatus.setText(getStatusText(item.status));
        holder.tvStatus.setTextColor(getStatusColor(ctx, item.status));

        // 文件类型图标
        holder.ivThumb.setImageResource(FileUtils.getFileTypeIcon(f.getType(), f.getName()));

        // The listener is replaced on every bind and captures this row's FileItem, so a recycled
        // row opens the file it shows now.
        holder.itemView.setOnClickListener(v -> openFile(ctx, f));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Prefers the item's own Uri. Only when that is null and the path exists on disk does it build
     * a FileProvider Uri. With neither, it returns silently. Exceptions are swallowed, such as
     * getUriForFile rejecting a path outside the provider's roots or startActivity finding no app
     * for the type.
     */
    private void openFile(Context ctx, FileItem file) {
        try {
            Uri uri = file.getUri();
            if (uri == null && file.getPath() != null) {
                File f = new File(file.getPath());
                if (f.exists()) {
                    uri = FileProvider.getUriForFile(ctx, authority, f);
                }
            }
            if (uri == null) return;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, file.getMimeType() != null? file.getMimeType(): "*/*");
            // Lets the receiving app read the content Uri without holding storage permission
            // itself.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * WAITING and any value not listed share the default label.
     */
    private String getStatusText(Status status) {
        switch (status) {
            case SENDING: return "正在发送";
            case COMPLETED: return "已完成";
            case FAILED: return "失败";
            case WAITING:
            default: return "等待发送";
        }
    }

    /**
     * Follows the label grouping: primary for sending, green for completed, red for failed, gray
     * otherwise. Colors are resolved through the row's Resources.
     */
    private int getStatusColor(Context ctx, Status status) {
        switch (status) {
            case SENDING: return ctx.getResources().getColor(R.color.colorPrimary);
            case COMPLETED: return ctx.getResources().getColor(android.R.color.holo_green_dark);
            case FAILED: return ctx.getResources().getColor(android.R.color.holo_red_dark);
            case WAITING:
            default: return ctx.getResources().getColor(android.R.color.darker_gray);
        }
    }

    /**
     * Looks up the five row views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvName;
        TextView tvInfo;
        ProgressBar progressBar; // 注意：item_transfer_progress 中 id 为 item_progress_bar
        TextView tvStatus;

        ViewHolder(View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
            tvName = itemView.findViewById(R.id.tv_name);
            tvInfo = itemView.findViewById(R.id.tv_info);
            progressBar = itemView.findViewById(R.id.item_progress_bar);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }
}
