/*
 * A Runnable that passes the WeChat pay URL and its referer to wxPay, which hands them to the
 * dialog to open.
 */
package com.ld.sdk.charge.ui;

class WxPayTask implements Runnable {
    final PayWebViewJs js;
    final String url;
    final String referer;
    WxPayTask(PayWebViewJs js, String url, String referer){
        this.js = js;
        this.url = url;
        this.referer = referer;
    }
    @Override
    public void run() {
        this.js.mWebViewListener.wxPay(this.url, this.referer);

    }
}
