/*
 * A Runnable that closes the loading dialog, then hands the success data to paySuccess, which
 * stores it and ends the payment as succeeded.
 */
package com.ld.sdk.charge.ui;

class PaySuccessTask implements Runnable {
    final PayWebViewJs js;
    final String data;
    PaySuccessTask(PayWebViewJs js, String data) {
        this.js = js;
        this.data = data;
    }
    @Override
    public void run() {
        this.js.closeLoadingDialog();
        this.js.mWebViewListener.paySuccess(this.data);
    }
}
