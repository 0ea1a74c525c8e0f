/*
 * A Runnable that first closes the script's loading dialog, then reports a cancel so the dialog
 * finishes as cancelled.
 */
package com.ld.sdk.charge.ui;

class PayCancelTask  implements Runnable {
    final PayWebViewJs js;
    PayCancelTask(PayWebViewJs js){
        this.js = js;
    }
    @Override
    public void run() {
        this.js.closeLoadingDialog();
        this.js.mWebViewListener.payCancel();
    }
}
