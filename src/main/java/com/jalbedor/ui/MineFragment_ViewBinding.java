/*
 * Connects each annotated view field of MineFragment to its view in the inflated layout, and
 * clears the fields again on unbind. The constructor looks up every id in the source view and
 * checks that it is present and has the right type. unbind sets the same fields to null, so the
 * fragment stops holding views after they are released.
 */
package com.jalbedor.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalbedor.R;

public class MineFragment_ViewBinding implements Unbinder {
  /**
   * Kept until unbind; a null value marks the binding as already cleared.
   */
  private MineFragment target;

  public MineFragment_ViewBinding(MineFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and names
    // the field in the message, so a layout change fails at bind time instead of at first use.
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvDeviceName = Utils.findRequiredViewAsType(source, R.id.tv_device_name, "field 'tvDeviceName'", TextView.class);
    target.llCache = Utils.findRequiredViewAsType(source, R.id.ll_cache, "field 'llCache'", LinearLayout.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tv_size, "field 'tvSize'", TextView.class);
    target.llAgreement = Utils.findRequiredViewAsType(source, R.id.ll_agreement, "field 'llAgreement'", LinearLayout.class);
    target.llPrivacy = Utils.findRequiredViewAsType(source, R.id.ll_privacy, "field 'llPrivacy'", LinearLayout.class);
    target.llFeedback = Utils.findRequiredViewAsType(source, R.id.ll_feedback, "field 'llFeedback'", LinearLayout.class);
    target.llUser = Utils.findRequiredViewAsType(source, R.id.ll_user, "field 'llUser'", LinearLayout.class);
    target.ivOpenVip = Utils.findRequiredViewAsType(source, R.id.iv_open_vip, "field 'ivOpenVip'", ImageView.class);
    target.tvLogout = Utils.findRequiredViewAsType(source, R.id.tv_logout, "field 'tvLogout'", TextView.class);
    target.tvWirteoff = Utils.findRequiredViewAsType(source, R.id.tv_wirteoff, "field 'tvWirteoff'", TextView.class);
    target.ivVipIcon = Utils.findRequiredViewAsType(source, R.id.iv_vip_icon, "field 'ivVipIcon'", ImageView.class);
    target.llIndividuation = Utils.findRequiredViewAsType(source, R.id.ll_individuation, "field 'llIndividuation'", LinearLayout.class);
    target.llIcp = Utils.findRequiredViewAsType(source, R.id.ll_ipc, "field 'llIcp'", LinearLayout.class);
    target.ll_ad_free = Utils.findRequiredViewAsType(source, R.id.ll_ad_free, "field 'll_ad_free'", LinearLayout.class);
    target.tv_ipc = Utils.findRequiredViewAsType(source, R.id.tv_ipc, "field 'tv_ipc'", TextView.class);
    target.llContactUs = Utils.findRequiredViewAsType(source, R.id.ll_contact_us, "field 'llContactUs'", LinearLayout.class);
    target.flAd = Utils.findRequiredViewAsType(source, R.id.fl_ad, "field 'flAd'", FrameLayout.class);
    target.iv_close = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'iv_close'", ImageView.class);
  }

  @Override
  public void unbind() {
    MineFragment target = this.target;
    // A second unbind call throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the same fields that the constructor set; any field added there must also be cleared
    // here.
    target.ivAvatar = null;
    target.tvDeviceName = null;
    target.llCache = null;
    target.tvSize = null;
    target.llAgreement = null;
    target.llPrivacy = null;
    target.llFeedback = null;
    target.llUser = null;
    target.ivOpenVip = null;
    target.tvLogout = null;
    target.tvWirteoff = null;
    target.ivVipIcon = null;
    target.llIndividuation = null;
    target.llIcp = null;
    target.ll_ad_free = null;
    target.tv_ipc = null;
    target.llContactUs = null;
    target.flAd = null;
    target.iv_close = null;
  }
}
