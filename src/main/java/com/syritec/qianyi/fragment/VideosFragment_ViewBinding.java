/*
 * Binds six views from the fragment's layout to its fields, and releases them again. The
 * constructor looks up each id in the given root view and assigns it after a type check;
 * findRequiredViewAsType fails if an id is missing or has the wrong type, naming the field. unbind
 * sets every field back to null.
 */
package com.syritec.qianyi.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.qianyi.R;

public class VideosFragment_ViewBinding implements Unbinder {
  /**
   * Not null between binding and unbind; unbind uses this to catch a second call.
   */
  private VideosFragment target;

  @UiThread
  public VideosFragment_ViewBinding(VideosFragment target, View source) {
    this.target = target;

    target.tvVideosCount = Utils.findRequiredViewAsType(source, R.id.tv_videos_count, "field 'tvVideosCount'", TextView.class);
    target.llAll = Utils.findRequiredViewAsType(source, R.id.ll_all, "field 'llAll'", LinearLayout.class);
    target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
    target.lvVideos = Utils.findRequiredViewAsType(source, R.id.lv_videos, "field 'lvVideos'", ListView.class);
    target.llNotPermission = Utils.findRequiredViewAsType(source, R.id.ll_not_permission, "field 'llNotPermission'", LinearLayout.class);
    target.tvOpenPermission = Utils.findRequiredViewAsType(source, R.id.tv_open_permission, "field 'tvOpenPermission'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideosFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvVideosCount = null;
    target.llAll = null;
    target.ivCheck = null;
    target.lvVideos = null;
    target.llNotPermission = null;
    target.tvOpenPermission = null;
  }
}
