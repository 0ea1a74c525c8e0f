/*
 * Data holder for the two order identifiers, with no logic.
 */
package com.ld.sdk.charge.http.bean;

/**
 * Platform order of service/pay/order/create.
 */
public class CreateOrderBean {
    public String orderId;
    public String orderCode;
}
