/*
 * Holds the parsed list of coupons a user has received: each DtCoupon has a used flag, an amount
 * and a nested TicketInfos with the ticket id, trigerMoney and the end of validity. The outer
 * class exposes only detail, so code reaches each coupon through getDetail and then that item's
 * getters.
 */
package com.jalbedor.login.ui.bean;

import java.util.List;

/**
 * 用户领到的优惠券（GetTicketListByUser）。
 */
public class UserDtCouponBean {
    private int code;
    private List<DtCoupon> detail;

    public List<DtCoupon> getDetail() {
        return detail;
    }

    public static class DtCoupon {
        private boolean used;
        private double money;
        private TicketInfos ticketInfos;

        public boolean isUsed() {
            return used;
        }

        public double getMoney() {
            return money;
        }

        public TicketInfos getTicketInfos() {
            return ticketInfos;
        }
    }

    public static class TicketInfos {
        private String ticketId;
        private double trigerMoney;
        private String validEnd;

        public String getTicketId() {
            return ticketId;
        }

        public double getTrigerMoney() {
            return trigerMoney;
        }

        /** yyyyMMdd HH:mm:ss */
        public String getValidEnd() {
            return validEnd;
        }
    }
}
