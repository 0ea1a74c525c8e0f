package com.dj.tools.utils;

/**
 * Stand-in for the host framework, not part of the SDK: the app server's reply (a flat JSON object with
 * these names). code 0 is success; transType is a {@link DJ_TransType} name.
 */
public class DJ_ResponseResultVO {
    public String transType;
    public int code;
    public String msg;
    public String userId;
    public String token;
    public String orderId;
    public String notice;
    public String ext;
}
