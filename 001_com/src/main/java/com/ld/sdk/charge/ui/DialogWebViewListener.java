/*
 * Turns page script events into dialog state. Success, failure and cancel each set their result
 * field and flag on the dialog, then end the payment through finishPayment. WeChat requests go to
 * the dialog. Alipay requests start a launcher whose results come back through
 * AliPayResultListener. Loading requests toggle the dialog's loading overlay.
 */
package com.ld.sdk.charge.ui;

import android.view.View;

import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.alipay.AliPayLauncher;
import com.ld.sdk.charge.listener.WebViewListener;

class DialogWebViewListener implements WebViewListener{
    final PayDialog dialog;
    DialogWebViewListener(PayDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void paySuccess(String data) {
        dialog.successData = data;
        dialog.paySucceeded = true;
        dialog.finishPayment();
    }

    @Override
    public void payFail(String data) {
        dialog.payFailed = true;
        dialog.failMessage = data;
        dialog.finishPayment();
    }

    @Override
    public void payCancel() {
        dialog.payCancelled = true;
        dialog.finishPayment();
    }

    @Override
    public void wxPay(String url, String referer) {
        dialog.openWxPay(url,referer);
    }

    @Override
    public void aliPay(String url) {
        new AliPayLauncher(dialog.activity, url, new AliPayResultListener(this)).start();
    }

    @Override
    public void jumpUserCenter(String data) {
        // Reports code 3 to the SDK callback with the uid, the order id (an empty string when
        // orderBean is null), the page data and a cancel text. It then dismisses the dialog
        // directly, without going through finishPayment.
        PayApiImpl.getInstance().callBack(3, dialog.chargeInfo.uid, dialog.orderBean == null ? "" : dialog.orderId, data, "支付取消", "");
        dialog.dismiss();
    }

    @Override
    public void showLoading(boolean show, String text) {
        // When the overlay does not exist, the request is ignored.
        if (dialog.loadingLayout != null) {
            dialog.loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            // The text must be non-null; an empty string shows the default loading label instead.
            dialog.loadingText.setText(text.isEmpty() ? "加载中..." : text);
        }
    }
}
