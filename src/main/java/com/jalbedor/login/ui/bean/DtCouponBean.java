/*
 * Holds a response code and a list of DtCoupon entries; only the list has a getter.
 */
package com.jalbedor.login.ui.bean;

import java.util.List;

/**
 * 本应用可用的优惠券种类（GetTicketListByPkgName）。
 */
public class DtCouponBean {
    private int code;
    private List<DtCoupon> detail;

    public List<DtCoupon> getDetail() {
        return detail;
    }

    public static class DtCoupon {
    }
}
