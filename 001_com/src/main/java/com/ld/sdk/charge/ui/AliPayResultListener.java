/*
 * Relays Alipay launcher outcomes back to the payment dialog. A failure stores its message, sets
 * the failed flag and then ends the payment. A cancel calls the page script's aliPayCancel.
 * Success changes no dialog state here.
 */
package com.ld.sdk.charge.ui;

import com.ld.sdk.charge.api.AliPayListener;

// 支付宝支付结果监听
class AliPayResultListener implements AliPayListener {
    final DialogWebViewListener listener;
    AliPayResultListener(DialogWebViewListener listener){
        this.listener = listener;
    }
    @Override
    public void onSuccess(String data) {}

    @Override
    public void onFail(String data) {
        listener.dialog.failMessage = data;
        listener.dialog.payFailed = true;
        listener.dialog.finishPayment();
    }

    @Override
    public void onCancel() {
        listener.dialog.callJs("aliPayCancel()");
    }
}
