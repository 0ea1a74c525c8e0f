/*
 * Drives one payment order from creation to a single final result. setPayInfo creates a platform
 * order and then a channel order: a scan order for payWay "4", or another order for the other
 * ways. The returned payload goes to one of four paths: Alipay, the WeChat app SDK, WeChat H5 in a
 * hidden WebView, or a QR dialog. Success signals from a channel never report success directly;
 * they start polling queryOrder on the main handler until a terminal status. Every path ends in
 * callBack, which runs once, tears down shared state and forwards code 0 (success), 1 (failure) or
 * 2 (cancelled or closed).
 */
package com.ld.sdk.charge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ld.sdk.charge.api.IPayResultCallBack;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.entry.JsonPayRequest;
import com.ld.sdk.charge.http.PayNetApi;
import com.ld.sdk.charge.http.RequestCallback;
import com.ld.sdk.charge.http.bean.ApiResponse;
import com.ld.sdk.charge.http.bean.CreateOrderBean;
import com.ld.sdk.charge.http.bean.CreateOtherOrderBean;
import com.ld.sdk.charge.http.bean.QueryOrderBean;
import com.ld.sdk.charge.impl.AlipayImpl;
import com.ld.sdk.charge.util.ScreenFitUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkWxAliPay {

    /**
     * Non-null only after setJsonPayInfo. It turns on the stricter checks for missing order ids
     * and empty channel data, routes launches through launchJsonChannelPay, and makes callBack
     * close its requests.
     */
    private PayNetApi mJsonPayApi;

    /**
     * Kept only so callBack can unregister mJsonPayLifecycle from the same Application.
     */
    private Activity mJsonPayActivity;

    private Application.ActivityLifecycleCallbacks mJsonPayLifecycle;

    private IWXAPI api;

    private ScanQRCodeDialog mScanQRCodeDialog;

    /**
     * Shared mutable order state: setPayInfo defaults userCouponId and stores orderId/orderCode.
     * queryOrder and the final callBack read these values later.
     */
    private ChargeInfo mChargeInfo;

    /**
     * All polling, timeouts and off-thread callBack calls run on this main-looper handler.
     * callBack clears every pending message on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private WebView mWxH5WebView;

    private Activity mWxH5Activity;

    private AlertDialog mWxH5Question;

    private boolean mWxH5Jumped;

    /**
     * Set by a pause that happens after the jump, so the next resume is treated as the return from
     * WeChat.
     */
    private boolean mWxH5Paused;

    /**
     * Gate for the confirmation dialog, which only appears after returning from WeChat.
     */
    private boolean mWxH5Returned;

    /**
     * Tracks whether the H5 host activity is in the foreground. Polling is skipped while an H5
     * flow is active and this is false.
     */
    private boolean mWxH5Resumed;

    /**
     * Ensures the confirmation dialog is shown at most once per payment.
     */
    private boolean mWxH5QuestionShown;

    private Application.ActivityLifecycleCallbacks mWxH5Lifecycle;

    /**
     * Posted 2000 ms after the host activity resumes from WeChat.
     */
    private final Runnable mWxH5QuestionTask = new Runnable() {
        @Override
        public void run() {
            showWxH5Question();
        }
    };

    /**
     * Posted 15000 ms before the H5 page loads and removed when the jump to WeChat happens. The
     * flag check covers a run that was already dispatched.
     */
    private final Runnable mWxH5LoadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!mFinished && !mWxH5Jumped) {
                failWxH5Launch("微信支付加载超时，请重试");
            }
        }
    };

    /**
     * The watcher is registered before setPayInfo starts any request, so closing the page while a
     * request is pending still ends the payment with code 2.
     */
    public void setJsonPayInfo(Activity activity, ChargeInfo chargeInfo, JsonPayRequest jsonPayRequest) {
        mChargeInfo = chargeInfo;
        mJsonPayActivity = activity;
        mJsonPayLifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                // Compares against the outer activity argument; the callback parameter is named
                // differently so it does not shadow it. Once the payment is finished, callBack
                // ignores this.
                if (destroyedActivity == activity) {
                    callBack(2, "支付页面已关闭");
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(mJsonPayLifecycle);
        mJsonPayApi = new PayNetApi(jsonPayRequest, activity);
        setPayInfo(activity, chargeInfo);
    }

    boolean isFinished() {
        return mFinished;
    }

    void failJsonPay() {
        callBack(1, "无法发起支付，请重试");
    }

    /**
     * Without JSON mode, the shared PayNetApi singleton is used.
     */
    private PayNetApi payApi() {
        return mJsonPayApi == null ? PayNetApi.getInstance() : mJsonPayApi;
    }

    /**
     * Applies only in JSON mode. It reports code 2 and returns true so the caller drops the server
     * response instead of launching a channel on a dead page.
     */
    private boolean isJsonPageClosed(Activity activity) {
        if (mJsonPayApi != null && (activity.isFinishing() || activity.isDestroyed())) {
            callBack(2, "支付页面已关闭");
            return true;
        }
        return false;
    }

    public void setPayInfo(Activity activity, ChargeInfo chargeInfo) {
        mChargeInfo = chargeInfo;

        // A null coupon id is replaced with 0 before the order request is built.
        if(mChargeInfo.userCouponId==null){
            mChargeInfo.userCouponId=0;
        }

        // For WeChat ("1") or Alipay ("2") with useVirtualCurrency exactly 1, a blank currencyCode
        // fails before any network call. Integer.valueOf(1).equals also copes with a null
        // useVirtualCurrency.
        if (("1".equals(chargeInfo.payWay) || "2".equals(chargeInfo.payWay))
                && Integer.valueOf(1).equals(chargeInfo.useVirtualCurrency)
                && (chargeInfo.currencyCode == null || chargeInfo.currencyCode.trim().isEmpty())) {
            callBack(1, "使用专项虚拟货币时 currencyCode 不能为空");
            return;
        }

        payApi().createOrder(chargeInfo, activity.getPackageName(), new RequestCallback<ApiResponse<CreateOrderBean>>() {
            @Override
            public void callback(ApiResponse<CreateOrderBean> data) {

                // The response arrives asynchronously, so an earlier result or a closed page
                // discards it.
                if (mFinished || isJsonPageClosed(activity)){
                    return;
                }
                if (data != null && data.isSuccess() && data.data != null) {
                    // JSON mode requires orderId, and orderCode as well for payWay "4". Example:
                    // payWay "4", orderId "A1", orderCode "  " fails with the incomplete-order
                    // message.
                    if (mJsonPayApi != null
                            && (isMissingOrderIdentifier(data.data.orderId) || ("4".equals(chargeInfo.payWay) && isMissingOrderIdentifier(data.data.orderCode)))) {
                        callBack(1, "平台订单信息不完整");
                        return;
                    }
                    // Stored before the next request because createOtherOrder, createScanOrder and
                    // queryOrder all read mChargeInfo.
                    mChargeInfo.orderId = data.data.orderId;
                    mChargeInfo.orderCode = data.data.orderCode;
                    if (chargeInfo.payWay.equals("4")) {
                        createScanOrder(activity);
                    } else {
                        createOtherOrder(activity);
                    }
                } else {
                    // A null response is reported as a network error; otherwise the server's
                    // message is passed through.
                    callBack(1, data == null ? "网络错误" : data.message);
                }
            }
        });
    }

    private boolean isMissingOrderIdentifier(String value) {
        return value == null || value.trim().isEmpty();
    }

    private void createOtherOrder(Activity activity) {
        payApi().createOtherOrder(mChargeInfo, new RequestCallback<ApiResponse<CreateOtherOrderBean>>() {
            @Override
            public void callback(ApiResponse<CreateOtherOrderBean> data) {
                if (mFinished || isJsonPageClosed(activity)) {
                    return;
                }
                if (data != null && data.isSuccess() && data.data != null) {
                    // In JSON mode an empty channel url fails here, before any SDK is launched.
                    if (mJsonPayApi != null && TextUtils.isEmpty(data.data.url)) {
                        callBack(1, "支付渠道信息不完整");
                        return;
                    }
                    // JSON mode goes through launchJsonChannelPay so a RuntimeException during
                    // launch becomes a failure callback rather than a crash.
                    if (mJsonPayApi != null) {
                        launchJsonChannelPay(activity, data.data, false);
                        return;
                    }
                    // payWay "2" is Alipay, "1" is WeChat (app or H5, depending on the payload)
                    // and "4" is a QR code.
                    if (mChargeInfo.payWay.equals("2")) {
                        aliPay(activity, data.data.url);
                    } else if (mChargeInfo.payWay.equals("1")) {
                        wxPay(activity, data.data.url, data.data.domain);
                    } else if (mChargeInfo.payWay.equals("4")) {
                        qrCode(activity, data.data.url);
                    }
                } else {
                    callBack(1, data == null ? "网络错误" : data.message);
                }
            }
        });
    }

    /**
     * Also called by the QR dialog's reset action. In that case qrCode finds the dialog still
     * showing and only swaps the image.
     */
    private void createScanOrder(Activity activity) {
        payApi().createScanOrder(mChargeInfo, new RequestCallback<ApiResponse<CreateOtherOrderBean>>() {
            @Override
            public void callback(ApiResponse<CreateOtherOrderBean> data) {
                if (mFinished || isJsonPageClosed(activity)) {
                    return;
                }
                if (data != null && data.isSuccess() && data.data != null) {
                    if (mJsonPayApi != null && TextUtils.isEmpty(data.data.qrCodeUrl)) {
                        callBack(1, "二维码信息不完整");
                        return;
                    }
                    if (mJsonPayApi != null) {
                        launchJsonChannelPay(activity, data.data, true);
                        return;
                    }
                    qrCode(activity, data.data.qrCodeUrl);
                } else {
                    callBack(1, data == null ? "网络错误" : data.message);
                }
            }
        });
    }

    /**
     * isScan selects the QR path; otherwise any payWay other than "2" is treated as WeChat.
     */
    private void launchJsonChannelPay(Activity activity, CreateOtherOrderBean payData, boolean isScan) {
        try {
            if (isScan) {
                qrCode(activity, payData.qrCodeUrl);
            } else if ("2".equals(mChargeInfo.payWay)) {
                aliPay(activity, payData.url);
            } else {
                wxPay(activity, payData.url, payData.domain);
            }
        } catch (RuntimeException ignored) {
            // The exception may come after a callback already ended the payment, so the flag check
            // keeps the result single.
            if (!mFinished) {
                failJsonPay();
            }
        }
    }

    private void qrCode(Activity context, String url) {
        // A refresh replaces the QR image without starting a second polling chain.
        if (mScanQRCodeDialog != null && mScanQRCodeDialog.isShowing()) {
            mScanQRCodeDialog.resetQRCode(url);
        } else {
            // Polling starts together with the dialog, because scanning gives no client-side
            // success signal.
            queryOrderStatus();
            mScanQRCodeDialog = new ScanQRCodeDialog(context);
            mScanQRCodeDialog.showQRCode(url, new ScanQRCodeListener() {
                @Override
                public void closePay() {
                    callBack(2, "取消支付");
                }

                @Override
                public void resetQRCode() {
                    createScanOrder(context);
                }
            });
        }
    }

    /**
     * Performs one status query. It is skipped while finished, while another query is pending, or
     * while the H5 host activity is in the background. WAIT_BUYER_PAY, unknown statuses and bad
     * responses all reschedule another poll.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFinished || mQueryInFlight || mWxH5Activity != null && !mWxH5Resumed) {
                return;
            }
            mQueryInFlight = true;
            payApi().queryOrder(mChargeInfo, new RequestCallback<ApiResponse<QueryOrderBean>>() {
                @Override
                public void callback(ApiResponse<QueryOrderBean> data) {
                    // Cleared before the status is handled so that queryOrderStatus can schedule
                    // the next poll.
                    mQueryInFlight = false;
                    if (mFinished) {
                        return;
                    }
                    if (data != null && data.isSuccess() && data.data != null && data.data.orderStatus != null) {
                        switch (data.data.orderStatus) {
                            case "SUCCESS":
                            case "FINISH":
                                callBack(0, "支付成功");
                                break;
                            case "WAIT_BUYER_PAY":
                                queryOrderStatus();
                                break;
                            case "FAIL":
                                callBack(1, "支付失败");
                                break;
                            case "CLOSE":
                                callBack(1, "订单已关闭，请重新下单");
                                break;
                            case "PAY_LESS_MONEY":
                                callBack(1, "支付金额不足");
                                break;
                            default:
                                queryOrderStatus();
                                break;
                        }
                    }else{
                        queryOrderStatus();
                    }
                }
            });
        }
    };

    /**
     * Keeps at most one queryOrder request outstanding.
     */
    private boolean mQueryInFlight;

    /**
     * Removing the runnable before posting collapses repeated calls into one pending poll, run 300
     * ms later.
     */
    private void queryOrderStatus() {
        if (!mFinished && !mQueryInFlight && (mWxH5Activity == null || mWxH5Resumed)) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 300);
        }

    }

    /**
     * The Alipay client's success only starts polling; the final result comes from the server's
     * order status.
     */
    private void aliPay(Activity activity, String info) {
        new AlipayImpl(activity, info, new IPayResultCallBack() {
            @Override
            public void paySuccess(String result) {
                queryOrderStatus();
            }

            @Override
            public void payFail(String failReason) {
                callBack(1, failReason);
            }

            @Override
            public void payCancel() {
                callBack(2, "支付取消");
            }
        }).pay();
    }

    /**
     * Two payload forms are handled. An http(s) URL starts the H5 flow with domain as the Referer.
     * Anything else is parsed as JSON holding the app-pay fields, so a missing key or bad JSON
     * ends with the parse-error failure.
     */
    private void wxPay(Context context, String orderPayInfo, String domain) {
        try {
            if (isHttpUrl(orderPayInfo)) {
                wxH5Pay((Activity) context, orderPayInfo.trim(), domain);
                return;
            }
            // The WeChat app id comes from manifest meta-data; it registers the API and is copied
            // into the request.
            String wxAppId = getWxId(context);
            JSONObject payReqJson = new JSONObject(orderPayInfo);
            api = WXAPIFactory.createWXAPI(context, wxAppId);
            api.registerApp(wxAppId);
            PayReq req = new PayReq();
            req.appId = wxAppId;
            req.partnerId = payReqJson.getString("partnerId");
            req.prepayId = payReqJson.getString("prepayId");
            req.packageValue = payReqJson.getString("packageValue");
            req.nonceStr = payReqJson.getString("nonceStr");
            req.timeStamp = payReqJson.getString("timeStamp");
            req.sign = payReqJson.getString("sign");
            // False means the request was not handed to WeChat. On success, the outcome arrives
            // later through wxPayResult.
            if (!api.sendReq(req)) {
                callBack(1, "拉起微信支付失败");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            callBack(1, "数据解析错误");
        }
    }

    private static boolean isHttpUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Uri uri = Uri.parse(value.trim());
        return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost());
    }

    private boolean isWxH5ActivityUsable() {
        return mWxH5Activity != null && !mWxH5Activity.isFinishing() && !mWxH5Activity.isDestroyed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void wxH5Pay(Activity activity, String mwebUrl, String domain) {
        if (mFinished) {
            return;
        }
        // domain is sent as the Referer header, so it must itself be an http(s) URL.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !isHttpUrl(domain)) {
            callBack(1, "微信H5支付参数错误");
            return;
        }
        if (!ScreenFitUtils.isWeixinAvilible(activity)) {
            Toast.makeText(activity.getApplicationContext(),
                    "未安装微信，请安装后重试", Toast.LENGTH_LONG).show();
            callBack(1, "未安装微信，请安装后重试");
            return;
        }
        mWxH5Activity = activity;
        // Assumes the activity is in the foreground when called, so polling and the jump are
        // allowed until the first pause.
        mWxH5Resumed = true;
        registerWxH5Lifecycle(activity);

        // Invisible 1x1 WebView that only loads the H5 page until it redirects into WeChat
        mWxH5WebView = new WebView(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Returning false means the view never consumes touches, so taps reach the page
                // underneath.
                return false;
            }
        };
        mWxH5WebView.setBackgroundColor(0);
        mWxH5WebView.setAlpha(0f);
        mWxH5WebView.setFocusable(false);
        mWxH5WebView.setFocusableInTouchMode(false);
        mWxH5WebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        WebSettings settings = mWxH5WebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        mWxH5WebView.setWebChromeClient(new WebChromeClient());
        mWxH5WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading continues only for http(s) URLs; every other URL is intercepted by
                // startWXH5ExternalPay.
                return startWXH5ExternalPay(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A request without a URL is blocked rather than loaded.
                return request == null || request.getUrl() == null || startWXH5ExternalPay(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load instead of proceeding past the certificate error.
                handler.cancel();
                failWxH5Page();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The legacy overload handles errors only below API 23; from API 23 the
                // request-based overload handles them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    failWxH5Page();
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures end the payment; failed subresources are ignored.
                if (request != null && request.isForMainFrame()) {
                    failWxH5Page();
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame()) {
                    failWxH5Page();
                }
            }
        });

        View contentView = activity.findViewById(android.R.id.content);
        // The WebView is attached as a 1x1 child of the content root; without a ViewGroup there is
        // nowhere to attach it.
        if (!(contentView instanceof ViewGroup)) {
            failWxH5Launch("无法加载微信支付，请重试");
            return;
        }
        ((ViewGroup) contentView).addView(mWxH5WebView, new ViewGroup.LayoutParams(1, 1));
        Map<String, String> header = new HashMap<>();
        header.put("Referer", domain.trim());
        // The timeout is posted before loadUrl, so a page that never redirects still ends in a
        // failure.
        mHandler.postDelayed(mWxH5LoadTimeoutTask, 15000);
        mWxH5WebView.loadUrl(mwebUrl, header);
    }

    private void failWxH5Page() {
        // Errors after the jump to WeChat are ignored, as is anything after the payment has
        // finished.
        if (!mFinished && !mWxH5Jumped) {
            callBack(1, "微信H5页面加载失败");
        }
    }

    private boolean startWXH5ExternalPay(String url) {
        if (mFinished || mWxH5Jumped) {
            return true;
        }
        if (isHttpUrl(url)) {
            return false;
        }
        if (url != null && url.startsWith("weixin://wap/pay?")) {
            try {
                // WeChat is launched only from a live, foreground host activity; otherwise the
                // payment ends as closed.
                if (!isWxH5ActivityUsable() || !mWxH5Resumed) {
                    callBack(2, "支付页面已关闭");
                    return true;
                }
                // mWxH5Paused is reset so that only a pause after this jump counts toward return
                // detection.
                mWxH5Jumped = true;
                mWxH5Paused = false;
                mHandler.removeCallbacks(mWxH5LoadTimeoutTask);
                // setPackage limits the intent to the WeChat app; if no activity handles it,
                // ActivityNotFoundException is raised.
                mWxH5Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.tencent.mm"));
            } catch (ActivityNotFoundException e) {
                failWxH5Launch("无法打开微信支付，请确认微信已安装且可正常使用");
            } catch (Throwable e) {
                failWxH5Launch("拉起微信支付失败，请稍后重试");
            }
        }
        return true;
    }

    private void failWxH5Launch(String failReason) {
        if (mFinished) {
            return;
        }
        // The toast is shown only while the host activity is alive; the failure callback is sent
        // either way.
        if (isWxH5ActivityUsable()) {
            Toast.makeText(mWxH5Activity.getApplicationContext(), failReason, Toast.LENGTH_LONG).show();
        }
        callBack(1, failReason);
    }

    private void registerWxH5Lifecycle(Activity activity) {
        // Registered at most once; destroyWxH5Pay clears the field after unregistering.
        if (mWxH5Lifecycle != null) {
            return;
        }
        mWxH5Lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity resumedActivity) {
                if (resumedActivity == activity && !mFinished) {
                    mWxH5Resumed = true;
                    // A resume that follows a jump and a pause means the user came back from
                    // WeChat. One poll runs immediately, bypassing the 300 ms delay, and the
                    // confirmation dialog is scheduled 2000 ms later.
                    if (mWxH5Jumped && mWxH5Paused) {
                        mWxH5Returned = true;
                        mHandler.removeCallbacks(mRunnable);
                        mRunnable.run();
                        if (!mFinished && !mWxH5QuestionShown) {
                            mHandler.removeCallbacks(mWxH5QuestionTask);
                            mHandler.postDelayed(mWxH5QuestionTask, 2000);
                        }
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity pausedActivity) {
                if (pausedActivity == activity) {
                    // Going to the background stops both polling and the pending dialog. The next
                    // qualifying resume restarts them.
                    mWxH5Resumed = false;
                    if (mWxH5Jumped) {
                        mWxH5Paused = true;
                    }
                    mHandler.removeCallbacks(mWxH5QuestionTask);
                    mHandler.removeCallbacks(mRunnable);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                if (destroyedActivity == activity) {
                    callBack(2, "支付页面已关闭");
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(mWxH5Lifecycle);
    }

    private void showWxH5Question() {
        // Runs only after the return from WeChat, while in the foreground and before any result.
        // The dialog is shown once.
        if (mFinished || mWxH5QuestionShown || !mWxH5Returned || !mWxH5Resumed) {
            return;
        }
        if (!isWxH5ActivityUsable()) {
            callBack(2, "支付页面已关闭");
            return;
        }
        try {
            AlertDialog dialog = new AlertDialog.Builder(mWxH5Activity)
                    .setTitle("微信支付")
                    .setMessage("是否已完成支付？")
                    .setNegativeButton("未支付", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "未支付" ends the payment as cancelled (code 2).
                            callBack(2, "支付取消");
                        }
                    })
                    .setPositiveButton("已支付", null)
                    .setCancelable(false)
                    .show();
            mWxH5Question = dialog;
            mWxH5QuestionShown = true;
            // Replacing the button's click listener after show() keeps the dialog open on "已支付".
            // The button instead starts a status check.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFinished) {
                        return;
                    }
                    // The button is disabled and polling continues until a terminal status.
                    // callBack then dismisses the dialog through destroyWxH5Pay.
                    mWxH5Question.setMessage("正在确认支付结果，请稍候。如未完成支付，可点击未支付退出。");
                    mWxH5Question.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    queryOrderStatus();
                }
            });
        } catch (RuntimeException e) {
            callBack(1, "无法显示支付确认窗口");
        }
    }

    @SuppressLint("NewApi")
    private void destroyWxH5Pay() {
        if (mWxH5Lifecycle != null && mWxH5Activity != null) {
            try {
                mWxH5Activity.getApplication().unregisterActivityLifecycleCallbacks(mWxH5Lifecycle);
            } catch (Throwable ignored) {
            }
            mWxH5Lifecycle = null;
        }
        dismissWxH5Dialog(mWxH5Question);
        mWxH5Question = null;
        WebView webView = mWxH5WebView;
        if (webView != null) {
            mWxH5WebView = null;
            try {
                // The plain client replaces the custom one, so late navigation or error events no
                // longer reach the payment handlers.
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(null);
                webView.stopLoading();
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
            } catch (Throwable ignored) {
            }
            // destroy runs on a later main-loop turn, outside any WebViewClient callback that may
            // have led here.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.removeAllViews();
                        webView.destroy();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        mWxH5Activity = null;
    }

    private void dismissWxH5Dialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            // The cancel listener is cleared before dismiss so that dismissing cannot trigger
            // further callbacks.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Handles results from the WeChat app SDK. These are ignored while an H5 flow is active, since
     * that flow detects completion through lifecycle events. errCode 0 starts polling, -2 means
     * cancelled, and any other code fails with errStr.
     */
    public void wxPayResult(BaseResp res) {
        if (mFinished || mWxH5Activity != null) {
            return;
        }
        if (res == null) {
            return;
        }
        switch (res.errCode) {
            case 0:
                queryOrderStatus();
                break;
            case -2:
                callBack(2, "支付取消");
                break;
            default:
                callBack(1, res.errStr);
                break;
        }
    }

    /**
     * Single-completion flag checked by every asynchronous path. Once true, late responses,
     * lifecycle events and timers are dropped.
     */
    private boolean mFinished;

    /**
     * Finishes the payment exactly once. Calls from other threads are re-posted to the main
     * thread.
     */
    private void callBack(final int code, final String desc) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack(code, desc);
                }
            });
            return;
        }
        if (mFinished) {
            return;
        }
        // Set before the teardown so that callbacks triggered by dismissing dialogs or
        // unregistering are ignored.
        mFinished = true;
        mHandler.removeCallbacksAndMessages(null);
        destroyWxH5Pay();
        if (mJsonPayActivity != null) {
            try {
                mJsonPayActivity.getApplication().unregisterActivityLifecycleCallbacks(mJsonPayLifecycle);
            } catch (RuntimeException ignored) {
            }
            mJsonPayLifecycle = null;
            mJsonPayActivity = null;
        }
        if (mJsonPayApi != null) {
            try {
                mJsonPayApi.closeJsonRequests();
            } catch (RuntimeException ignored) {
            }
        }
        if (mScanQRCodeDialog != null && mScanQRCodeDialog.isShowing()) {
            mScanQRCodeDialog.dismiss();
        }
        // orderId is still null if order creation failed, and it is forwarded as is.
        PayApiImpl.getInstance().callBack(code, mChargeInfo.uid, mChargeInfo.orderId, "", desc, "");

    }

    /**
     * Reads the WECHATAPPID meta-data string. A missing package, missing meta-data (a null
     * metaData throws and is caught) or a missing key all give "".
     */
    private String getWxId(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                return appInfo.metaData.getString("WECHATAPPID", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
