package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.ImageFolderInfo;

import java.util.List;

/**
 * 图片文件夹列表：文件夹名和图片数，中间可夹信息流广告行。
 */
public class FolderAdapter extends ShareListAdapter<ImageFolderInfo> {

    public FolderAdapter(Context context, List<ImageFolderInfo> list) {
        super(context, list);
    }

    /**
     * Two view types keep ListView from recycling an ad row into a folder row or the reverse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is the ad row and 0 the folder row; values must stay below getViewTypeCount().
        return list.get(position).isFeedAd ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageFolderInfo info = list.get(position);
        // Ad rows return before the inflate, so an ad row's convertView never reaches the folder
        // layout code.
        if (info.isFeedAd) {
            return adRow(convertView, info.getFeedAd());
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.getName());
        ((TextView) convertView.findViewById(R.id.tv_count)).setText(info.getCount() + "张");
        return convertView;
    }
}
