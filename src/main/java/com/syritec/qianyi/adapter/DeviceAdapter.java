package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.UserInfo;

import java.util.List;

/**
 * 分享会话中的设备
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private final Context context;
    private List<UserInfo> users;

    public DeviceAdapter(Context context, List<UserInfo> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * Replaces the list reference rather than copying, then redraws every row; a null list shows
     * as empty.
     */
    public void updateList(List<UserInfo> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvUserName.setText(users.get(position).getAlias());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any device is known.
        return users == null ? 0 : users.size();
    }

    /**
     * Caches the name view so binding skips findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvUserName;

        ViewHolder(View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
        }
    }
}
