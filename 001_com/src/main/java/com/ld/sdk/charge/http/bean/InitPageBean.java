package com.ld.sdk.charge.http.bean;

/**
 * Reply of client/pay/order/init-page; no caller reads its fields.
 */
public class InitPageBean {
}
