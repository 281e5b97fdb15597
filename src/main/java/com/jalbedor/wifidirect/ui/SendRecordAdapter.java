/*
 * Shows send records as cards, each with a header of time, status, summary and group title above a
 * nested list of that card's files. setData replaces the whole card list and redraws it. Binding a
 * card hands its files and per-file status strings to the holder's own inner adapter, which is
 * created once per holder and refilled whenever the holder is reused. A completed card shows a
 * status icon in place of its progress bar.
 */
package com.jalbedor.wifidirect.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送记录卡片列表（与 ReceiveRecordAdapter 同一布局）：每张卡片是一次发送及其文件。
 */
public class SendRecordAdapter extends RecyclerView.Adapter<SendRecordAdapter.CardHolder> {

    /**
     * The adapter's own list: setData copies the caller's cards into it, so later edits to the
     * caller's list do not show until setData is called again.
     */
    private final List<Card> data = new ArrayList<>();

    public void setData(List<Card> newData) {
        data.clear();
        // A null list simply leaves the adapter empty.
        if (newData != null) data.addAll(newData);
        // Full refresh: every visible card is rebound, with no per-item change animations.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_send_record, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        Card card = data.get(position);
        holder.tvTime.setText(card.timeText);
        holder.tvStatus.setText(card.statusText);
        holder.tvSummary.setText(card.summary);
        holder.tvGroupTitle.setText(card.groupTitle);
        // The icon and the progress bar are set on every bind so that a recycled card never shows
        // both or keeps the previous card's state.
        holder.ivStatus.setVisibility(card.completed ? View.VISIBLE : View.GONE);
        holder.progressBar.setVisibility(card.completed ? View.GONE : View.VISIBLE);
        // Progress is written only for unfinished cards; a completed card's bar is hidden, so its
        // stale value does not matter.
        if (!card.completed) {
            holder.progressBar.setProgress(card.progress);
        }
        // Replaces the inner list each bind, so a recycled holder never keeps the previous card's
        // files.
        holder.fileAdapter.setData(card.files, card.perFileStatus);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class Card {
        public String timeText;
        public String statusText;
        public String summary;
        public String groupTitle;
        public boolean completed;
        /**
         * Percent value passed straight to the progress bar; read only while completed is false.
         */
        public int progress;
        public List<FileItem> files = new ArrayList<>();
        /**
         * Status text per file, matched to files by index; it may be null or shorter than files.
         */
        public String[] perFileStatus;
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        TextView tvStatus;
        TextView tvSummary;
        TextView tvGroupTitle;
        ImageView ivStatus;
        ProgressBar progressBar;
        /**
         * One inner adapter per card holder, attached to the nested list in the constructor and
         * refilled on each bind.
         */
        FileItemAdapter fileAdapter = new FileItemAdapter();

        CardHolder(@NonNull View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvSummary = itemView.findViewById(R.id.tv_summary);
            tvGroupTitle = itemView.findViewById(R.id.tv_group_title);
            ivStatus = itemView.findViewById(R.id.iv_status);
            progressBar = itemView.findViewById(R.id.progress_bar);
            RecyclerView rvItems = itemView.findViewById(R.id.rv_items);
            // Each nested list needs its own layout manager, because one layout manager cannot
            // serve two RecyclerViews.
            rvItems.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            rvItems.setAdapter(fileAdapter);
        }
    }

    static class FileItemAdapter extends RecyclerView.Adapter<FileItemAdapter.FileHolder> {
        private final List<FileItem> files = new ArrayList<>();
        private String[] statuses = new String[0];

        void setData(List<FileItem> newFiles, String[] newStatuses) {
            files.clear();
            if (newFiles != null) files.addAll(newFiles);
            // A null status array becomes an empty one, so the bind step only needs a length
            // check.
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
            holder.tvName.setText(item.getName());
            holder.tvSize.setText(FileUtils.formatFileSize(item.getSize()));
            // Files past the end of the status array get the default waiting text; e.g. three
            // files with two statuses give the third file the default.
            holder.tvFileStatus.setText(statuses.length > position ? statuses[position] : "等待发送");
            // The icon follows the file's type, or the extension of its name when the type is
            // null.
            holder.ivThumb.setImageResource(FileUtils.getFileTypeIcon(item.getType(), item.getName()));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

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
