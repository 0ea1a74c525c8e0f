/*
 * A Runnable that lets the Alipay request from the page script be posted and run later through the
 * WebView listener.
 */
package com.ld.sdk.charge.ui;

class AliPayTask implements Runnable {
    final PayWebViewJs js;
    final String data;
    AliPayTask(PayWebViewJs js, String data){
        this.js = js;
        this.data = data;
    }
    @Override
    public void run() {
        this.js.mWebViewListener.aliPay(this.data);
    }
}
