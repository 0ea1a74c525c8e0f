/*
 * Data holder that keeps the order state as its raw string.
 */
package com.ld.sdk.charge.http.bean;

/**
 * orderStatus is one of SUCCESS, FINISH, WAIT_BUYER_PAY, FAIL, CLOSE, PAY_LESS_MONEY.
 */
public class QueryOrderBean {
    public String orderStatus;
}
