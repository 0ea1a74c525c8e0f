/*
 * Plain holder for a response code, message, raw data, and a parsed order record.
 */
package com.ld.sdk.charge.entry;

public class OrderBean {
    public int code;
    public String msg;
    public Object data;
    public DataBean dataBean;

    public static class DataBean {
        public String orderId;
        public String url;
        public int state;
    }

}
