/*
 * ButterKnife binding for ShareTransferActivity: the constructor finds the back button and the two
 * RecyclerViews by id and assigns them to the activity's @BindView fields. unbind sets those
 * fields to null and can run only once.
 */
package com.syritec.qianyi.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.qianyi.R;

public class ShareTransferActivity_ViewBinding implements Unbinder {
  private ShareTransferActivity target;

  /**
   * Uses the window's decor view as the root, so the activity's content must already be set, or
   * the required-view lookups throw.
   */
  public ShareTransferActivity_ViewBinding(ShareTransferActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * findRequiredViewAsType fails with an exception naming the field when an id is missing from the
   * layout or has the wrong type.
   */
  public ShareTransferActivity_ViewBinding(ShareTransferActivity target, View source) {
    this.target = target;

    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.rvDevices = Utils.findRequiredViewAsType(source, R.id.rv_devices, "field 'rvDevices'", RecyclerView.class);
    target.rvRecord = Utils.findRequiredViewAsType(source, R.id.rv_record, "field 'rvRecord'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ShareTransferActivity target = this.target;
    // A second unbind throws because target was set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.rvDevices = null;
    target.rvRecord = null;
  }
}
