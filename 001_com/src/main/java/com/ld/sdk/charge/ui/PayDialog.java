/*
 * Shows a full-screen, transparent dialog that places a charge order over the network, hosts the
 * returned payment H5 page in a WebView, and reports one outcome through PayApiImpl when it
 * closes. setPayData runs the startup in a fixed order: it builds the JSON handed to the page,
 * measures the screen, configures the window, builds the views, then requests the order. The order
 * callback builds a list of candidate H5 URLs and loads them one by one. Each load has an 8-second
 * timer guarded by an incrementing token, and a timeout or main-frame error moves on to the next
 * URL. The page calls back through a JavaScript bridge whose listener sets the success, fail or
 * cancel flags, or asks the dialog to open WeChat, Douyin, Alipay or browser payments. dismiss is
 * the single exit: it cancels pending timers, sends the callback once, destroys every WebView and
 * removes the listeners.
 */
package com.ld.sdk.charge.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.api.IPayResultCallBack;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.http.PayNetApi;
import com.ld.sdk.charge.http.RequestCallback;
import com.ld.sdk.charge.http.bean.ApiResponse;
import com.ld.sdk.charge.http.bean.ChargePlaceAnOrderBean;
import com.ld.sdk.charge.impl.AlipayImpl;
import com.ld.sdk.charge.listener.WebViewListener;
import com.ld.sdk.charge.util.ScreenFitUtils;
import com.ld.sdk.common.util.SoftKeyBroadManager;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.charge.util.http.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-use dialog: construct it, then call setPayData, which fills it, shows it and starts the
 * order request. After dismiss its WebViews are destroyed and it cannot be reused.
 */
public class PayDialog extends Dialog {
    private static final String TAG = "PayDialog";
    private static final String DOUYIN_PAY_UNAVAILABLE_MESSAGE = "未安装抖音，或当前设备暂不支持抖音支付";
    /**
     * Time each candidate pay H5 URL gets before the next one is tried. A timer only acts if its
     * captured token still equals mPayH5LoadToken and no load has been marked finished.
     */
    private static final long H5_LOAD_TIMEOUT_MS = 8000;
    /**
     * Request code passed to startActivityForResult when the WeChat pay URL is opened.
     */
    private int WECHAT_H5_RESULT = 8888; //微信支付
    private Activity mActivity;
    private WebView mPayWebView;
    private WebView mDouyinPayWebView;
    private WebView mWechatPayWebView;
    private PayWebViewJs mPayWebViewJs;
    private int mAvailableHeight;
    private ChargePlaceAnOrderBean mOrderBean;
    /**
     * Status code sent with the fail callback. It stays 1 unless the order state is -4, which
     * requires real-name verification.
     */
    private int payFailCode = 1;
    private String payFailDesc;
    /**
     * Outcome flags read by dismiss in the order success, fail, cancel, so the first one set in
     * that order wins. isPayCancel starts true, so closing with no other result reports a cancel.
     */
    private boolean isPaySuccess, isPayFail, isPayCancel = true;
    /**
     * Filled by loadData, with appOrderId later replaced by the server order id. It is turned into
     * a string once in initWebView, so puts made after that never reach the page.
     */
    private JSONObject mPayInfoJson = new JSONObject();
    /**
     * Starts as the game's order id from ChargeInfo and becomes the server's orderId once the
     * order succeeds. Every callback reports it as the order id.
     */
    private String mOrderId = "";
    private ChargeInfo mChargeInfo;
    private int mDisplayMetricsWidth;
    private int mDisplayMetricsHeight;
    private SoftKeyBroadManager mSoftKeyBroadManager;
    private LinearLayout mLoadingLayout;
    private TextView mLoadingHint;
    /**
     * Ordered candidate URLs for the pay H5 page, with no duplicates or empty entries: the primary
     * URL first, then the order's backUrl entries.
     */
    private final List<String> mPayH5Urls = new ArrayList<>();
    /**
     * Position in mPayH5Urls of the candidate being loaded. Once it reaches the list size, loading
     * fails.
     */
    private int mPayH5UrlIndex = 0;
    /**
     * Generation counter for load timers. Each load or restart captures a fresh value, and any
     * later increment (finish, error, dismiss) makes older timers return. Example: a load captures
     * 3, the page finishes and the token becomes 4, so the timer that fires with 3 does nothing.
     */
    private int mPayH5LoadToken = 0;
    /**
     * URL currently being watched. Finish and error callbacks act only when their URL equals this
     * string exactly.
     */
    private String mLoadingPayH5Url = "";
    /**
     * When true, timeouts, legacy error retries and navigation tracking stop. It is cleared only
     * when a new candidate starts loading.
     */
    private boolean mPayH5LoadFinished = false;
    /**
     * 监听虚拟键盘高度变化，也是为网页端提供相关信息
     */
    private final SoftKeyBroadManager.SoftKeyboardStateListener listener = new SoftKeyBroadManager.SoftKeyboardStateListener() {
        @Override
        public void onSoftKeyboardOpened(int keyboardHeight) {
            // Sends the keyboard height in pixels to the page through WEBSDK.keyboardPopup. The
            // size notice follows later, once the layout has been resized.
            callWebViewMethod("keyboardPopup(" + keyboardHeight + ")");
            // 延迟执行，确保键盘完全弹出
            if (mPayWebView != null) {
                mPayWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyWebViewSizeChanged();
                    }
                }, 300);
            }
        }

        @Override
        public void onSoftKeyboardClosed() {
            callWebViewMethod("keyboardPopup(0)");
            // 延迟执行，确保键盘完全收起
            if (mPayWebView != null) {
                mPayWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyWebViewSizeChanged();
                    }
                }, 300);
            }
        }
    };

    /* 这个是 WebView和sdk的交互 */
    private WebViewListener webViewListener = new WebViewListener() {
        // Keeps the order info from the page so that dismiss can send it as the data of the
        // success callback.
        @Override
        public void paySuccess(String orderInfo) {
            mOrderInfo = orderInfo;
            isPaySuccess = true;
            quitAll();
        }

        @Override
        public void payFail(String msg) {
            // The page's message becomes the fail description reported by dismiss.
            isPayFail = true;
            payFailDesc = msg;
            quitAll();
        }

        @Override
        public void payCancel() {
            isPayCancel = true;
            quitAll();
        }

        @Override
        public void wxPay(String url, String referer) {
            startWeChatH5Pay(url, referer);
        }

        @Override
        public void douyinPay(String url, String referer) {
            startDouyinH5Pay(url, referer);
        }

        @Override
        public void aliPay(String orderInfo) {
            // Alipay outcomes are handled differently. A failure closes the dialog with a fail
            // callback. A cancel keeps the dialog open and tells the page through aliPayCancel so
            // the user can choose again. Success does nothing here, so the outcome comes from
            // later bridge calls or from closing the dialog.
            AlipayImpl alipay = new AlipayImpl(mActivity, orderInfo, new IPayResultCallBack() {
                @Override
                public void payFail(String msg) {
                    payFailDesc = msg;
                    isPayFail = true;
                    quitAll();
                }

                @Override
                public void payCancel() {
                    callWebViewMethod("aliPayCancel()");
                }

                @Override
                public void paySuccess(String orderInfo) {
                }
            });
            alipay.pay();
        }

        @Override
        public void fuiouPay(String url) {
            // Opens the URL with a generic browsable VIEW intent, clearing component and selector
            // so any matching handler can take it. Any throw while starting it closes the dialog
            // as a failure.
            if (!isActivityUsable()) {
                return;
            }
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                mActivity.startActivity(intent);
            } catch (Throwable e) {
                payFailDesc = "拉起支付失败";
                isPayFail = true;
                dismiss();
            }
        }

        @Override
        public void jumpUserCenter(String webUrl) {
            // Clears the default cancel flag so dismiss sends no second callback. The code 3
            // callback sent here carries webUrl as its data, and an empty order id if no order was
            // placed.
            isPayCancel = false;
            PayApiImpl.getInstance().callBack(3, mChargeInfo.uid,
                    mOrderBean == null ? "" : mOrderId, webUrl, "支付取消", "");
            dismiss();
        }

        @Override
        public void showLoading(boolean show, String text) {
            if (mLoadingLayout != null) {
                mLoadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                mLoadingHint.setText(text.isEmpty() ? "加载中..." : text);
            }
        }
    };
    /**
     * Order info set by paySuccess and passed as data in the success callback.
     */
    private String mOrderInfo;

    /**
     * Uses a full-screen, no-title theme so the dialog covers the whole screen. It stays empty
     * until setPayData is called.
     */
    public PayDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    /**
     * Entry point. With null chargeInfo it sends a fail callback through dismiss and never shows
     * the dialog. The order of the remaining calls matters: loadData reads mChargeInfo, the size
     * must be known before the window and views are sized, initView creates the loading overlay
     * that initChargeTask shows, and show comes last.
     */
    public void setPayData(Activity activity, ChargeInfo chargeInfo) {
        mActivity = activity;
        mChargeInfo = chargeInfo;
        if (mChargeInfo == null) {
            isPayFail = true;
            payFailDesc = "支付参数错误";
            quitAll();
            return;
        }
        mOrderId = chargeInfo.orderId;
        loadData();
        getWidthHeight();

        setDialogAttributes();
        initView();
        initChargeTask();
        show();
    }

    /**
     * Takes the real display size, which includes system bar areas, so that the window and views
     * can cover the full screen.
     */
    private void getWidthHeight() {
        WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        mDisplayMetricsWidth = point.x;
        mDisplayMetricsHeight = point.y;
        if (mDisplayMetricsWidth > mDisplayMetricsHeight) {
            //横屏
            mAvailableHeight = mDisplayMetricsHeight;
        } else {
            //竖屏
            mAvailableHeight = mDisplayMetricsHeight;
        }
    }

    /**
     * Must run before initView, because requestWindowFeature has to be called before
     * setContentView. On Android P and later the window may extend into short-edge display
     * cutouts, and FLAG_LAYOUT_NO_LIMITS lets it lay out past the screen decorations.
     */
    private void setDialogAttributes() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setDimAmount(0f);
            window.setWindowAnimations(0);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(mDisplayMetricsWidth, mDisplayMetricsHeight);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            lp.dimAmount = 0.0f; // dim : 暗淡
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Builds a transparent frame holding the pay WebView, with the loading overlay added after it
     * so it draws on top. The WebView is created from the application context.
     */
    private void initView() {
        FrameLayout frameLayout = new FrameLayout(mActivity);
        ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        frameParams.width = mDisplayMetricsWidth;
        frameParams.height = mDisplayMetricsHeight;
        frameLayout.setLayoutParams(frameParams);
        frameLayout.setBackgroundColor(Color.parseColor("#00000000"));
        frameLayout.setFitsSystemWindows(false);
        setContentView(frameLayout);

        mPayWebView = new WebView(mActivity.getApplicationContext());
        frameLayout.addView(mPayWebView);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mPayWebView.setLayoutParams(layoutParams);
        mPayWebView.setBackgroundColor(Color.parseColor("#00000000"));
        // 监听WebView大小变化，确保keyboardPopup在size设置完成后执行
        ViewTreeObserver viewTreeObserver = mPayWebView.getViewTreeObserver();
        // One-shot listener: after the first layout it sends the size to the page, but only if a
        // URL is already loaded, and then removes itself.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // WebView大小变化后，再次通知Web端
                if (mPayWebView != null && mPayWebView.getUrl() != null && !mPayWebView.getUrl().isEmpty()) {
                    notifyWebViewSizeChanged();
                }
                mPayWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Watches the frame for keyboard show and hide. The listener is removed in dismiss.
        mSoftKeyBroadManager = new SoftKeyBroadManager(frameLayout);
        mSoftKeyBroadManager.addSoftKeyboardStateListener(listener);
        initLoading(frameLayout);
    }

    /**
     * Builds the loading overlay: a semi-transparent black panel covering the display, with a
     * white spinner and a hint text. It starts hidden.
     */
    private void initLoading(FrameLayout parent) {
        mLoadingLayout = new LinearLayout(mActivity);
        mLoadingLayout.setBackgroundColor(Color.parseColor("#80000000"));
        mLoadingLayout.setOrientation(LinearLayout.VERTICAL);
        mLoadingLayout.setGravity(Gravity.CENTER);
        mLoadingLayout.setVisibility(View.GONE);
        parent.addView(mLoadingLayout);

        // Layout params are read only after addView because the parent assigns default params
        // there; they would not exist before.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLoadingLayout.getLayoutParams();
        layoutParams.width = mDisplayMetricsWidth;
        layoutParams.height = mDisplayMetricsHeight;
        mLoadingLayout.setLayoutParams(layoutParams);

        // 创建 ProgressBar
        ProgressBar progressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyle);
        mLoadingLayout.addView(progressBar);
        progressBar.setIndeterminate(true); // 设置为无限循环动画
        LinearLayout.LayoutParams progressBarParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        progressBarParams.width = dpToPx(mActivity, 50);
        progressBarParams.height = dpToPx(mActivity, 50);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        progressBar.setLayoutParams(progressBarParams);

        mLoadingHint = new TextView(mActivity);
        mLoadingHint.setTextColor(Color.parseColor("#FFFFFF"));
        mLoadingHint.setText("正在获取订单...");
        // The top padding of 25 is in raw pixels, not dp.
        mLoadingHint.setPadding(0, 25, 0, 0);
        mLoadingLayout.addView(mLoadingHint);
        LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) mLoadingHint.getLayoutParams();
        textLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        textLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mLoadingHint.setLayoutParams(textLayoutParams);

    }

    /**
     * 将 dp 值转换为 px
     */
    private static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Shows the overlay and requests the order. A null response means a network failure. A
     * response that is not successful uses the server message, or a default when that is null. A
     * non-zero order state fails with a message chosen for -4, -3 or -2, and other non-zero states
     * get no message here. Only state 0 keeps the server order id and loads the page.
     */
    private void initChargeTask() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        PayNetApi.getInstance().chargePlaceAnOrder(mChargeInfo,
                new RequestCallback<ApiResponse<ChargePlaceAnOrderBean>>() {
                    @Override
                    public void callback(ApiResponse<ChargePlaceAnOrderBean> response) {
                        if (response == null) {
                            payFailDesc = "网络连接失败，请检查网络设置";
                            isPayFail = true;
                            dismiss();
                        } else {
                            if (!response.isSuccess()) {
                                payFailDesc = response.msg == null ? "服务器订单错误！" : response.msg;
                                isPayFail = true;
                                dismiss();
                            } else {
                                mOrderBean = response.data;
                                if (mOrderBean.state != 0) {
                                    if (mOrderBean.state == -4) {
                                        payFailCode = -4;
                                        payFailDesc = "请先完成实名认证后再充值";
                                    } else if (mOrderBean.state == -3) {
                                        payFailDesc = "响应国家 \"青少年防沉迷\" 政策号召，对未成年人充值行为进行限制，您当前订单额度已超过限制！";
                                    } else if (mOrderBean.state == -2) {
                                        payFailDesc = "创建订单失败";
                                    }
                                    isPayFail = true;
                                    dismiss();
                                } else {
                                    mOrderId = String.valueOf(mOrderBean.orderId);
                                    loadWebView(mOrderBean.url);
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Builds the JSON later handed to the page from ChargeInfo fields plus fixed appId, currency
     * and source values. A JSONException stops the remaining puts and is only printed.
     */
    private void loadData() {
        try {
            mPayInfoJson.put("appId", "10000");
            mPayInfoJson.put("gameId", mChargeInfo.gameId);
            mPayInfoJson.put("openUid", mChargeInfo.uid);
            mPayInfoJson.put("mainChannelId", mChargeInfo.channel);
            mPayInfoJson.put("subChannelId", mChargeInfo.sunChannel);
            mPayInfoJson.put("amount", mChargeInfo.amount);
            mPayInfoJson.put("appOrderId", mChargeInfo.orderId);
            mPayInfoJson.put("productDesc", mChargeInfo.productDesc);
            mPayInfoJson.put("productName", mChargeInfo.productName);
            mPayInfoJson.put("payCurrency", "RMB");
            mPayInfoJson.put("source", "1");
            // Records whether a file exists at this system path.
            mPayInfoJson.put("isLdPlayer", new File("/system/lib/libldutils.so").exists());
            mPayInfoJson.put("isYunPhone", Utils.isYunPhone());
            mPayInfoJson.put("token", mChargeInfo.token);
            mPayInfoJson.put("isYunGame", mChargeInfo.isYunGame);
            mPayInfoJson.put("payHost", mChargeInfo.payHost);
            mPayInfoJson.put("payH5Host", mChargeInfo.payH5Host);
            mPayInfoJson.put("isHideLdBitPay", mChargeInfo.isHideLdBitPay);
            mPayInfoJson.put("deviceId", mChargeInfo.device_id);
            mPayInfoJson.put("appSdkVersion", mChargeInfo.app_sdk_version);
            mPayInfoJson.put("originalGameId", mChargeInfo.originalGameId);
            mPayInfoJson.put("mobile", mChargeInfo.mobile);
            mPayInfoJson.put("realName", mChargeInfo.realName);
            mPayInfoJson.put("idCard", mChargeInfo.idCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void quitAll() {
        dismiss();
    }

    /**
     * Must run after buildPayH5Urls, because it ends by loading the first candidate. The bridge
     * receives the JSON string as it stands at this moment.
     */
    private void initWebView() {
        WebSettings webSettings = mPayWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不需要缓存
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webSettings.setDatabaseEnabled(true); // 开启 database storage API 功能
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mPayWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mPayWebViewJs = new PayWebViewJs(mActivity, mPayInfoJson.toString(), webViewListener);
        // The bridge object is exposed to page scripts under the name AndroidSdk.
        mPayWebView.addJavascriptInterface(mPayWebViewJs, "AndroidSdk");
        mPayWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "Pay H5 navigate: " + buildPayUrlLog(url));
                if (!isHttpUrl(url)) {
                    return true;
                }
                if (shouldTrackPayH5Navigation(url, true)) {
                    restartPayH5LoadTimer(url, true);
                }
                bindPayBridge(view, url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || !request.isForMainFrame()) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                String url = request.getUrl() == null ? "" : request.getUrl().toString();
                Log.i(TAG, "Pay H5 main-frame navigate: " + buildPayUrlLog(url));
                if (shouldTrackPayH5Navigation(url, true)) {
                    restartPayH5LoadTimer(url, true);
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handlePayH5LoadError(failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request == null || !request.isForMainFrame()) {
                    return;
                }
                handlePayH5MainFrameLoadError(request.getUrl() == null ? "" : request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request == null || !request.isForMainFrame()) {
                    return;
                }
                handlePayH5MainFrameLoadError(request.getUrl() == null ? "" : request.getUrl().toString());
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (shouldTrackPayH5Navigation(url, false)) {
                    restartPayH5LoadTimer(url, false);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Marks the page loaded as soon as its content becomes visible, which can be
                // earlier than onPageFinished.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isCurrentPayH5Url(url)) {
                    markPayH5LoadFinished();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isCurrentPayH5Url(url)) {
                    markPayH5LoadFinished();
                }
                // 页面加载完成后，确保Web端知道WebView的大小
                if (view != null) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyWebViewSizeChanged();
                        }
                    }, 200);
                }
            }
        });
        loadCurrentPayH5Url();
    }

    /**
     * A non-empty payH5Host from ChargeInfo replaces the order URL as the first candidate. The
     * server order id goes into the JSON before initWebView turns it into a string.
     */
    private void loadWebView(String url) {
        try {
            mPayInfoJson.put("appOrderId", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String payUrl = mChargeInfo.payH5Host == null || mChargeInfo.payH5Host.equals("") ? url : mChargeInfo.payH5Host;
        buildPayH5Urls(payUrl);
        initWebView();
    }

    /**
     * Example: primary "A" with backUrl ["B", "A", ""] gives [A, B], because duplicates and empty
     * entries are dropped. It also resets the index and bumps the token so that any older timer is
     * void. If the list ends up empty, the first load fails straight away.
     */
    private void buildPayH5Urls(String defaultUrl) {
        mPayH5Urls.clear();
        addPayH5Url(defaultUrl);
        if (mOrderBean != null && mOrderBean.backUrl != null) {
            for (String url : mOrderBean.backUrl) {
                addPayH5Url(url);
            }
        }
        mPayH5UrlIndex = 0;
        mPayH5LoadToken++;
        mLoadingPayH5Url = "";
        mPayH5LoadFinished = false;
    }

    private void addPayH5Url(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        for (String old : mPayH5Urls) {
            if (url.equals(old)) {
                return;
            }
        }
        mPayH5Urls.add(url);
    }

    /**
     * Fails at once if the index is out of range or the WebView is gone. Otherwise it watches the
     * candidate, shows the overlay, takes a new token, binds the bridge and starts the load. The
     * timer moves on after 8 s only if that token is still current and nothing finished.
     */
    private void loadCurrentPayH5Url() {
        if (mPayWebView == null || mPayH5UrlIndex < 0 || mPayH5UrlIndex >= mPayH5Urls.size()) {
            payH5LoadFail();
            return;
        }
        mPayH5LoadFinished = false;
        mLoadingPayH5Url = mPayH5Urls.get(mPayH5UrlIndex);
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            if (mLoadingHint != null) {
                mLoadingHint.setText("加载支付中台...");
            }
        }
        final int loadToken = ++mPayH5LoadToken;
        bindPayBridge(mPayWebView, mLoadingPayH5Url);
        mPayWebView.loadUrl(mLoadingPayH5Url);
        mPayWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadToken != mPayH5LoadToken || mPayH5LoadFinished) {
                    return;
                }
                loadNextPayH5Url();
            }
        }, H5_LOAD_TIMEOUT_MS);
    }

    /**
     * AndroidSdk 只给支付页自己的域名（payHost 和支付中台地址）用
     */
    private void bindPayBridge(WebView view, String url) {
        // Works on a copy so that adding payHost does not change the candidate list. The bridge
        // may serve only these URLs plus payHost.
        List<String> payUrls = new ArrayList<>(mPayH5Urls);
        payUrls.add(mChargeInfo.payHost);
        mPayWebViewJs.attach(view, url, payUrls);
    }

    /**
     * Points the watched URL at the new navigation and takes a new token, so the previous timer
     * dies and the new page gets a full 8 s. The index is not touched, so a timeout still advances
     * from the current candidate.
     */
    private void restartPayH5LoadTimer(String url, boolean navigating) {
        if (!shouldTrackPayH5Navigation(url, navigating)) {
            return;
        }
        mLoadingPayH5Url = url;
        final int loadToken = ++mPayH5LoadToken;
        mPayWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadToken != mPayH5LoadToken || mPayH5LoadFinished) {
                    return;
                }
                loadNextPayH5Url();
            }
        }, H5_LOAD_TIMEOUT_MS);
    }

    /**
     * Idempotent. The token bump cancels the pending timer, and the overlay is hidden.
     */
    private void markPayH5LoadFinished() {
        if (mPayH5LoadFinished) {
            return;
        }
        mPayH5LoadFinished = true;
        mPayH5LoadToken++;
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Legacy path: only errors for the watched URL before it finished lead to the next candidate.
     */
    private void handlePayH5LoadError(String url) {
        if (!isCurrentPayH5Url(url) || mPayH5LoadFinished) {
            return;
        }
        loadNextPayH5Url();
    }

    /**
     * Main-frame path: any error for the watched URL leads to the next candidate.
     */
    private void handlePayH5MainFrameLoadError(String url) {
        if (!isCurrentPayH5Url(url)) {
            return;
        }
        loadNextPayH5Url();
    }

    private boolean isCurrentPayH5Url(String url) {
        return url != null && url.equals(mLoadingPayH5Url);
    }

    /**
     * Returns false once loading finished, with no WebView, or for non-http(s) URLs. A real
     * navigation is always tracked. A history update is tracked only when it matches the watched
     * URL or the WebView's current URL.
     */
    private boolean shouldTrackPayH5Navigation(String url, boolean navigating) {
        if (mPayWebView == null || mPayH5LoadFinished || !isHttpUrl(url)) {
            return false;
        }
        if (navigating) {
            return true;
        }
        String currentUrl = mPayWebView.getUrl();
        return isCurrentPayH5Url(url) || url.equals(currentUrl);
    }

    private boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Stops the current load, voids its timer and advances. Example: with 2 candidates, a failure
     * at index 1 makes the index 2, which is not below 2, so payH5LoadFail closes the dialog.
     */
    private void loadNextPayH5Url() {
        stopCurrentPayH5Load();
        mPayH5LoadToken++;
        mPayH5UrlIndex++;
        if (mPayH5UrlIndex < mPayH5Urls.size()) {
            loadCurrentPayH5Url();
            return;
        }
        payH5LoadFail();
    }

    private void stopCurrentPayH5Load() {
        if (mPayWebView == null) {
            return;
        }
        try {
            mPayWebView.stopLoading();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows a toast, records the fail description and closes the dialog with a fail callback.
     */
    private void payH5LoadFail() {
        payFailDesc = "无法加载支付中台";
        LdToastUitl.ToastMessage(mActivity, "无法加载支付中台");
        isPayFail = true;
        dismiss();
    }

    @Override
    public void onBackPressed() {
        callWebViewMethod("onBackPressed()");
    }

    /**
     * The argument is appended to "javascript:WEBSDK." as is, so it must be a complete call such
     * as "keyboardPopup(0)". This does nothing once closeDialog has cleared the WebView.
     */
    private void callWebViewMethod(String methodName) {
        if (mPayWebView != null) {
            mPayWebView.evaluateJavascript("javascript:WEBSDK." + methodName, null);
        }
    }

    /**
     * 通知Web端WebView大小已变化
     * 通过同时设置CSS自定义属性、触发resize事件和更新JavaScript回调来确保Web端能感知到大小变化
     */
    private void notifyWebViewSizeChanged() {
        if (mPayWebView == null) {
            return;
        }

        // 获取WebView的实际尺寸
        int webViewWidth = mPayWebView.getWidth();
        int webViewHeight = mPayWebView.getHeight();

        // 如果WebView尺寸为0，使用Dialog的尺寸
        if (webViewWidth <= 0 || webViewHeight <= 0) {
            webViewWidth = mDisplayMetricsWidth;
            webViewHeight = mDisplayMetricsHeight;
        }

        // 计算内容区域尺寸（扣除可能的padding）
        int contentWidth = webViewWidth - mPayWebView.getPaddingLeft() - mPayWebView.getPaddingRight();
        int contentHeight = webViewHeight - mPayWebView.getPaddingTop() - mPayWebView.getPaddingBottom();

        // 确保值有效
        if (contentWidth <= 0) {
            contentWidth = webViewWidth;
        }
        if (contentHeight <= 0) {
            contentHeight = webViewHeight;
        }

        // The ten %d placeholders are filled in order: content width and height for the CSS
        // variables, then width, height, content width and content height for each of the two
        // callbacks. The try block means a page error only logs to the console.
        String js = String.format(
                "javascript:(function(){" +
                        "  try{" +
                        "    // 1. 触发resize事件，让H5的resize监听器能响应（H5不改代码也能适配）\n" +
                        "    if(window.dispatchEvent){" +
                        "      var resizeEvent = document.createEvent('Event');" +
                        "      resizeEvent.initEvent('resize', true, true);" +
                        "      window.dispatchEvent(resizeEvent);" +
                        "    }" +
                        "    if(typeof window.onresize === 'function'){" +
                        "      window.onresize();" +
                        "    }" +
                        "    " +
                        "    // 2. 设置CSS变量（如果H5使用CSS变量，不影响原有布局）\n" +
                        "    if(document && document.documentElement){" +
                        "      document.documentElement.style.setProperty('--webview-width', '%dpx');" +
                        "      document.documentElement.style.setProperty('--webview-height', '%dpx');" +
                        "    }" +
                        "    " +
                        "    // 3. 如果有自定义回调，也调用（向后兼容）\n" +
                        "    if(typeof WEBSDK !== 'undefined' && typeof WEBSDK.onViewportChanged === 'function'){" +
                        "      WEBSDK.onViewportChanged({width:%d,height:%d,contentWidth:%d,contentHeight:%d});" +
                        "    }" +
                        "    if(typeof window.onViewportChanged === 'function'){" +
                        "      window.onViewportChanged({width:%d,height:%d,contentWidth:%d,contentHeight:%d});" +
                        "    }" +
                        "  }catch(e){" +
                        "    console.error('PayDialog notifyWebViewSizeChanged error:', e);" +
                        "  }" +
                        "})();",
                contentWidth, contentHeight,  // CSS变量
                webViewWidth, webViewHeight, contentWidth, contentHeight,  // 自定义回调
                webViewWidth, webViewHeight, contentWidth, contentHeight  // window.onViewportChanged
        );

        mPayWebView.evaluateJavascript(js, null);
    }

    /**
     * Without WeChat installed it shows a toast and leaves the dialog open. Any earlier WeChat
     * WebView is destroyed and replaced. The new WebView is never added to the layout; it loads
     * off-screen with the given Referer header until startWXPay intercepts the app URL.
     */
    private void startWeChatH5Pay(String url, String referer) {
        if (!ScreenFitUtils.isWeixinAvilible(mActivity)) {
            LdToastUitl.ToastMessage(mActivity, "未安装微信");
            return;
        }
        if (mWechatPayWebView != null) {
            mWechatPayWebView.destroy();
        }
        WebView wechatPayWebView = mWechatPayWebView = new WebView(mActivity);
        WebSettings webSetting = wechatPayWebView.getSettings();
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        wechatPayWebView.setWebChromeClient(new WebChromeClient());
        wechatPayWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true for the WeChat app pay URL it handles; any other URL loads in this
                // off-screen WebView.
                return startWXPay(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成，隐藏loading
                if (mLoadingLayout != null) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }
        });
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", referer);
        wechatPayWebView.loadUrl(url, extraHeaders);
    }

    /**
     * Does nothing after dismiss, with an unusable activity, or while a Douyin WebView already
     * exists, so only one flow runs at a time. Both URLs must be http(s) with a host. Any throw
     * during setup destroys the WebView and shows a toast.
     */
    private void startDouyinH5Pay(String payUrl, String referer) {
        Log.i(TAG, "Douyin pay callback: payUrl=" + buildPayUrlLog(payUrl)
                + ", referer=" + buildPayUrlLog(referer));
        if (mDismissed || !isActivityUsable()) {
            return;
        }
        if (mDouyinPayWebView != null) {
            return;
        }
        if (!isValidHttpUrl(referer) || !isValidHttpUrl(payUrl)) {
            LdToastUitl.ToastMessage(mActivity, "抖音支付参数错误");
            return;
        }
        try {
            mDouyinPayWebView = new WebView(mActivity);
            WebSettings webSetting = mDouyinPayWebView.getSettings();
            webSetting.setDomStorageEnabled(true);
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDefaultTextEncodingName("UTF-8");
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            mDouyinPayWebView.setWebChromeClient(new WebChromeClient());
            mDouyinPayWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i(TAG, "Douyin H5 navigate: " + buildPayUrlLog(url));
                    return handleDouyinPayUrl(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request == null || request.getUrl() == null) {
                        return false;
                    }
                    Log.i(TAG, "Douyin H5 main-frame navigate: " + buildPayUrlLog(request.getUrl().toString()));
                    return handleDouyinPayUrl(request.getUrl().toString());
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Acts only when the failing URL is the page the view shows, not a
                    // subresource.
                    if (view == null || !TextUtils.equals(failingUrl, view.getUrl())) {
                        return;
                    }
                    handleDouyinPayPageLoadFailed(view);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (request == null || !request.isForMainFrame()) {
                        return;
                    }
                    handleDouyinPayPageLoadFailed(view);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // Favicon failures are not logged. Only a main-frame HTTP error ends the
                    // Douyin flow.
                    if (request == null) {
                        return;
                    }
                    Uri requestUri = request.getUrl();
                    String requestPath = requestUri == null ? "" : requestUri.getPath();
                    if (!"/favicon.ico".equals(requestPath)) {
                        Log.w(TAG, "Douyin H5 HTTP error: status=" + (errorResponse == null ? -1 : errorResponse.getStatusCode())
                                + ", mainFrame=" + request.isForMainFrame()
                                + ", host=" + (requestUri == null ? "" : requestUri.getHost())
                                + ", path=" + requestPath);
                    }
                    if (request.isForMainFrame()) {
                        handleDouyinPayPageLoadFailed(view);
                    }
                }
            });
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", referer);
            mDouyinPayWebView.loadUrl(payUrl, extraHeaders);
        } catch (Throwable throwable) {
            destroyDouyinPayWebView();
            LdToastUitl.ToastMessage(mActivity, "抖音支付页面加载失败");
        }
    }

    private boolean handleDouyinPayUrl(String url) {
        Log.i(TAG, "Handle Douyin pay URL: " + buildPayUrlLog(url));
        if (isHttpUrl(url)) {
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (RuntimeException e) {
            return true;
        }
        String scheme = uri.getScheme();
        if (!isSupportedDouyinPayScheme(scheme)) {
            // 非白名单 scheme 直接拦截
            Log.w(TAG, "Blocked unsupported Douyin pay scheme: " + scheme);
            return true;
        }
        if (!isActivityUsable()) {
            destroyDouyinPayWebView();
            return true;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LdToastUitl.ToastMessage(mActivity, DOUYIN_PAY_UNAVAILABLE_MESSAGE);
        } catch (Throwable throwable) {
            LdToastUitl.ToastMessage(mActivity, "抖音支付暂不可用，请选择其他支付方式");
        } finally {
            destroyDouyinPayWebView();
        }
        return true;
    }

    /**
     * Logs only the scheme, host, path and query key names, never query values. If parsing throws,
     * only the length is logged.
     */
    private String buildPayUrlLog(String url) {
        if (TextUtils.isEmpty(url)) {
            return "empty";
        }
        try {
            Uri uri = Uri.parse(url);
            return "scheme=" + uri.getScheme()
                    + ", host=" + uri.getHost()
                    + ", path=" + uri.getPath()
                    + ", hasQuery=" + !TextUtils.isEmpty(uri.getQuery())
                    + ", queryKeys=" + uri.getQueryParameterNames();
        } catch (Throwable ignored) {
            return "invalid(length=" + url.length() + ")";
        }
    }

    /**
     * Scheme whitelist for Douyin app launches, compared case-insensitively; a null scheme matches
     * nothing.
     */
    private boolean isSupportedDouyinPayScheme(String scheme) {
        return "dypay1128".equalsIgnoreCase(scheme)
                || "snssdk1128".equalsIgnoreCase(scheme)
                || "ttcjpay".equalsIgnoreCase(scheme)
                || "dypay8663".equalsIgnoreCase(scheme);
    }

    private boolean isValidHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            return !TextUtils.isEmpty(uri.getHost())
                    && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void handleDouyinPayPageLoadFailed(WebView webView) {
        // Ignores callbacks from a WebView that has already been replaced or destroyed.
        if (webView != mDouyinPayWebView) {
            return;
        }
        destroyDouyinPayWebView();
        if (!isActivityUsable()) {
            return;
        }
        LdToastUitl.ToastMessage(mActivity, "抖音支付页面加载失败");
    }

    /**
     * Clears the clients before destroy so late callbacks no longer reach this dialog. The field
     * is set to null in finally even if a step throws, which lets a new Douyin flow start.
     */
    private void destroyDouyinPayWebView() {
        if (mDouyinPayWebView == null) {
            return;
        }
        try {
            mDouyinPayWebView.stopLoading();
            mDouyinPayWebView.setWebChromeClient(null);
            mDouyinPayWebView.setWebViewClient(null);
            mDouyinPayWebView.removeAllViews();
            mDouyinPayWebView.destroy();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            mDouyinPayWebView = null;
        }
    }

    /**
     * Handles only URLs starting with the WeChat wap pay prefix. Lifecycle callbacks are
     * registered once before launching, so that the host activity pausing and then resuming can be
     * detected. A launch failure removes them and closes the dialog with a fail callback.
     */
    private boolean startWXPay(String url) {
        if (url != null && url.startsWith("weixin://wap/pay?")) {
            if (!isActivityUsable()) {
                payFailDesc = "支付页面已关闭";
                isPayFail = true;
                dismiss();
                return true;
            }
            try {
                if (!mWxLifecycleRegistered) {
                    mActivity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
                    mWxLifecycleRegistered = true;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mActivity.startActivityForResult(intent, WECHAT_H5_RESULT);
            } catch (ActivityNotFoundException e) {
                safeUnregisterWxLifecycle();
                payFailDesc = "未找到可用的微信支付";
                isPayFail = true;
                dismiss();
            } catch (Throwable throwable) {
                safeUnregisterWxLifecycle();
                payFailDesc = "拉起微信支付失败";
                isPayFail = true;
                dismiss();
            }
            return true;
        }
        return false;
    }

    /**
     * Set when the host activity pauses after WeChat is launched; read and cleared on the next
     * resume.
     */
    private boolean isJumpWxPay = false;
    private boolean mWxLifecycleRegistered = false;
    /**
     * Set by the first dismiss. It blocks repeated callbacks and new Douyin flows.
     */
    private boolean mDismissed = false;

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityResumed(Activity activity) {
            // Matches by class rather than by instance, so a recreated activity of the same class
            // also counts. The status modal is asked for only once, and then the callbacks are
            // removed.
            if (mActivity != null && activity != null && activity.getClass().equals(mActivity.getClass())) {
                if (isJumpWxPay) {
                    isJumpWxPay = false;
                    callWebViewMethod("showWxCheckStatusModal()");
                    safeUnregisterWxLifecycle();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (mActivity != null && activity != null && activity.getClass().equals(mActivity.getClass())) {
                isJumpWxPay = true;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    public void dismiss() {
        mPayH5LoadFinished = true;
        mPayH5LoadToken++;
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        String uid = mChargeInfo != null ? mChargeInfo.uid : "";
        String appOrderId = mChargeInfo != null ? mChargeInfo.orderId : "";
        if (isPaySuccess) {
            PayApiImpl.getInstance().callBack(0, uid,
                    appOrderId == null ? "" : mOrderId, mOrderInfo, "支付成功", appOrderId);
        } else if (isPayFail) {
            PayApiImpl.getInstance().callBack(payFailCode, uid, mOrderId, "", payFailDesc,
                    appOrderId);
        } else if (isPayCancel) {
            PayApiImpl.getInstance().callBack(2, uid,
                    mOrderId, "", "支付取消", appOrderId);
        }
        closeDialog();
        if (mSoftKeyBroadManager != null) {
            mSoftKeyBroadManager.removeSoftKeyboardStateListener(listener);
        }
        safeUnregisterWxLifecycle();
        safeSuperDismiss();
    }

    /**
     * Destroys the Douyin, WeChat and main WebViews and clears their fields, so later bridge and
     * size calls do nothing.
     */
    private void closeDialog() {
        destroyDouyinPayWebView();
        if (mWechatPayWebView != null) {
            mWechatPayWebView.destroy();
            mWechatPayWebView = null;
        }
        if(mPayWebView!=null){
            mPayWebView.destroy();
            mPayWebView=null;
        }
    }

    /**
     * Activity calls are made only while this returns true.
     */
    private boolean isActivityUsable() {
        return mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed();
    }

    /**
     * The flag is reset in finally, so a later startWXPay registers the callbacks again.
     */
    private void safeUnregisterWxLifecycle() {
        try {
            if (mWxLifecycleRegistered && mActivity != null) {
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            mWxLifecycleRegistered = false;
        }
    }

    /**
     * Any throw from the base dismiss is caught and printed, so dismiss always completes.
     */
    private void safeSuperDismiss() {
        try {
            super.dismiss();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
