package com.syritec.qianyi.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.qianyi.R;
import com.syritec.qianyi.view.RandomLayout;
import com.syritec.qianyi.view.RippleView;

/**
 * Binds the eight views of WiFiDirectActivity by id.
 */
public class WiFiDirectActivity_ViewBinding implements Unbinder {
  private WiFiDirectActivity target;

  public WiFiDirectActivity_ViewBinding(WiFiDirectActivity target) {
    // Binds against the window's decor view, so setContentView must already have run or every
    // required lookup below fails.
    this(target, target.getWindow().getDecorView());
  }

  public WiFiDirectActivity_ViewBinding(WiFiDirectActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the layout or the view has another type; the
    // quoted field name only appears in that error message.
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.iv_close = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'iv_close'", ImageView.class);
    target.ivScan = Utils.findRequiredViewAsType(source, R.id.iv_scan, "field 'ivScan'", ImageView.class);
    target.ivRecord = Utils.findRequiredViewAsType(source, R.id.iv_record, "field 'ivRecord'", ImageView.class);
    target.rlRandom = Utils.findRequiredViewAsType(source, R.id.rl_random, "field 'rlRandom'", RandomLayout.class);
    target.tvCreateTeam = Utils.findRequiredViewAsType(source, R.id.tv_create_team, "field 'tvCreateTeam'", TextView.class);
    target.rpvRipple = Utils.findRequiredViewAsType(source, R.id.rpv_ripple, "field 'rpvRipple'", RippleView.class);
    target.flAd = Utils.findRequiredViewAsType(source, R.id.fl_ad, "field 'flAd'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    WiFiDirectActivity target = this.target;
    // A second unbind is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the activity stop holding its views once unbound.
    target.ivBack = null;
    target.iv_close = null;
    target.ivScan = null;
    target.ivRecord = null;
    target.rlRandom = null;
    target.tvCreateTeam = null;
    target.rpvRipple = null;
    target.flAd = null;
  }
}
