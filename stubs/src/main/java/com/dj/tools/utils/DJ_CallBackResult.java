package com.dj.tools.utils;

/**
 * Stand-in for the host framework, not part of the SDK: one request to the app server as
 * {@link UrlRequestCallBack} hears of it; obj is the parsed reply.
 */
public class DJ_CallBackResult {
    public String url;
    public String param;
    public String backString;
    public Object obj;
}
