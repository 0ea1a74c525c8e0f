package com.ld.sdk.charge.listener;

public interface WebViewListener {
    void paySuccess(String data);

    void payFail(String msg);

    void showLoading(boolean isShow, String msg);

    void payCancel();

    void jumpUserCenter(String type);

    void wxPay(String params, String requestSource);

    void douyinPay(String params, String requestSource);

    void aliPay(String params);

    void fuiouPay(String params);
}
