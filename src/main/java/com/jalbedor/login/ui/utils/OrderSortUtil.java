/*
 * Compares plans by priceNow in ascending order; Double.compare keeps the order consistent even
 * for NaN and negative zero.
 */
package com.jalbedor.login.ui.utils;

import com.jalbedor.login.ui.bean.VipPrices;

import java.util.Comparator;

/**
 * 套餐按现价从低到高排序。
 */
public class OrderSortUtil implements Comparator<VipPrices.Prices> {
    @Override
    public int compare(VipPrices.Prices o1, VipPrices.Prices o2) {
        return Double.compare(o1.getPriceNow(), o2.getPriceNow());
    }
}
