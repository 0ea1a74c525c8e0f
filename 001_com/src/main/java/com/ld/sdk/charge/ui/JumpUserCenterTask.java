/*
 * A Runnable that passes the page's data to jumpUserCenter, which reports a cancel callback and
 * closes the dialog.
 */
package com.ld.sdk.charge.ui;

class JumpUserCenterTask  implements Runnable {
    final PayWebViewJs js;
    final String data;
    JumpUserCenterTask(PayWebViewJs js, String data){
        this.js = js;
        this.data = data;
    }
    @Override
    public void run() {
        this.js.mWebViewListener.jumpUserCenter(this.data);
    }
}
