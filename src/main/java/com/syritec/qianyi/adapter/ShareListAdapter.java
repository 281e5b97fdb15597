package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.syritec.qianyi.R;

import java.util.List;

/**
 * 分享页签列表的公共部分：updateList 换上新列表并刷新；勾选标记；信息流广告行放广告自己的 view。
 */
abstract class ShareListAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected List<T> list;

    ShareListAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * The new list must not be null, because getCount reads its size.
     */
    public void updateList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids are not stable across updateList.
        return position;
    }

    /**
     * 勾选的打勾，和页签的全选图标一样
     */
    protected void showCheck(ImageView ivCheck, boolean check) {
        if (check) {
            ivCheck.setImageResource(R.mipmap.check_select);
        } else {
            // Clearing matters for recycled rows that still show an earlier tick.
            ivCheck.setImageDrawable(null);
        }
    }

    /**
     * 广告行：convertView 是之前的广告行时复用，广告 view 先从原来的行里取下
     */
    protected View adRow(View convertView, TTFeedAd ad) {
        // Only an earlier ad row is a FrameLayout, so any other convertView is left alone and a
        // new row is made.
        FrameLayout row = convertView instanceof FrameLayout ? (FrameLayout) convertView : new FrameLayout(context);
        View adView = ad.getAdView();
        // A view can have only one parent, so the ad view is taken from its old row first; addView
        // would throw otherwise.
        if (adView.getParent() != row) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // Clears any different ad still held by a reused row.
            row.removeAllViews();
            row.addView(adView);
        }
        return row;
    }
}
