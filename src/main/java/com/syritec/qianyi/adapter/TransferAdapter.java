package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.wifidirect.utils.FileUtils;
import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.ShareMessage;

import java.util.List;

/**
 * 分享记录：文件名、大小、发出或收到及进度
 */
public class TransferAdapter extends RecyclerView.Adapter<TransferAdapter.ViewHolder> {
    private final Context context;
    private List<ShareMessage> messages;

    public TransferAdapter(Context context, List<ShareMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    /**
     * Replaces the list reference rather than copying, then redraws every row; a null list shows
     * as empty.
     */
    public void updateList(List<ShareMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_transfer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ShareMessage message = messages.get(position);
        holder.tvFileName.setText(message.getName());
        // Byte count is formatted by the wifidirect FileUtils.
        holder.tvFileSize.setText(FileUtils.formatFileSize(message.getSize()));
        String state = message.isSend() ? "发送" : "接收";
        // At 100 or more the row reads done, e.g. "已发送"; below that it shows progress, e.g. "接收中
        // 42%". Values over 100 never show as a percent.
        holder.tvState.setText(message.getProgress() >= 100 ? "已" + state : state + "中 " + message.getProgress() + "%");
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages == null ? 0 : messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvFileName;
        final TextView tvFileSize;
        final TextView tvState;

        ViewHolder(View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvState = itemView.findViewById(R.id.tv_state);
        }
    }
}
