package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.MusicInfo;

import java.io.File;
import java.util.List;

/**
 * 一个歌手的歌曲：文件名，勾选的打勾。
 */
public class MusicsAdapter extends ShareListAdapter<MusicInfo> {

    public MusicsAdapter(Context context, List<MusicInfo> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MusicInfo info = list.get(position);
        if (convertView == null) {
            // Only the file name is shown, e.g. /sdcard/Music/a.mp3 shows a.mp3.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_music, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(new File(info.getPath()).getName());
        // Unchecked rows are cleared too, since a recycled row may still show a tick.
        showCheck((ImageView) convertView.findViewById(R.id.iv_check), info.isCheck());
        return convertView;
    }
}
