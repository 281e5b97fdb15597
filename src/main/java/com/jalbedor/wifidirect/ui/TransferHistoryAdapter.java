/*
 * Renders a list of TransferRecord objects as RecyclerView rows, one per record. Each row shows
 * the direction, a status label with a matching color, the file count with formatted total size,
 * the start time, and optionally the average speed and peer device name. onBindViewHolder reads
 * each field from the record and sends the status through getStatusText and getStatusColor, which
 * switch over the same TransferStatus values. The constructor stores the caller's list by
 * reference, so the caller owns it and must notify the adapter after changing it.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.database.TransferRecord;
import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;
import com.jalbedor.wifidirect.utils.FileUtils;
import com.jalbedor.wifidirect.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 传输历史记录适配器
 */
public class TransferHistoryAdapter extends RecyclerView.Adapter<TransferHistoryAdapter.ViewHolder> {
    /**
     * Read on every bind and by getItemCount; it is not copied, so edits made by the caller reach
     * the screen through RecyclerView's notify calls.
     */
    private List<TransferRecord> records;
    /**
     * A single formatter is reused for every row instead of being built per bind; RecyclerView
     * binds on the main thread, so it is not shared across threads here.
     */
    private SimpleDateFormat dateFormat;
    
    /**
     * Looks up the six row views once per inflated row, so later binds only set text and
     * visibility.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType;
        TextView tvStatus;
        TextView tvFileInfo;
        TextView tvTime;
        TextView tvSpeed;
        TextView tvDevice;
        
        ViewHolder(View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tv_type);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvFileInfo = itemView.findViewById(R.id.tv_file_info);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvSpeed = itemView.findViewById(R.id.tv_speed);
            tvDevice = itemView.findViewById(R.id.tv_device);
        }
    }
    
    public TransferHistoryAdapter(List<TransferRecord> records) {
        this.records = records;
        // The pattern gives a 24-hour timestamp down to seconds, with the default locale used for
        // digits and symbols.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transfer_history, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // RecyclerView supplies a position in the range 0 to getItemCount() - 1, which is why
        // getItemCount must read this same list.
        TransferRecord record = records.get(position);
        
        // 传输方向
        String type = record.getType() == TransferType.SEND? "我发送的": "我接收的";
        // Any type other than SEND, including null, gets the received label.
        holder.tvType.setText(type);
        
        // 传输状态
        TransferStatus status = record.getStatus();
        // status must be non-null, because a Java switch on a null enum throws
        // NullPointerException in both helpers.
        holder.tvStatus.setText(getStatusText(status));
        holder.tvStatus.setTextColor(getStatusColor(holder.itemView.getContext(), status));
        
        // 文件信息
        String fileInfo = String.format("%d 个文件 | %s", record.getFileCount(), FileUtils.formatFileSize(record.getTotalSize()));
        // For 3 files, this gives "3 个文件 | " followed by the size string from
        // FileUtils.formatFileSize. The format call uses the default locale.
        holder.tvFileInfo.setText(fileInfo);
        
        // 时间信息
        long startTime = record.getStartTime();
        // A start time of zero or below is treated as unset and shows "--" instead of a date near
        // the epoch.
        if (startTime > 0) {
            String timeText = dateFormat.format(new Date(startTime));
            holder.tvTime.setText(timeText);
        } else {
            holder.tvTime.setText("--");
        }
        
        // 速度信息
        double speed = record.getAverageSpeed();
        // Visibility is set in both branches because recycled rows keep the previous record's
        // visibility. Without the GONE branch, a zero-speed record could show an old speed.
        if (speed > 0) {
            String speedText = "平均速度: "+ NetworkUtils.formatSpeed(speed);
            holder.tvSpeed.setText(speedText);
            holder.tvSpeed.setVisibility(View.VISIBLE);
        } else {
            holder.tvSpeed.setVisibility(View.GONE);
        }
        
        // 设备信息
        String deviceName = record.getDeviceName();
        // Only null hides the row. An empty name still shows the label prefix with nothing after
        // it.
        if (deviceName != null) {
            holder.tvDevice.setText("设备: "+ deviceName);
            holder.tvDevice.setVisibility(View.VISIBLE);
        } else {
            holder.tvDevice.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps each listed TransferStatus to a fixed label. The default branch covers any other value.
     */
    private String getStatusText(TransferStatus status) {
        switch (status) {
            case COMPLETED:
                return "已完成";
            case FAILED:
                return "失败";
            case CANCELLED:
                return "已取消";
            case TRANSFERRING:
                return "传输中";
            case CONNECTING:
                return "连接中";
            case PENDING:
                return "等待中";
            case PAUSED:
                return "已暂停";
            default:
                return "未知";
        }
    }
    
    /**
     * Uses the same grouping as the label: COMPLETED gets the primary color, FAILED and CANCELLED
     * red, the three in-progress states orange, PAUSED blue, and anything else gray. ContextCompat
     * resolves the color against the row view's context.
     */
    private int getStatusColor(Context context, TransferStatus status) {
        switch (status) {
            case COMPLETED:
                return ContextCompat.getColor(context, R.color.colorPrimary);
            case FAILED:
            case CANCELLED:
                return ContextCompat.getColor(context, android.R.color.holo_red_dark);
            case TRANSFERRING:
            case CONNECTING:
            case PENDING:
                return ContextCompat.getColor(context, android.R.color.holo_orange_dark);
            case PAUSED:
                return ContextCompat.getColor(context, android.R.color.holo_blue_dark);
            default:
                return ContextCompat.getColor(context, android.R.color.darker_gray);
        }
    }
    
    @Override
    public int getItemCount() {
        return records.size();
    }
}
