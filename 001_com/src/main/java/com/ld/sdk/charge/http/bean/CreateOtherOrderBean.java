/*
 * Data holder; which fields are filled depends on which of the two calls answered.
 */
package com.ld.sdk.charge.http.bean;

/**
 * Channel order of client/pay/other/create (url, domain) and open/pay/qr/generate (qrCodeUrl).
 */
public class CreateOtherOrderBean {
    public String url;
    public String domain;
    public String qrCodeUrl;
}
