/*
 * Holds the privilege list response; each Prerogative carries the title and description that
 * PrerogativeVipAdapter shows in a row.
 */
package com.jalbedor.login.ui.bean;

import java.util.List;

/**
 * 会员特权列表。
 */
public class PrerogativeBean {
    private int code;
    private List<Prerogative> detail;

    public List<Prerogative> getDetail() {
        return detail;
    }

    public static class Prerogative {
        private String title;
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
