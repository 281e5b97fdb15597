/*
 * Shows membership privileges as a RecyclerView list, binding each entry's title and description
 * into one item_prerogative row. The adapter keeps the given list as passed and has no click
 * handling; a null list yields zero rows.
 */
package com.jalbedor.login.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.login.ui.bean.PrerogativeBean;

import java.util.List;

/**
 * 会员特权列表。
 */
public class PrerogativeVipAdapter extends RecyclerView.Adapter<PrerogativeVipAdapter.ViewHolder> {
    private final Context context;
    private final List<PrerogativeBean.Prerogative> list;

    public PrerogativeVipAdapter(Context context, List<PrerogativeBean.Prerogative> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_prerogative, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind reuses a holder whose two text views were looked up once, when the holder was
        // created.
        PrerogativeBean.Prerogative prerogative = list.get(position);
        holder.tv_title.setText(prerogative.getTitle());
        holder.tv_desc.setText(prerogative.getDescription());
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Caches the title and description views so binding needs no repeated lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        TextView tv_desc;

        ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_desc = itemView.findViewById(R.id.tv_desc);
        }
    }
}
