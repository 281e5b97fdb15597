package com.jalbedor.login.ui.bean;

/**
 * 套餐金额。
 */
public class MealMebMoneyBean {
}
