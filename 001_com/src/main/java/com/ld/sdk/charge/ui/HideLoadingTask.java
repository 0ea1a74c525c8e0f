/*
 * A Runnable that hides the dialog's loading overlay by calling showLoading with false and an
 * empty text.
 */
package com.ld.sdk.charge.ui;

class HideLoadingTask implements Runnable {
    final PayWebViewJs js;
    HideLoadingTask(PayWebViewJs js){
        this.js = js;
    }
    @Override
    public void run() {
        this.js.mWebViewListener.showLoading(false, "");
    }
}
