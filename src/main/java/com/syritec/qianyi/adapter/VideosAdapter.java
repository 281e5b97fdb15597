package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.VideoInfo;

import java.io.File;
import java.util.List;

/**
 * 视频列表：首帧和文件名，勾选的打勾，中间可夹信息流广告行。
 */
public class VideosAdapter extends ShareListAdapter<VideoInfo> {

    public VideosAdapter(Context context, List<VideoInfo> list) {
        super(context, list);
    }

    /**
     * Two view types keep ListView from recycling an ad row into a video row or the reverse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is the ad row and 0 the video row; values must stay below getViewTypeCount().
        return list.get(position).isFeedAd ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoInfo info = list.get(position);
        if (info.isFeedAd) {
            // Ad rows return before the inflate, so an ad row's convertView never reaches the
            // video layout code.
            return adRow(convertView, info.getFeedAd());
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_video, parent, false);
        }
        // One File serves both the Glide frame and the shown name.
        File file = new File(info.getPath());
        Glide.with(context).load(file).into((ImageView) convertView.findViewById(R.id.iv_image));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(file.getName());
        // Both states are set, so a recycled row cannot keep an earlier tick.
        showCheck((ImageView) convertView.findViewById(R.id.iv_check), info.isCheck());
        return convertView;
    }
}
