/*
 * Wires the eleven @BindView fields of ImagesFragment to views in the inflated layout and clears
 * them again. ButterKnife.bind in ImagesFragment.onCreateView creates an instance from the
 * fragment and its root view, and unbind later drops every reference.
 */
package com.syritec.qianyi.fragment;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.qianyi.R;

public class ImagesFragment_ViewBinding implements Unbinder {
  private ImagesFragment target;

  @UiThread
  public ImagesFragment_ViewBinding(ImagesFragment target, View source) {
    this.target = target;

    target.llFolder = Utils.findRequiredViewAsType(source, R.id.ll_folder, "field 'llFolder'", LinearLayout.class);
    target.rlImage = Utils.findRequiredViewAsType(source, R.id.rl_image, "field 'rlImage'", RelativeLayout.class);
    target.tvFolderName = Utils.findRequiredViewAsType(source, R.id.tv_folder_name, "field 'tvFolderName'", TextView.class);
    target.llAll = Utils.findRequiredViewAsType(source, R.id.ll_all, "field 'llAll'", LinearLayout.class);
    target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
    target.lvFolder = Utils.findRequiredViewAsType(source, R.id.lv_folder, "field 'lvFolder'", ListView.class);
    target.gvImage = Utils.findRequiredViewAsType(source, R.id.gv_image, "field 'gvImage'", GridView.class);
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.llNotPermission = Utils.findRequiredViewAsType(source, R.id.ll_not_permission, "field 'llNotPermission'", LinearLayout.class);
    target.tvOpenPermission = Utils.findRequiredViewAsType(source, R.id.tv_open_permission, "field 'tvOpenPermission'", TextView.class);
    target.rlImages = Utils.findRequiredViewAsType(source, R.id.rl_images, "field 'rlImages'", RelativeLayout.class);
  }

  /**
   * Only one unbind is allowed: the target is cleared first, so a second call finds null and
   * throws. Nulling the fields lets the views be released while the fragment lives on.
   */
  @Override
  public void unbind() {
    ImagesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llFolder = null;
    target.rlImage = null;
    target.tvFolderName = null;
    target.llAll = null;
    target.ivCheck = null;
    target.lvFolder = null;
    target.gvImage = null;
    target.ivBack = null;
    target.llNotPermission = null;
    target.tvOpenPermission = null;
    target.rlImages = null;
  }
}
