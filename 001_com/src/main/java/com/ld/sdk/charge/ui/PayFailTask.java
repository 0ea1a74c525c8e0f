/*
 * A Runnable that closes the loading dialog, then passes the failure data to payFail, which stores
 * it as the message and ends the payment.
 */
package com.ld.sdk.charge.ui;

class PayFailTask implements Runnable {
    final PayWebViewJs js;
    final String data;
    PayFailTask(PayWebViewJs js, String data) {
        this.js = js;
        this.data = data;
    }
    @Override
    public void run() {
        this.js.closeLoadingDialog();
        this.js.mWebViewListener.payFail(this.data);
    }
}
