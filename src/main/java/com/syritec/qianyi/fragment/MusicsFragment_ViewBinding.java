/*
 * Finds the fragment's twelve view fields by ID in the inflated root view when ButterKnife.bind is
 * called, and sets them back to null on unbind. One binding object serves one bind and one unbind;
 * its target reference tells whether the views have been cleared yet.
 */
package com.syritec.qianyi.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.qianyi.R;

public class MusicsFragment_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null afterwards marks the bindings as cleared.
     */
    private MusicsFragment target;

    @UiThread
    public MusicsFragment_ViewBinding(MusicsFragment target, View source) {
        this.target = target;

        // Each lookup fails with an exception naming the given field when the ID is absent from
        // the layout or the view has another type.
        target.llArtist = Utils.findRequiredViewAsType(source, R.id.ll_artist, "field 'llArtist'", LinearLayout.class);
        target.rlMusic = Utils.findRequiredViewAsType(source, R.id.rl_music, "field 'rlMusic'", RelativeLayout.class);
        target.tvArtistName = Utils.findRequiredViewAsType(source, R.id.tv_artist_name, "field 'tvArtistName'", TextView.class);
        target.tvMusicCount = Utils.findRequiredViewAsType(source, R.id.tv_musics_count, "field 'tvMusicCount'", TextView.class);
        target.llAll = Utils.findRequiredViewAsType(source, R.id.ll_all, "field 'llAll'", LinearLayout.class);
        target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
        target.lvArtist = Utils.findRequiredViewAsType(source, R.id.lv_artist, "field 'lvArtist'", ListView.class);
        target.lvMusic = Utils.findRequiredViewAsType(source, R.id.lv_music, "field 'lvMusic'", ListView.class);
        target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
        target.llNotPermission = Utils.findRequiredViewAsType(source, R.id.ll_not_permission, "field 'llNotPermission'", LinearLayout.class);
        target.tvOpenPermission = Utils.findRequiredViewAsType(source, R.id.tv_open_permission, "field 'tvOpenPermission'", TextView.class);
        target.rlMusics = Utils.findRequiredViewAsType(source, R.id.rl_musics, "field 'rlMusics'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MusicsFragment target = this.target;
        // A second unbind throws, since the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing every field means the fragment no longer holds views from the layout once they
        // are unbound.
        target.llArtist = null;
        target.rlMusic = null;
        target.tvArtistName = null;
        target.tvMusicCount = null;
        target.llAll = null;
        target.ivCheck = null;
        target.lvArtist = null;
        target.lvMusic = null;
        target.ivBack = null;
        target.llNotPermission = null;
        target.tvOpenPermission = null;
        target.rlMusics = null;
    }
}
