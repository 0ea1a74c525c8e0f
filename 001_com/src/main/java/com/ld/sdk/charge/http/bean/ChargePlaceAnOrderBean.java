/*
 * Data holder with public fields and no logic.
 */
package com.ld.sdk.charge.http.bean;

import java.util.List;

/**
 * Reply of v3/pay/create-order. state 0 means the order is placed; -2, -3 and -4 refuse it.
 * url is the cashier page and backUrl its fallbacks.
 */
public class ChargePlaceAnOrderBean {
    public int state;
    public String orderId;
    public String url;
    public List<String> backUrl;
}
