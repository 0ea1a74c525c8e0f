/*
 * A Runnable that shows the dialog's loading overlay with the given message; an empty message
 * shows the default loading label.
 */
package com.ld.sdk.charge.ui;

class ShowLoadingTask implements Runnable {
    final PayWebViewJs js;
    final String message;
    ShowLoadingTask(PayWebViewJs js, String message){
        this.js = js;
        this.message = message;
    }
    @Override
    public void run() {
        this.js.mWebViewListener.showLoading(true, this.message);
    }
}
