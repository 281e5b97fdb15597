package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.ArtistInfo;

import java.util.List;

/**
 * 歌手列表：歌手名和歌曲数，中间可夹信息流广告行。
 */
public class ArtistsAdapter extends ShareListAdapter<ArtistInfo> {

    public ArtistsAdapter(Context context, List<ArtistInfo> list) {
        super(context, list);
    }

    /**
     * Two view types keep ListView from recycling an ad row into an artist row or the reverse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is the ad row and 0 the artist row; values must stay below getViewTypeCount().
        return list.get(position).isFeedAd ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArtistInfo info = list.get(position);
        // Ad rows return before the inflate, so an ad row's convertView never reaches the artist
        // layout code.
        if (info.isFeedAd) {
            return adRow(convertView, info.getFeedAd());
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.getArtistName());
        ((TextView) convertView.findViewById(R.id.tv_count)).setText(info.getMusicInfos().size() + "首");
        return convertView;
    }
}
