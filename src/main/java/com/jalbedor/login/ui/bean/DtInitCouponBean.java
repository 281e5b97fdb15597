/*
 * Holds the code and the single coupon returned when a retention coupon is issued.
 */
package com.jalbedor.login.ui.bean;

/**
 * 挽留优惠券（InitUserTicket）。
 */
public class DtInitCouponBean {
    private int code;
    private DtCoupon detail;

    public int getCode() {
        return code;
    }

    public DtCoupon getDetail() {
        return detail;
    }

    /**
     * One coupon: its id, the spending threshold it needs and its value, all read-only through
     * getters.
     */
    public static class DtCoupon {
        private String ticketId;
        private double trigerMoney;
        private double ticketValue;

        public String getTicketId() {
            return ticketId;
        }

        public double getTrigerMoney() {
            return trigerMoney;
        }

        public double getTicketValue() {
            return ticketValue;
        }
    }
}
