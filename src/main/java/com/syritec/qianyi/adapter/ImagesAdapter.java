package com.syritec.qianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.ImageInfo;

import java.io.File;
import java.util.List;

/**
 * 一个文件夹里的图片（GridView），勾选的右上角打勾。
 */
public class ImagesAdapter extends ShareListAdapter<ImageInfo> {

    public ImagesAdapter(Context context, List<ImageInfo> list) {
        super(context, list);
    }

    /**
     * Single view type: every row comes from adapter_image.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageInfo info = list.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_image, parent, false);
        }
        // Loading on every bind also replaces the image a recycled row still shows.
        Glide.with(context).load(new File(info.getImagePath())).into((ImageView) convertView.findViewById(R.id.iv_image));
        // Both states are set, so a recycled row cannot keep an earlier tick.
        showCheck((ImageView) convertView.findViewById(R.id.iv_check), info.isCheck());
        return convertView;
    }
}
