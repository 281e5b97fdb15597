/*
 * Binds membership plans to rows showing the name, the current price and a struck-through original
 * price, and keeps one row selected. A row click selects that row through setisClicks, which
 * rebinds every row so only the row at selectPosition shows as selected. The click then reports
 * the position to the listener, if one is set.
 */
package com.jalbedor.login.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.login.ui.bean.VipPrices;

import java.util.List;

/**
 * 会员套餐列表，选中项高亮（默认第一项）。
 */
public class ByVipAdapter extends RecyclerView.Adapter<ByVipAdapter.ViewHolder> {
    private final Context context;
    private final List<VipPrices.Prices> list;
    /**
     * Selected index; it starts at 0 so the first plan shows as selected, and NO_POSITION (-1)
     * matches no row.
     */
    private int selectPosition = 0;
    private OnItemClickListener onItemClickListener;

    public ByVipAdapter(Context context, List<VipPrices.Prices> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** 选中 position（isClick 为 false 时取消选中） */
    public void setisClicks(boolean isClick, int position) {
        // Example: setisClicks(false, 3) clears the selection entirely; the position argument is
        // ignored when isClick is false.
        selectPosition = isClick ? position : RecyclerView.NO_POSITION;
        // A full rebind is used because both the previously selected row and the newly selected
        // row must change state.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_by_vip, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        VipPrices.Prices prices = list.get(position);
        holder.tv_goods_name.setText(prices.getGoodsName());
        holder.tv_price_now.setText("¥" + prices.getPriceNow());
        holder.tv_price.setText("¥" + prices.getPrice());
        // The strike-through marks the original price as replaced by priceNow.
        holder.tv_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.itemView.setSelected(position == selectPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // reflects any shifts since binding.
                int pos = holder.getAdapterPosition();
                setisClicks(true, pos);
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_goods_name;
        TextView tv_price_now;
        TextView tv_price;

        ViewHolder(View itemView) {
            super(itemView);
            tv_goods_name = itemView.findViewById(R.id.tv_goods_name);
            tv_price_now = itemView.findViewById(R.id.tv_price_now);
            tv_price = itemView.findViewById(R.id.tv_price);
        }
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
