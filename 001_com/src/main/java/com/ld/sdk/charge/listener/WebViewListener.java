/*
 * Callbacks through which the payment page's bridge reports results and loading state, and asks
 * for app payments or the user center.
 */
package com.ld.sdk.charge.listener;

public interface WebViewListener {
    void paySuccess(String data);

    void payFail(String msg);

    void showLoading(boolean isShow, String msg);

    void payCancel();

    void jumpUserCenter(String type);

    void wxPay(String url, String referer);

    void douyinPay(String url, String referer);

    void aliPay(String orderInfo);

    void fuiouPay(String url);
}
