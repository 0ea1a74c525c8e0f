/*
 * Shows a captcha in a dialog that fills the given screen size, in one of two forms chosen by
 * captchaType. Type 1 shows an image with an input field and submit, cancel and refresh controls.
 * Type 2 hides that layout and loads a web page whose script calls back through the "Android"
 * bridge. User actions go to the VerifyManager singleton as submit, refresh or cancel, keyed by
 * the captcha id. Its listener sends back new content, toast text or success, and success
 * dismisses the dialog. The constructor already shows the dialog, so setData must follow to fill
 * it, and dismissal releases the WebView and timers before notifying the caller.
 */
package com.ld.sdk.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.account.VerifyManager;
import com.ld.sdk.account.bean.ManMachineVerifyBean;
import com.ld.sdk.account.listener.VerifyResultListener;
import com.ld.sdk.account.utils.LdUtils;

import java.net.URLDecoder;

public class VerifyDialog extends Dialog {
    private View mView;
    private LinearLayout mRootLayout;
    private TextView mDescTv;
    private ImageView mVerifyImg;
    private EditText mEditText;
    private View mRefreshLayout;
    private View mToastLayout;
    private TextView mToastTv;
    /**
     * Set by setData and passed to every VerifyManager call. It stays null until then, so a back
     * press before setData cancels with a null id.
     */
    private String mCaptchaId;
    /**
     * captchaType from setData. Only 1 and 2 change the layout; the refresh button passes this
     * value back to the manager.
     */
    private int mType;
    private final int mScreenWidth;
    private final int mScreenHeight;
    /**
     * Time in milliseconds of the last accepted refresh tap. It is reset to 0 whenever new content
     * arrives, so the next refresh is allowed at once.
     */
    private long clickTime;
    private FrameLayout mWebViewLayout;
    /**
     * Holds captchaData for type 2. Before loading, it is replaced by the same address with size
     * query parameters added.
     */
    private String mVerifyUrl;
    private View mLoadingLayout;
    private AnimationDrawable animationDrawable;
    private WebView mWebView;
    /**
     * The delayed task that builds the WebView. It is kept so dismissal can remove it if it has
     * not run yet.
     */
    private Runnable mWebViewTask;

    /**
     * Shared by the cancel button and the close view: the manager hears the cancel before the
     * dialog closes, and the dismiss chain then finishes the host.
     */
    private final View.OnClickListener closeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VerifyManager.getInstance().cancel(mCaptchaId);
            dismiss();
        }
    };

    /**
     * The screen sizes are assigned before initView because it reads them to size the window.
     * initView also calls show(), so the dialog is already visible before the listeners below are
     * attached.
     */
    public VerifyDialog(Context context, int screenWidth, int screenHeight, OnDismissListener onDismissListener) {
        super(context, LdUtils.getResId(context, "style", "ld_transparent_dialog"));
        mScreenHeight = screenHeight;
        mScreenWidth = screenWidth;
        initView(context);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Drops any pending toast hide so it does not run after dismissal.
                if (mToastLayout != null) {
                    mToastLayout.removeCallbacks(mHideToastRunnable);
                }
                // The page's WebView (or its pending build) is released with the dialog.
                if (mWebViewTask != null) {
                    // mWebViewTask is only assigned inside showWebView, after mWebViewLayout is
                    // set, so the layout is non-null here.
                    mWebViewLayout.removeCallbacks(mWebViewTask);
                }
                if (mWebView != null) {
                    // The view is detached from its parent before destroy(), and the field is
                    // cleared so nothing later reaches a destroyed WebView.
                    mWebViewLayout.removeView(mWebView);
                    mWebView.destroy();
                    mWebView = null;
                }
                // The caller's listener runs last, after cleanup; VerifyActivity uses it to finish
                // itself.
                onDismissListener.onDismiss(dialog);
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on key release, so one press cancels once. Returning false still lets
                // the dialog handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    VerifyManager.getInstance().cancel(mCaptchaId);
                    dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Inflates the layout, sets it as content, stretches the window to mScreenWidth by
     * mScreenHeight and then shows the dialog.
     */
    private void initView(Context context) {
        mView = LdUtils.getResLayout(context, "ld_man_machine_verify_layout");
        mRootLayout = (LinearLayout) LdUtils.getResViewId(context, "root_layout", mView);
        mToastLayout = LdUtils.getResViewId(context, "toast_layout", mView);
        setContentView(mView);
        mToastTv = (TextView) LdUtils.getResViewId(context, "toast_tv", mView);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = mScreenWidth;
            attributes.height = mScreenHeight;
            window.setAttributes(attributes);
            // Applies only when LdUtils.isLdPlayer() is true and the host package matches this
            // exact name. From API 26 the platform accepts TYPE_APPLICATION_OVERLAY for overlay
            // windows; earlier levels use TYPE_SYSTEM_ALERT.
            if (LdUtils.isLdPlayer() && context.getPackageName().equals("com.android.flysilkworm")) {
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= 26) {
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
        }

        // Showing here means content set later by setData fills an already visible dialog.
        show();
    }

    /**
     * A null bean dismisses at once. For a captchaType other than 1 or 2, the id, type and result
     * listener are still stored, but no view changes.
     */
    public void setData(ManMachineVerifyBean.DataBean dataBean) {
        if (dataBean != null) {
            mCaptchaId = dataBean.captchaId;
            mType = dataBean.captchaType;
            if (dataBean.captchaType == 1) {
                mDescTv = (TextView) LdUtils.getResViewId(getContext(), "desc_tv", mView);
                View smallVerifyLayout = LdUtils.getResViewId(getContext(), "small_img_verify_layout", mView);
                View bigVerifyLayout = LdUtils.getResViewId(getContext(), "big_img_verify_layout", mView);

                // The small layout is used only when both sides are under 200. For example, 150x80
                // picks the small views, while 150x250 or 200x100 pick the big ones.
                if (dataBean.height < 200 && dataBean.width < 200) {
                    smallVerifyLayout.setVisibility(View.VISIBLE);
                    mVerifyImg = (ImageView) LdUtils.getResViewId(getContext(), "small_img_verify_img", mView);
                    mEditText = (EditText) LdUtils.getResViewId(getContext(), "small_img_code_edittext", mView);
                    mRefreshLayout = LdUtils.getResViewId(getContext(), "small_img_refresh_layout", mView);
                } else {
                    mVerifyImg = (ImageView) LdUtils.getResViewId(getContext(), "verify_img", mView);
                    mEditText = (EditText) LdUtils.getResViewId(getContext(), "code_edittext", mView);
                    mRefreshLayout = LdUtils.getResViewId(getContext(), "refresh_layout", mView);
                    mEditText.setVisibility(View.VISIBLE);
                    smallVerifyLayout.setVisibility(View.GONE);
                    bigVerifyLayout.setVisibility(View.VISIBLE);
                }
                // The click handlers use mEditText and mRefreshLayout, so they are wired only
                // after a branch has chosen those views.
                setClickListener(mView);
            } else if (dataBean.captchaType == 2) {
                showWebView(dataBean, mView);
            }
            // For type 2, mVerifyImg stays null, so this call only resets clickTime.
            setVerifyContent(dataBean);
            // Results of submit and refresh come back through the listener registered here.
            setVerifyResultListener();
        } else {
            dismiss();
        }
    }


    /**
     * Hides the image layout and starts the loading animation, then builds the WebView on the main
     * thread 20 ms later. The loading view is hidden when the page reaches 100% progress or after
     * 5 seconds, whichever comes first.
     */
    private void showWebView(ManMachineVerifyBean.DataBean dataBean, View rootView) {
        mVerifyUrl = dataBean.captchaData;
        mRootLayout.setVisibility(View.GONE);
        mWebViewLayout = (FrameLayout) LdUtils.getResViewId(getContext(), "webview_layout", rootView);
        mLoadingLayout = LdUtils.getResViewId(getContext(), "loading_layout", rootView);
        mLoadingLayout.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) LdUtils.getResViewId(getContext(), "ld_verify_dialog_loading_img", rootView);
        // The loading image's drawable must be an AnimationDrawable, or this cast throws.
        animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
        mWebViewLayout.postDelayed(mWebViewTask = new Runnable() {
            @Override
            public void run() {
                // The view is also stored in mWebView so dismissal can detach and destroy it.
                WebView webView = mWebView = new WebView(getContext());
                mWebViewLayout.addView(webView);
                // addView gave the WebView FrameLayout params, so this cast holds; the size is
                // then set to the full screen.
                FrameLayout.LayoutParams webViewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                webViewLayoutParams.width = mScreenWidth;
                webViewLayoutParams.height = mScreenHeight;
                webView.setLayoutParams(webViewLayoutParams);
                JavaScriptInterface javaScriptInterface = new JavaScriptInterface();
                // Page script reaches the JavaScriptInterface methods as the global object
                // "Android".
                webView.addJavascriptInterface(javaScriptInterface, "Android");
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放界面
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 适应屏宽
                webView.getSettings().setLoadWithOverviewMode(true); //缩放至屏幕的大小
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // SMS-style links go to the messaging app. Any other link loads in this
                        // same WebView, and returning true keeps the system from handling it
                        // elsewhere.
                        if (openSmsPage(url)) {
                            return true;
                        }
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }
                });
                //WebView请求自定义H5地址
                Uri.Builder builder = Uri.parse(mVerifyUrl).buildUpon();
                // For example, a 1080x1920 screen with a 300x400 captcha appends
                // screenWidth=1080&screenHeight=1920&webViewWidth=300&webViewHeight=400 to the
                // page address.
                builder.appendQueryParameter("screenWidth", String.valueOf(mScreenWidth));
                builder.appendQueryParameter("screenHeight", String.valueOf(mScreenHeight));
                builder.appendQueryParameter("webViewWidth", String.valueOf(dataBean.width));
                builder.appendQueryParameter("webViewHeight", String.valueOf(dataBean.height));
                mVerifyUrl = builder.toString();
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // The visibility check keeps stop() and hiding from repeating on later
                        // progress events or after the 5-second timer has already run.
                        if (newProgress == 100) {
                            if (mLoadingLayout != null && mLoadingLayout.getVisibility() == View.VISIBLE) {
                                animationDrawable.stop();
                                mLoadingLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                webView.loadUrl(mVerifyUrl);
            }
        }, 20);

        // Fallback that hides the loading view after 5000 ms even if progress never reaches 100;
        // the check makes it do nothing if the view is already hidden.
        mWebViewLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLoadingLayout != null && mLoadingLayout.getVisibility() == View.VISIBLE) {
                    animationDrawable.stop();
                    mLoadingLayout.setVisibility(View.GONE);
                }
            }
        }, 5000);

    }

    public class JavaScriptInterface {

        /**
         * Same effect as the close button: cancel under the current id, then dismiss.
         */
        @JavascriptInterface
        public void closeView() {
            VerifyManager.getInstance().cancel(mCaptchaId);
            dismiss();
        }

        /**
         * Submits the page's code under the current id. The dialog stays open until the manager
         * reports success through verifySuccess.
         */
        @JavascriptInterface
        public void closeAndTransmit(String code) {
            VerifyManager.getInstance().submit(mCaptchaId, code);
        }

        @JavascriptInterface
        public void resizeView(int width, int height) {
            setWebViewSize(width, height);
        }

        @JavascriptInterface
        public void openSms(final String url, final String body) {
            // Bridge calls arrive on a background thread; the failure toast needs the UI thread.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    // The page's url argument is used directly as the smsto recipient, with body
                    // as the message text.
                    openSmsPage(url, body);
                }
            });
        }
    }


    /**
     * 调用系统短信应用
     */
    private boolean openSmsPage(String url) {
        // Returns true when the link was treated as a message link, or when parsing threw, so the
        // caller does not load it. False means an ordinary link. For example,
        // "sms:5550100?body=hi%20there" gives phone "5550100" and body "hi there".
        try {
            if (TextUtils.isEmpty(url)) return false;
            Uri uri = Uri.parse(url);
            if (!isSmsScheme(uri.getScheme())) return false;
            String phone = getSmsPhone(uri);
            String body = getQueryParameter(url, "body");
            openSmsPage(phone, body);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Opens the messaging app with ACTION_SENDTO on an smsto: address. A null phone becomes an
     * empty address, and an empty body adds no extra. NEW_TASK lets the start work from a
     * non-activity context. If no app handles the intent, startActivity throws and a toast shows
     * instead.
     */
    private void openSmsPage(String phone, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.fromParts("smsto", phone == null ? "" : phone, null));
            if (!TextUtils.isEmpty(body)) {
                intent.putExtra("sms_body", body);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            showToastLayout("无法打开短信");
        }
    }

    private boolean isSmsScheme(String scheme) {
        // The match ignores case, and a null scheme matches none of the four, since
        // equalsIgnoreCase(null) is false.
        return "sms".equalsIgnoreCase(scheme)
                || "smsto".equalsIgnoreCase(scheme)
                || "mms".equalsIgnoreCase(scheme)
                || "mmsto".equalsIgnoreCase(scheme);
    }

    private String getSmsPhone(Uri uri) {
        if (uri == null) return "";
        String ssp = uri.getSchemeSpecificPart();
        if (TextUtils.isEmpty(ssp)) return "";
        int index = ssp.indexOf('?');
        if (index >= 0) {
            ssp = ssp.substring(0, index);
        }
        while (ssp.startsWith("//")) {
            ssp = ssp.substring(2);
        }
        return ssp;
    }

    /**
     * Parses the raw url by hand: the text after the first '?', up to any '#', is split on '&',
     * and each key and value is URL-decoded. The first matching key wins. A key with no '=' gives
     * "", as does a missing key or a url ending in '?'. For example, "sms:1?a=1&body=hi+there#x"
     * with key "body" gives "hi there".
     */
    private String getQueryParameter(String url, String key) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) return "";
        int index = url.indexOf('?');
        if (index < 0 || index >= url.length() - 1) return "";

        String query = url.substring(index + 1);
        int fragmentIndex = query.indexOf('#');
        if (fragmentIndex >= 0) {
            query = query.substring(0, fragmentIndex);
        }

        for (String param : query.split("&")) {
            int equalIndex = param.indexOf('=');
            String paramKey = equalIndex >= 0 ? param.substring(0, equalIndex) : param;
            if (key.equals(decodeUrl(paramKey))) {
                String paramValue = equalIndex >= 0 ? param.substring(equalIndex + 1) : "";
                return decodeUrl(paramValue);
            }
        }
        return "";
    }

    private String decodeUrl(String value) {
        try {
            // URLDecoder turns '+' into a space and throws on a bad escape such as "%zz"; in that
            // case the raw value is returned unchanged.
            return value == null ? "" : URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignore) {
            return value == null ? "" : value;
        }
    }

    private void setVerifyResultListener() {
        VerifyManager.getInstance().setVerifyResultListener(new VerifyResultListener() {
            @Override
            public void refreshResult(String toast, ManMachineVerifyBean.DataBean dataBean) {
                // Posted to mRootLayout so the views change on the main thread. A null dataBean
                // keeps the current content and only shows the toast.
                mRootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dataBean != null) {
                            setVerifyContent(dataBean);
                        }
                        // A null or empty toast shows nothing.
                        if (toast != null && !toast.equals("")) {
                            showToastLayout(toast);
                        }
                    }
                });
            }

            @Override
            public void verifySuccess() {
                // Dismissing triggers the dismiss listener, which releases resources and notifies
                // the host.
                dismiss();
            }

            @Override
            public void showToast(String toast) {
                showToastLayout(toast);
            }
        });
    }

    private void setClickListener(View rootView) {
        Button submitBtn = (Button) LdUtils.getResViewId(getContext(), "submit_btn", rootView);
        Button cancelBtn = (Button) LdUtils.getResViewId(getContext(), "cancel_btn", rootView);
        View closeBtnLayout = LdUtils.getResViewId(getContext(), "close_dialog", rootView);

        cancelBtn.setOnClickListener(closeOnClickListener);
        closeBtnLayout.setOnClickListener(closeOnClickListener);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = mEditText.getText().toString();
                // An empty field never reaches the manager; a toast asks for input instead.
                if (content.isEmpty()) {
                    showToastLayout("内容不能为空");
                    return;
                }
                VerifyManager.getInstance().submit(mCaptchaId, content);
            }
        });

        mRefreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh is throttled to one per 2000 ms. A tap 1500 ms after the last accepted
                // one shows a toast, while one at 2100 ms refreshes. Because clickTime starts at
                // 0, the first tap always passes.
                if (System.currentTimeMillis() - clickTime < 2000) {
                    showToastLayout("刷新太频繁");
                    return;
                }
                clickTime = System.currentTimeMillis();
                VerifyManager.getInstance().refresh(mCaptchaId, mType);
            }
        });
    }

    /**
     * Resets the refresh throttle on every call. Only for image captchas does it then clear the
     * input, decode captchaData into the image with LdUtils.stringToBitmap and show captchaTips as
     * the description. These view updates are posted to mEditText's queue.
     */
    private void setVerifyContent(ManMachineVerifyBean.DataBean dataBean) {
        clickTime = 0;
        if (mVerifyImg == null) {
            return;
        }
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                mEditText.setText("");
                mVerifyImg.setImageBitmap(LdUtils.stringToBitmap(dataBean.captchaData));
                mDescTv.setText(dataBean.captchaTips);
            }
        });
    }


    /**
     * Does nothing once the dialog is not showing. A new message first cancels the pending hide,
     * so each message stays up for its full 2500 ms rather than being cut short by an earlier
     * timer.
     */
    private void showToastLayout(String msg) {
        if (!isShowing()) {
            return;
        }
        if (mToastLayout == null) {
            return;
        }
        mToastLayout.removeCallbacks(mHideToastRunnable);
        mToastTv.setText(msg);
        mToastLayout.setVisibility(View.VISIBLE);
        mToastLayout.postDelayed(mHideToastRunnable, 2500);
    }

    /**
     * Checks isShowing again because it runs 2.5 s after being posted.
     */
    private Runnable mHideToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing() && mToastLayout != null) {
                mToastLayout.setVisibility(View.GONE);
            }
        }
    };

    // 不做任何处理
    private void setWebViewSize(int width, int height) {
    }

}
