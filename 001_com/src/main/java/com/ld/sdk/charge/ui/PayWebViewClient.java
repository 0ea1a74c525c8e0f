/*
 * The web client for the payment page. Every navigation is offered to the dialog's WeChat URL
 * handler. Pages with SSL errors are not loaded. The loading overlay is hidden once a page
 * finishes.
 */
package com.ld.sdk.charge.ui;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//微信调起
class PayWebViewClient extends WebViewClient {

    final PayDialog dialog;
    PayWebViewClient(PayDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning true tells the WebView that the dialog handled the URL, so the WebView does
        // not load it itself.
        return this.dialog.handleWxUrl(url);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling aborts the load rather than proceeding past the certificate error.
        sslErrorHandler.cancel();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (this.dialog.loadingLayout != null) {
            this.dialog.loadingLayout.setVisibility(View.GONE);
        }
        super.onPageFinished(webView, url);
    }
}
