/*
 * Holds the membership plan list as a result code plus Prices items with id, name, description, a
 * list price and a current price. OrderSortUtil orders these items by priceNow, and the annual
 * upgrade dialog picks the first item whose name contains the character for year.
 */
package com.jalbedor.login.ui.bean;

import java.util.List;

/**
 * 会员套餐列表（getprices）。
 */
public class VipPrices {
    private int code;
    private List<Prices> detail;

    public int getCode() {
        return code;
    }

    public List<Prices> getDetail() {
        return detail;
    }

    public static class Prices {
        private String goodsId;
        private String goodsName;
        private String goodsDescription;
        private double price;
        private double priceNow;

        public String getGoodsId() {
            return goodsId;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public String getGoodsDescription() {
            return goodsDescription;
        }

        public double getPrice() {
            return price;
        }

        public double getPriceNow() {
            return priceNow;
        }
    }
}
