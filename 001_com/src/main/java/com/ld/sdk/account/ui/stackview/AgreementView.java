/*
 * Shows a policy page in a dialog. setView picks a title and page by tag, sets up a WebView that
 * keeps link navigation inside itself, then sets the newly inflated layout as content and shows
 * it. Touches outside the dialog are ignored, so closing goes through the back row. Each call
 * replaces the previous content, so one AgreementView can be reused for different pages.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.common.util.ResIdManger;

/**
 * 查看用户协议等的弹窗
 */
public class AgreementView extends Dialog {
    public AgreementView(Activity activity) {
        super(activity, ResIdManger.getResId(activity, "style", "package_code_dialog_shadow"));
    }

    /**
     * Builds a fresh layout and shows the dialog on every call. Only tags 33, 35, 36 and 37 set a
     * title and load a page; any other tag still shows the dialog, with the layout's default title
     * and nothing loaded.
     */
    public void setView(int tag, String url) {
        View view = ResIdManger.getResLayout(getContext(), "ld_account_agreement");
        TextView title = (TextView) ResIdManger.getResViewId(getContext(), "title_tv", view);
        // account_back is the in-layout close control; the dialog stays cancelable by the system
        // back key.
        LinearLayout back = (LinearLayout) view.findViewById(ResIdManger.getResId(getContext(), "id", "account_back"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });
        WebView webView = (WebView) ResIdManger.getResViewId(getContext(), "account_content_agreement", view);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Scripts in the loaded pages run and may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With caching off, every open fetches the page again instead of showing a stored copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
                view.loadUrl(url);
                // Returning true tells WebView the load was handled here, so the URL is not passed
                // on to another app.
                return true;
            }

            @Override public void onPageFinished(WebView view, String url) {

            }
        });
        if (tag == 33) { //用户协议
            title.setText("蓝海用户服务协议");
            webView.loadUrl("https://res.vendor.example/html/xieYiSDK.html");
        } else if (tag == 35) { //用户隐私政策
            title.setText("蓝海用户隐私政策");
            webView.loadUrl("https://www.vendor.example/privacy_policy.html");
        } else if (tag == 36) { //第三方信息共享清单
            title.setText("第三方信息共享清单");
            webView.loadUrl("https://www.vendor.example/third-party-sdk-list.html");
        } else if (tag == 37) { //儿童个人信息保护规则
            title.setText("儿童个人信息保护规则");
            webView.loadUrl("https://www.vendor.example/child-protection.html");
        }
        // Both axes use WRAP_CONTENT, so the dialog sizes itself to the layout.
        setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touching outside does not close the dialog; the back row calls dismiss().
        setCanceledOnTouchOutside(false);
        show();
    }
}
