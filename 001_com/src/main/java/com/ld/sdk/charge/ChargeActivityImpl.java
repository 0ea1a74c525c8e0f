/*
 * Hosts the payment page for one charge and reports its outcome through PayApiImpl. onCreate reads
 * the pending ChargeInfo, builds the JSON handed to the page, and starts ChargeTask to place the
 * order. When the order comes back it loads the page URL into a full-screen WebView. The page
 * talks back through webViewListener, and native events such as keyboard, back key and WeChat
 * return are pushed into the page with callWebViewMethod. Outcome flags set along the way are read
 * once in finish(), which sends exactly one result callback and destroys the WebView.
 */
package com.ld.sdk.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ld.sdk.ActivityImpl;
import com.ld.sdk.PluginManager;
import com.ld.sdk.charge.api.ApiClient;
import com.ld.sdk.charge.api.IPayResultCallBack;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.entry.OrderBean;
import com.ld.sdk.charge.impl.AlipayImpl;
import com.ld.sdk.charge.listener.WebViewListener;
import com.ld.sdk.charge.ui.PayWebViewJs;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.charge.util.ScreenFitUtils;
import com.ld.sdk.common.util.SoftKeyBroadManager;
import com.ld.sdk.common.util.LdToastUitl;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeActivityImpl implements ActivityImpl {
    private Activity mActivity;
    private ChargeInfo chargeInfo;
    private OrderBean mOrderBean;
    private String payFailDesc;
    private String mOrderInfo;
    /**
     * Request code for the WeChat app launch; onActivityResult matches on it to know the user came
     * back from WeChat.
     */
    private int WECHAT_H5_RESULT = 8888;
    /**
     * Code reported on failure; it stays 1 except for order state -4.
     */
    private int payFailCode = 1;
    private boolean isPayFail;
    /**
     * Starts true, so a page that closes without reporting success or failure is reported as a
     * cancel (code 2) in finish().
     */
    private boolean isPayCancel = true;
    private boolean isPaySuccess;
    private WebView mPayWebView;
    private WebView mWxWebView;
    private JSONObject mPayInfoJson = new JSONObject();
    /**
     * Holds the app's order id until ChargeTask replaces it with the server's order id.
     */
    private String mOrderId = "";
    private Dialog mDialog;

    public void onCreate(final Activity activity, Bundle savedInstanceState) {
        mActivity=activity;
        mActivity.getWindow().getDecorView().setBackgroundColor(0);
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        chargeInfo = PayApiImpl.getInstance().getChargeInfo();
        // Without charge parameters there is nothing to order, so the activity finishes before any
        // layout or task is created and finish() reports the parameter error.
        if (chargeInfo == null) {
            isPayFail = true;
            payFailDesc = "支付参数错误";
            quitAll();
            return;
        }
        mOrderId = chargeInfo.orderId;
        // Runs before the task because loadWebView later overwrites appOrderId in this same JSON.
        loadData();
        // onPostExecute runs on the main thread after onCreate returns, so mPayWebView below
        // already exists when the page URL arrives.
        initChargeTask();
        //支付
        View payLayout = ResIdManger.getResLayout(mActivity, "ld_activity_charge");
        mActivity.setContentView(payLayout);

        //webView
        FrameLayout layoutParentView = (FrameLayout) ResIdManger.getResViewId(mActivity, "webview_layout", payLayout);
        // Built in code with the application context and added to the layout's FrameLayout, then
        // sized to the display's full pixel width and height.
        mPayWebView = new WebView(mActivity.getApplicationContext());  //通过代码动态添加WebView
        layoutParentView.addView(mPayWebView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) mPayWebView.getLayoutParams();
        webViewParams.width = displayMetrics.widthPixels;
        webViewParams.height = displayMetrics.heightPixels;
        mPayWebView.setLayoutParams(webViewParams);
        mPayWebView.setBackgroundColor(Color.parseColor("#00000000"));
        mSoftKeyBroadManager = new SoftKeyBroadManager(payLayout);
        mSoftKeyBroadManager.addSoftKeyboardStateListener(listener);
    }

    private SoftKeyBroadManager mSoftKeyBroadManager;
    /**
     * Forwards keyboard height to the page so it can shift its inputs, e.g. a 300px keyboard calls
     * WEBSDK.keyboardPopup(300), and closing sends 0.
     */
    private final SoftKeyBroadManager.SoftKeyboardStateListener listener = new SoftKeyBroadManager.SoftKeyboardStateListener() {
        @Override
        public void onSoftKeyboardOpened(int keyboardHeightInPx) {
            callWebViewMethod("keyboardPopup(" + keyboardHeightInPx + ")");
        }

        @Override
        public void onSoftKeyboardClosed() {
            callWebViewMethod("keyboardPopup(0)");
        }
    };

    /**
     * 获取订单
     */
    private void initChargeTask() {
        new ChargeTask().executeOnExecutor(Executors.newCachedThreadPool());

    }

    class ChargeTask extends AsyncTask<Integer, Void, String> {
        Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = LdDialogHelper.showProgress(mActivity, "正在获取订单", false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Returns null, which onPostExecute treats like a network failure.
            if (chargeInfo == null) return null;
            return ApiClient.getInstance().charge_place_an_order(chargeInfo);
        }

        @Override
        protected void onPostExecute(String data) {
            // Only dismisses while the activity is still alive, since the progress dialog belongs
            // to it.
            if (dialog != null && dialog.isShowing() && !mActivity.isFinishing())
                dialog.dismiss();
            if (data == null || "".equals(data)) {
                payFailDesc = "网络连接失败，请检查网络设置";
                isPayFail = true;
                mActivity.finish();
            } else {
                mOrderBean = ApiClient.getInstance().readJsonDataOrder(data);
                // A missing order, missing data or any code other than 200 fails with the server's
                // msg, or a fixed text when nothing was parsed.
                if (mOrderBean == null || mOrderBean.dataBean == null || mOrderBean.code != 200) {
                    payFailDesc = mOrderBean == null ? "服务器订单错误！" : mOrderBean.msg;
                    isPayFail = true;
                    mActivity.finish();
                    return;
                }
                // Any nonzero state fails the charge. Only -4 changes payFailCode; for example
                // state -3 keeps code 1 with the minor-limit text, and a state not listed here
                // leaves payFailDesc unset.
                if (mOrderBean.dataBean.state != 0) {
                    if (mOrderBean.dataBean.state == -4) {
                        payFailCode = -4;
                        payFailDesc = "请先完成实名认证后再充值";
                    } else if (mOrderBean.dataBean.state == -3) {
                        payFailDesc = "响应国家 \"青少年防沉迷\" 政策号召，对未成年人充值行为进行限制，您当前订单额度已超过限制！";
                    } else if (mOrderBean.dataBean.state == -2) {
                        payFailDesc = "创建订单失败";
                    }
                    isPayFail = true;
                    mActivity.finish();
                } else {
                    mOrderId = mOrderBean.dataBean.orderId;
                    // Only state 0 reaches the payment page, with the order id switched to the
                    // server's.
                    loadWebView(mOrderBean.dataBean.url);//加载支付web
                }
            }
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        try {
            mPayInfoJson.put("appId", "10000");
            mPayInfoJson.put("gameId", chargeInfo.gameId);
            mPayInfoJson.put("openUid", chargeInfo.uid);
            mPayInfoJson.put("mainChannelId", chargeInfo.channel);
            mPayInfoJson.put("subChannelId", chargeInfo.sunChannel);
            mPayInfoJson.put("amount", chargeInfo.amount);
            mPayInfoJson.put("appOrderId", chargeInfo.orderId);
            mPayInfoJson.put("productDesc", chargeInfo.productDesc);
            mPayInfoJson.put("productName", chargeInfo.productName);
            mPayInfoJson.put("payCurrency", "RMB");
            mPayInfoJson.put("source", "1");
            // Set by whether this library file exists on the device.
            mPayInfoJson.put("isLdPlayer", new File("/system/lib/libldutils.so").exists());
            mPayInfoJson.put("token", chargeInfo.token);
            mPayInfoJson.put("isYunGame", chargeInfo.isYunGame);
            mPayInfoJson.put("payHost", chargeInfo.payHost);
            mPayInfoJson.put("payH5Host", chargeInfo.payH5Host);
            mPayInfoJson.put("isHideLdBitPay", chargeInfo.isHideLdBitPay);
            mPayInfoJson.put("deviceId", chargeInfo.device_id);
            mPayInfoJson.put("appSdkVersion", chargeInfo.app_sdk_version);
            mPayInfoJson.put("originalGameId", chargeInfo.originalGameId);
            mPayInfoJson.put("phoneNumber", chargeInfo.mobile);
            mPayInfoJson.put("realName", chargeInfo.realName);
            mPayInfoJson.put("idCard", chargeInfo.idCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void quitAll() {
        mActivity.finish();
    }

    /***
     * 加载支付页
     */
    private void loadWebView(String url) {
        try {
            // Must happen before initWebView, which turns the JSON into a string once when it
            // builds PayWebViewJs.
            mPayInfoJson.put("appOrderId", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A non-empty payH5Host replaces the URL returned with the order.
        if (chargeInfo.payH5Host != null && !chargeInfo.payH5Host.equals("")) {
            url = chargeInfo.payH5Host;
        }
        initWebView(url);
    }

    /**
     * Callbacks the page triggers through PayWebViewJs; the first three set an outcome flag and
     * close the activity so finish() can report it.
     */
    private WebViewListener webViewListener = new WebViewListener() {
        @Override
        public void paySuccess(String orderInfo) {
            mOrderInfo = orderInfo;
            isPaySuccess = true;
            quitAll();
        }

        @Override
        public void payFail(String msg) {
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
        public void wxPay(String url, String referer) {//微信h5支付
            startWeChatH5Pay(url, referer);
        }

        @Override
        public void aliPay(String payInfo) {
            // Alipay failure closes the activity with the SDK's message, while a cancel only tells
            // the page, so the user stays on the payment page.
            new AlipayImpl(mActivity, payInfo, new IPayResultCallBack() {

                @Override
                public void paySuccess(String message) {
                }

                @Override
                public void payFail(String message) {
                    payFailDesc = message;
                    isPayFail = true;
                    quitAll();
                }

                @Override
                public void payCancel() {
                    callWebViewMethod("aliPayCancel()");
                }
            }).pay();
        }

        @Override
        public void douyinPay(String url, String referer) {
            // Logs only the URL's parts through buildPayUrlLog rather than the full URL.
            Log.w("ChargeActivityImpl", "douyinPay ignored in legacy activity: payUrl=" + buildPayUrlLog(url) + ", referer=" + buildPayUrlLog(referer));
        }

        @Override
        public void fuiouPay(String url) {
        }

        @Override
        public void jumpUserCenter(String from) {
            // Cleared so finish() sends no second callback after this one, which reports code 3
            // and an empty order id if no order was created.
            isPayCancel = false;
            PayApiImpl.getInstance().callBack(3, chargeInfo.uid,
                    mOrderBean == null ? "" : mOrderId, from, "支付取消", "");
            mActivity.finish();
        }

        @Override
        public void showLoading(boolean isShow, String msg) {
            // Any visible loading dialog is dismissed first, so at most one is shown; an empty
            // message falls back to the default text.
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            if (isShow) {
                mDialog = LdDialogHelper.showProgress(mActivity, msg.isEmpty() ? "加载中..." : msg, false);
            }
        }
    };

    /**
     * 通过WebView加载支付页面
     *
     * @param url 加载的URL地址。
     */
    private void initWebView(String url) {
        WebSettings webSettings = mPayWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口

        webSettings.setLightTouchEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不加载缓存内容
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//支持内容重新布局
        webSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能
        webSettings.setDatabaseEnabled(true);   //开启 database storage API 功能
        webSettings.setAllowFileAccess(true);  //设置可以访问文件
        webSettings.setSavePassword(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setBlockNetworkImage(false);//解决图片不显示
		webSettings.setUseWideViewPort(true);//调整到适合webview大小
        mPayWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);//开启硬件加速
        // Takes a string snapshot of mPayInfoJson, so later changes to the JSON do not reach the
        // page.
        final PayWebViewJs payWebViewJs = new PayWebViewJs(mActivity, mPayInfoJson.toString(), webViewListener);
        // Hosts the page may be served from, given to PayWebViewJs on every navigation.
        final List<String> payUrls = Arrays.asList(chargeInfo.payHost, chargeInfo.payH5Host, url);
        // The page reaches the bridge under the name AndroidSdk.
        mPayWebView.addJavascriptInterface(payWebViewJs, "AndroidSdk");
        mPayWebView.setWebViewClient(new WebViewClient() {
            // Every navigation is attached to the bridge first and then loaded in this same
            // WebView, so links never leave it.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                payWebViewJs.attach(webView, url, payUrls);
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
            }
        });
        mPayWebView.loadUrl(url);
    }

    /**
     * The back key is handed to the page's own handler rather than closing the activity directly.
     */
    public boolean onBackPressed() {
        //拦截返回键
        callWebViewMethod("onBackPressed()");
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WECHAT_H5_RESULT) {
            // After returning from WeChat, the page is asked to check payment status unless
            // success is already recorded.
            if (!isPaySuccess)
                callWebViewMethod("showWxCheckStatusModal()");
        }
    }

    public void onPause() {

    }

    public void onStop() {

    }

    /**
     * 执行JS代码
     *
     * @param methodName
     */
    private void callWebViewMethod(String methodName) {
        if (mPayWebView != null) {
            mPayWebView.evaluateJavascript("javascript:WEBSDK." + methodName, null);
        }
    }

    public void onDestroy() {
        // finish() may already have destroyed mPayWebView; closeDialog checks both WebViews for
        // null, so running after it is harmless.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        closeDialog();
        if (mSoftKeyBroadManager != null)
            mSoftKeyBroadManager.removeSoftKeyboardStateListener(listener);
    }

    /**
     * 微信H5支付
     *
     * @param url    加载的链接
     * @param referer 作为 Referer 请求头发送
     */
    private void startWeChatH5Pay(final String url, String referer) {
        // Shows a toast and stops when the WeChat check fails, so no WebView is created.
        if (!ScreenFitUtils.isWeixinAvilible(mActivity)) {
            LdToastUitl.ToastMessage(mActivity, "未安装微信");
            return;
        }
        // Any earlier WeChat WebView is destroyed so only one exists. This one is never added to
        // the layout and only follows redirects until a WeChat pay link appears.
        if (mWxWebView != null) mWxWebView.destroy();
        final WebView wxWebView = mWxWebView = new WebView(mActivity);
        WebSettings wxWebSettings = wxWebView.getSettings();
        wxWebSettings.setDomStorageEnabled(true);
        wxWebSettings.setJavaScriptEnabled(true);
        wxWebSettings.setDefaultTextEncodingName("UTF-8");
        wxWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        wxWebView.setWebChromeClient(new WebChromeClient());
        wxWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WeChat pay links are handed to the WeChat app; any other URL returns false so
                // this WebView loads it itself.
                return startWXPay(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Loads that hit an SSL error are cancelled instead of continuing.
                handler.cancel();
            }
        });
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // The referer from the page is sent as the Referer header of this first request.
        extraHeaders.put("Referer", referer);
        wxWebView.loadUrl(url, extraHeaders);
    }

    /**
     * Builds a log text with the scheme, host, path and only whether a query exists, so query
     * values are never written; null or empty gives "empty", and a parse error gives only the
     * length.
     */
    private String buildPayUrlLog(String url) {
        if (url == null || url.length() == 0) {
            return "empty";
        }
        try {
            Uri uri = Uri.parse(url);
            return "scheme=" + uri.getScheme()
                    + ", host=" + uri.getHost()
                    + ", path=" + uri.getPath()
                    + ", hasQuery=" + (uri.getQuery() != null);
        } catch (Throwable t) {
            return "invalid(length=" + url.length() + ")";
        }
    }

    //微信跳转
    private boolean startWXPay(String url) {
        // Only URLs with this prefix open WeChat, started for a result with WECHAT_H5_RESULT so
        // onActivityResult fires on return.
        if (url.startsWith("weixin://wap/pay?")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mActivity.startActivityForResult(intent, WECHAT_H5_RESULT);
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        String orderId = "";
        String uid = "";
        if (chargeInfo != null) {
            uid = chargeInfo.uid;
            orderId = chargeInfo.orderId;
        }
        // Exactly one callback is sent, with success first, then failure, then cancel: code 0,
        // payFailCode, or 2. The last argument is always the app's order id.
        if (isPaySuccess) {
            PayApiImpl.getInstance().callBack(0, uid, orderId == null ? "" : mOrderId, mOrderInfo, "支付成功", orderId);
        } else if (isPayFail) {
            PayApiImpl.getInstance().callBack(payFailCode, uid, mOrderId, "", payFailDesc, orderId);
        } else if (isPayCancel) {
            PayApiImpl.getInstance().callBack(2, uid, mOrderId, "", "支付取消", orderId);
        }
        // Cleanup runs here as well as in onDestroy, so the listener is removed and the WebView
        // destroyed as soon as the activity starts finishing.
        if (mSoftKeyBroadManager != null)
            mSoftKeyBroadManager.removeSoftKeyboardStateListener(listener);
        if (mPayWebView != null) {
            mPayWebView.destroy();
            mPayWebView = null;
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {

    }

    @Override
    public void onTouchEvent(MotionEvent event) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * 替换插件的asset Resources
     * @param resources Resources
     * @return Resources
     */
    @Override
    public Resources getResources(Resources resources) {
        // Plugin resources replace the host's when PluginManager has them.
        Resources r = PluginManager.getInstance().getResources();
        if(r != null){
            resources = r;
        }

        // A font scale other than 1, e.g. 1.3, resets the whole configuration to defaults, so
        // system font size does not resize the layout.
        if (resources.getConfiguration().fontScale != 1) {//非默认值
            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * 替换插件的asset AssetManager
     * @param am AssetManager
     * @return AssetManager
     */
    @Override
    public AssetManager getAssets(AssetManager am) {
        // Returns the plugin AssetManager when present, otherwise the host's.
        AssetManager assetManager = PluginManager.getInstance().getAssetManager();
        if(assetManager != null){
            return assetManager;
        }
        return am;
    }

    /**
     * 将公共DexClassLoader提供给插件dex过程
     * @param classLoader ClassLoader
     * @return ClassLoader
     */
    @Override
    public ClassLoader getClassLoader(ClassLoader classLoader) {
        // Returns the plugin class loader when present, otherwise the one passed in.
        ClassLoader dexClassLoader = PluginManager.getInstance().getDexClassLoader();
        if(dexClassLoader != null){
            return dexClassLoader;
        }
        return classLoader;
    }

    @Override
    public Resources.Theme getTheme(Resources.Theme theme) {
        return theme;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    private void closeDialog() {
        if (mPayWebView != null) {
            mPayWebView.destroy();
            mPayWebView = null;
        }
        if (mWxWebView != null) {
            mWxWebView.destroy();
            mWxWebView = null;
        }
    }

    @Override
    public Configuration onConfigurationChanged(Configuration configuration) {
        return configuration;
    }

}
