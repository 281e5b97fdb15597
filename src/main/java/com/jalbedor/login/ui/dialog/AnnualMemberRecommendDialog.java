/*
 * Builds an alert that offers an annual plan, picks that plan from the list it is given, and hands
 * the user's choice back through OnDialogClickListener.
 */
package com.jalbedor.login.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalbedor.login.ui.bean.VipPrices;

import java.util.List;

/**
 * 购买月度会员后推荐年度会员。
 */
public class AnnualMemberRecommendDialog extends AlertDialog {

    public AnnualMemberRecommendDialog(Context context, List<VipPrices.Prices> prices, final OnDialogClickListener listener) {
        super(context);
        // Scans in list order and keeps the first plan whose name contains the year character; a
        // null list, a null name or no match leaves this null.
        VipPrices.Prices annual = null;
        if (prices != null) {
            for (VipPrices.Prices p : prices) {
                if (p.getGoodsName() != null && p.getGoodsName().contains("年")) {
                    annual = p;
                    break;
                }
            }
        }
        // Copied into a final local so the anonymous button listener can capture it.
        final VipPrices.Prices annualPriceItem = annual;
        setTitle("推荐年度会员");
        // With no matching plan the message falls back to a generic line, and pressing upgrade
        // then passes null to onUpgradeClick.
        setMessage(annual != null ? "升级" + annual.getGoodsName() + "，仅需" + annual.getPriceNow() + "元，更划算" : "年度会员更划算");
        setButton(BUTTON_POSITIVE, "立即升级", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is not checked for null, so the constructor needs a non-null one or
                // a button press throws.
                listener.onUpgradeClick(annualPriceItem);
            }
        });
        setButton(BUTTON_NEGATIVE, "暂不需要", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancelClick();
            }
        });
    }

    public interface OnDialogClickListener {
        void onUpgradeClick(VipPrices.Prices annualPriceItem);

        void onCancelClick();
    }
}
