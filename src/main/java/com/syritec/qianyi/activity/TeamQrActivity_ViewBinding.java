/*
 * ButterKnife binding for TeamQrActivity: the constructor finds the back button, the QR image and
 * the three text views by id and assigns them to the activity's @BindView fields. unbind sets all
 * five fields to null and can be called only once.
 */
package com.syritec.qianyi.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.qianyi.R;

public class TeamQrActivity_ViewBinding implements Unbinder {
  private TeamQrActivity target;

  /**
   * Looks views up from the window's decor view, so the activity's content must be set first, or
   * the required-view lookups throw.
   */
  public TeamQrActivity_ViewBinding(TeamQrActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup fails with an exception naming the field if its id is missing from the layout or
   * has the wrong view type.
   */
  public TeamQrActivity_ViewBinding(TeamQrActivity target, View source) {
    this.target = target;

    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.ivQr = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'ivQr'", ImageView.class);
    target.tvGroupName = Utils.findRequiredViewAsType(source, R.id.tv_group_name, "field 'tvGroupName'", TextView.class);
    target.tvWifiName = Utils.findRequiredViewAsType(source, R.id.tv_wifi_name, "field 'tvWifiName'", TextView.class);
    target.tvWifiPwd = Utils.findRequiredViewAsType(source, R.id.tv_wifi_pwd, "field 'tvWifiPwd'", TextView.class);
  }

  @Override
  public void unbind() {
    TeamQrActivity target = this.target;
    // Rejects a second unbind, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null first makes any later unbind fail before it touches the fields.
    this.target = null;

    target.ivBack = null;
    target.ivQr = null;
    target.tvGroupName = null;
    target.tvWifiName = null;
    target.tvWifiPwd = null;
  }
}
