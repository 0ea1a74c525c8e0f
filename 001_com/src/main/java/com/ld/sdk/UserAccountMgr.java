/*
 * Keeps one process-wide object that holds the SDK's account and user-center state: the host
 * activity and screen size, a shared WebView for the user center, a second WebView for messages,
 * the login activity used to host dialogs, and the listeners that receive login results.
 * setActivity should run first, because it sets the application context, creates the main-looper
 * handler and registers the broadcast receivers that later calls depend on. WebView creation is
 * always moved onto the main thread. Several entry points post work through the shared handler
 * with delays, so that a WebView or login activity exists before it is used. Broadcasts for
 * logout, opening the user center and request failures lead back into callbackLogin,
 * createPopWindow and the report manager.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.api.LoginActivityListener;
import com.ld.sdk.account.api.result.BubbleBean;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.QQWXLoginInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LdBitListener;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.listener.RequestCallback;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.listener.WxQQLoginListener;
import com.ld.sdk.account.ui.dlg.MsgWebViewDialog;
import com.ld.sdk.account.ui.floatingball.FlyingBall;
import com.ld.sdk.common.downloader.DisplayInWindowListener;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.SpUtils;
import com.ld.sdk.report.DataReportMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Only getInstance is synchronized and no field is guarded by a lock; WebView and dialog work is
 * posted to the main looper by the methods themselves.
 */
public class UserAccountMgr {
    private static UserAccountMgr instance;

    /**
     * Together with mShowTime, this holds the last uid accepted by initMsgWebView, so a repeat
     * call for the same uid within 10 seconds is ignored.
     */
    private String mUid;
    private long mShowTime;

    private Context mContext;
    private Activity mActivity;
    private Handler mHandler;
    private LoginListener mLoginListener;
    private WxQQLoginListener mQQWXLoginListener;
    private AccountInfo mAccountInfo;
    private Activity mLoginActivity;
    private WebView mWebView;
    /**
     * The user-center dialog. It is replaced by a new instance whenever it is missing or not
     * showing, and its visibility drives isShowPopWindow and closeUserCenterDialog.
     */
    private NewUserCenter window;

    private int mWidthPixels;
    private int mHeightPixels;
    /**
     * Counts the 100 ms polls spent waiting for a freshly started login activity; it is reset to
     * zero on success or after 30 polls.
     */
    private int mCount = 0;
    /**
     * Rises each time getLoginActivity hands out the login activity and falls on each
     * closeLoginActivity; the activity is finished only while this is below 2.
     */
    private int mDialogCount = 0;
    private boolean isHighResolution = false;//是否是高分辨率
    private boolean isBigDpi = false;// 是否是大分辨率
    private boolean isCheckProtocol;//是否需要验证协议
    public boolean isFirstLogin = true;

    public int getWidthPixels() {
        return mWidthPixels;
    }

    public int getHeightPixels() {
        return mHeightPixels;
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * The application context is preferred for mContext, so receivers and WebViews created later
     * are not tied to this activity. A null activity is ignored and leaves all state unchanged.
     */
    public void setActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        this.mActivity = activity;
        Context appContext = activity.getApplicationContext();
        mContext = appContext != null ? appContext : activity;
        // The handler and receivers are set up before the usability check, so they exist even when
        // the activity is already finishing; in that case the screen metrics keep their previous
        // values (0 on first use).
        ensureMainHandler();
        registerReceiver();
        if (!isActivityUsable(activity)) {
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mWidthPixels = displayMetrics.widthPixels;
        mHeightPixels = displayMetrics.heightPixels;
        // A width of 1920 or more marks high resolution. For example, 1920x1080 in landscape
        // qualifies, but the same screen in portrait (width 1080) does not. Neither flag is ever
        // reset to false by a later call.
        if (displayMetrics.widthPixels >= 1920) {
            isHighResolution = true;
        }
        // densityDpi 320 is the xhdpi bucket, so xhdpi and denser screens set isBigDpi.
        if (displayMetrics.densityDpi >= 320) {
            this.isBigDpi = true;
        }
    }

    //是否是云游戏
    private boolean isYunGame = false;

    public boolean checkYunGame() {
        // Whether this marker file exists on external storage decides the flag. The result is
        // cached and returned by isYunGame until checkYunGame runs again.
        isYunGame = new File(Environment.getExternalStorageDirectory() + "/ldsdk/ld_yun_game").exists();
        return isYunGame;
    }

    public boolean isYunGame() {
        return isYunGame;
    }

    /**
     * Unlike setActivity, this only swaps the reference; the context, receivers and screen metrics
     * stay as they were.
     */
    public void replaceActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Off the main thread the WebView is created asynchronously, so the first call there returns
     * null. A later call returns the instance once the posted initWebView has run.
     */
    public WebView getWebView() {
        if (mWebView == null) {
            if (isMainThread()) {
                initWebView();
            } else {
                ensureMainHandler();
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initWebView();
                        }
                    });
                }
            }
        }
        return mWebView;
    }

    /**
     * Creation is deferred by 500 ms; loadWebView relies on this by waiting 600 ms before it uses
     * the view it has just requested.
     */
    public void initUserWebView() {
        ensureMainHandler();
        if (mHandler == null) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWebView();
            }
        }, 500);
    }

    /**
     * Does nothing until setActivity has provided mContext. Off the main thread it reposts itself
     * to the main handler, and the null check below then prevents a second instance from being
     * created.
     */
    private void initWebView() {
        if (mContext == null) {
            return;
        }
        if (!isMainThread()) {
            ensureMainHandler();
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initWebView();
                    }
                });
            }
            return;
        }
        if (mWebView != null) {
            return;
        }
        try {
            // From Android P a WebView data directory cannot be shared between processes. A
            // secondary process, whose name differs from the package name, therefore gets its own
            // suffix, and this must happen before the first WebView is built in that process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = LdUtils.getProcessName(mContext);
                if (processName != null && !mContext.getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
            mWebView = new WebView(mContext);
            FocusHighlightHelper.disableDefaultFocusHighlight(mWebView);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Explicit pixel sizes override MATCH_PARENT with the metrics captured in setActivity;
            // if setActivity never reached the metrics step, both are 0.
            layoutParams.width = mWidthPixels;
            layoutParams.height = mHeightPixels;
            mWebView.setLayoutParams(layoutParams);
            setWebViewAttribute(mWebView);
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Page scripts see NewUserCenterJs under the name AndroidSdk; the message WebView uses
            // the same name for a different object.
            mWebView.addJavascriptInterface(new NewUserCenterJs(mContext), "AndroidSdk");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the user-center and message WebViews, so both get the same settings, navigation
     * handling and chrome client.
     */
    public void setWebViewAttribute(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setBlockNetworkImage(false);//解决图片不显示
        webSettings.setBlockNetworkLoads(false);
        webSettings.setUseWideViewPort(true);
        // Remote debugging is a global WebView switch, turned on only when LdUtils.isDebug returns
        // true for the context.
        if (LdUtils.isDebug(mContext)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }
        });
        // Although plain file access is enabled above, file-scheme pages may not read other files
        // or cross-origin content.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    /**
     * Loads the user-center URL on first use and reloads it on later calls. With an existing view
     * the work runs after 10 ms. Otherwise the view's creation is scheduled through
     * initUserWebView (500 ms), and the work waits 600 ms so the view normally exists by then.
     */
    public void loadWebView() {
        ensureMainHandler();
        if (mHandler == null) {
            return;
        }
        int delayMillis = 10;
        if (mWebView == null) {
            initUserWebView();
            delayMillis = 600;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fallback for when the delayed creation has not run or has failed; this runnable
                // runs on the handler's looper, and if that is the main thread, initWebView
                // creates the view at once.
                if (mWebView == null) {
                    initWebView();
                }
                if (mWebView == null) {
                    return;
                }
                String url = mWebView.getUrl();
                // A view that has never loaded has no URL, so this separates a first load from a
                // refresh; an empty configured URL leaves the view blank.
                if (url == null || url.isEmpty()) {
                    String userCenterUrl = ApiConfig.getInstance().getUserCenterUrl();
                    if (userCenterUrl == null || userCenterUrl.isEmpty()) {
                        return;
                    }
                    mWebView.loadUrl(userCenterUrl);
                } else {
                    mWebView.reload();
                }
            }
        }, delayMillis);
    }

    /**
     * Prefixes call with the page's WEBSDK object; for example, "onShow()" runs
     * javascript:WEBSDK.onShow(). The argument must already be valid script. Nothing happens
     * before the WebView exists, and the result is discarded.
     */
    public void callWebViewMethod(String call) {
        if (mWebView != null) {
            String js = "javascript:WEBSDK." + call;
            mWebView.evaluateJavascript(js, null);
        }
    }

    /**
     * Rebuilds the message WebView for uid, tearing down any earlier view and dialog first. Calls
     * for the same uid within 10000 ms of the last accepted call are ignored: a call at t=0 and
     * another at t=9 s do nothing the second time, while a different uid, or t=10 s, rebuilds.
     */
    public void initMsgWebView(String uid) {
        if (mUid != null && mUid.equals(uid) && System.currentTimeMillis() - mShowTime < 10000) {
            return;
        }
        // The timestamp is refreshed only on accepted calls, so the 10 s window counts from the
        // last rebuild.
        mShowTime = System.currentTimeMillis();
        mUid = uid;

        unInitMsgWebView();
        mMsgWebView = new WebView(mContext);
        FocusHighlightHelper.disableDefaultFocusHighlight(mMsgWebView);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = mWidthPixels;
        layoutParams.height = mHeightPixels;
        mMsgWebView.setLayoutParams(layoutParams);
        setWebViewAttribute(mMsgWebView);
        mMsgWebView.addJavascriptInterface(new NewMsgJs(mContext), "AndroidSdk");
        mMsgWebView.loadUrl(ApiConfig.getInstance().getMsgHost());
    }

    //释放消息用的webview
    public void unInitMsgWebView() {
        if (mMsgWebViewDialog != null && mMsgWebViewDialog.isShowing()) {
            mMsgWebViewDialog.dismiss();
        }
        mMsgWebViewDialog = null;
        if (mMsgWebView != null) {
            mMsgWebView.destroy();
            mMsgWebView = null;
        }
    }

    private MsgWebViewDialog mMsgWebViewDialog;
    private WebView mMsgWebView;
    /**
     * Set by the first request-failure report and never cleared here, so later failure broadcasts
     * are dropped for the life of this instance.
     */
    private boolean isReported = false;

    /**
     * Acts only when the message view exists and has no parent, so a view already inside a dialog
     * is not added twice. The dialog is built later, on the login activity obtained
     * asynchronously, and isBackKeyCloseWindow is passed to it unchanged.
     */
    public void showMsgWebView(boolean isBackKeyCloseWindow) {
        if (mMsgWebView != null && mMsgWebView.getParent() == null) {
            if (mMsgWebViewDialog != null && mMsgWebViewDialog.isShowing()) {
                mMsgWebViewDialog.dismiss();
            }
            getLoginActivity(new LoginActivityListener() {
                @Override
                public void listener(Activity activity) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    mMsgWebViewDialog = new MsgWebViewDialog(activity, mMsgWebView, isBackKeyCloseWindow);
                }
            });
        }
    }

    public boolean isBigDpi() {
        return this.isBigDpi;
    }

    public boolean isHighResolution() {
        return isHighResolution;
    }


    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Looks up the login activity after the default delay of 300 ms.
     */
    public void getLoginActivity(final LoginActivityListener listener) {
        getLoginActivity(listener, 300);
    }

    /**
     * Hands a live login activity to listener after time ms. If none is available, it starts
     * LoginActivity on the create-activity page and polls every 100 ms, up to 30 times (about 3
     * s), for setLoginActivity to supply one. After that it starts over with a 1 ms delay, so the
     * listener is retried with no end instead of failing. Each delivery increments mDialogCount,
     * which closeLoginActivity decrements.
     */
    public void getLoginActivity(final LoginActivityListener listener, int time) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLoginActivity != null && !mLoginActivity.isFinishing()) {
                    mDialogCount++;
                    listener.listener(mLoginActivity);
                } else {
                    try {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.putExtra("pageId", LoginActivityImpl.OPERATE_CREATE_ACTIVITY);
                        intent.putExtra("url", "");
                        // NEW_TASK is needed because mContext is normally the application context,
                        // not an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mLoginActivity != null && !mLoginActivity.isFinishing() && !mLoginActivity.isDestroyed()) {
                                    // mCount is shared by every pending wait, so it is reset here,
                                    // ready for the next one.
                                    mCount = 0;
                                    mDialogCount++;
                                    listener.listener(mLoginActivity);
                                } else if (mCount < 30) {
                                    mCount++;
                                    getHandler().postDelayed(this, 100);
                                } else {
                                    mCount = 0;
                                    getLoginActivity(listener, 1);
                                }
                            }
                        };
                        getHandler().post(runnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getLoginActivity(listener, 1);
                            }
                        }, 1000);
                    }
                }
            }
        }, time);
    }

    private boolean mIsNeedCloseActivity = true;

    /**
     * When false, closeLoginActivity never finishes the login activity and only lowers the dialog
     * count.
     */
    public void setLoginActivityStatus(boolean status) {
        mIsNeedCloseActivity = status;
    }

    /**
     * Finishes the login activity only when closing is allowed and fewer than two dialogs are
     * using it. For example, with mDialogCount at 2 the first close only lowers it to 1, and the
     * second close finishes the activity and lowers it to 0. The count is decremented whether or
     * not an activity is present.
     */
    public void closeLoginActivity() {
        Log.d("AccountMgr", "closeLoginActivity()");
        if (mLoginActivity != null && !mLoginActivity.isFinishing()) {
            if (mIsNeedCloseActivity && mDialogCount < 2) {
                mLoginActivity.finish();
            }
        }
        mDialogCount--;
    }

    /**
     * The polling in getLoginActivity waits for this to be set to a live, not-finishing activity.
     */
    public void setLoginActivity(Activity loginActivity) {
        this.mLoginActivity = loginActivity;
    }

    /**
     * Creates the single instance on first use; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized UserAccountMgr getInstance() {
        if (instance == null) {
            instance = new UserAccountMgr();
        }
        return instance;
    }


    //设置回调
    public void setLoginListener(LoginListener listener) {
        this.mLoginListener = listener;
    }

    public void setQQWXLoginListener(WxQQLoginListener listener) {
        this.mQQWXLoginListener = listener;
    }

    //向外回调登录结果
    public void callbackLogin(int code, String msg, Session session) {
        mQQWXLoginListener = null;
        if (mLoginListener != null) {
            mLoginListener.callback(code, msg, session);
        }
    }


    //qq/微信登录
    public void onLogin(final QQWXLoginInfo info, final int reportTaskId) {
        AccountApiImpl.getInstance().qqWxLogin(info, new LoginListener() {

            @Override
            public void callback(int code, String message, Session session) {
                if (code == 2 && mLoginListener != null) {
                    mLoginListener.callback(code, message, session);
                } else {
                    if (info.loginType.equals("wx") || info.loginType.equals("qq")) {
                        DataReportMgr.getInstance().endTask(mActivity, reportTaskId, code == 1000 || code == 3002 ? null : message);
                    }
                    if (mQQWXLoginListener != null) {
                        // Any type other than wx is reported as qq, including types that skipped
                        // the report task above.
                        String loginType = info.loginType.equals("wx") ? "wechat" : "qq";
                        mQQWXLoginListener.callback(loginType, code, message, session);
                    }
                }
            }
        });
    }

    /**
     * Wraps the verification-code request in a report task, which ends with no message on code
     * 1000 and with the message otherwise; requestListener may be null.
     */
    public void waitCode(String phone, VerifyCodeType type, final RequestListener requestListener) {
        int reportTaskId = DataReportMgr.getInstance().beginTask("ldsdk_on_click", "获取验证码");
        AccountApiImpl.getInstance().waitCode(phone, type, new RequestListener() {
            @Override
            public void callback(int code, String message) {
                DataReportMgr.getInstance().endTask(mActivity, reportTaskId, code == 1000 ? null : message);
                if (requestListener != null) {
                    requestListener.callback(code, message);
                }
            }
        });
    }

    /**
     * Callers waiting for an LD bit result; a caller added while a query is in flight receives
     * whichever response arrives next.
     */
    private List<LdBitListener> ldBitListeners;

    /**
     * Adds listener only once (a duplicate by equals is skipped) and starts a new query on every
     * call. Each response goes to every listener still in the list, but removes only the listener
     * of the call that started that query, so a listener from overlapping calls is notified once
     * per response that finds it still in the list.
     */
    public void getLdBitNum(LdBitListener listener) {
        if (ldBitListeners == null) {
            ldBitListeners = new ArrayList<>();
        }
        if (!ldBitListeners.contains(listener)) {
            ldBitListeners.add(listener);
        }
        AccountApiImpl.getInstance().getLdBitNum(new LdBitListener() {
            @Override
            public void ldBit(int code, String desc, String discountDesc, String ldBit, String ldPay, int ldTask, String jump) {
                for (LdBitListener l : ldBitListeners) {
                    if (l != null) {
                        l.ldBit(code, desc, discountDesc, ldBit, ldPay, ldTask, jump);
                    }
                }
                ldBitListeners.remove(listener);
            }
        });
    }

    public void setIsCheckProtocol(boolean isCheckProtocol) {
        this.isCheckProtocol = isCheckProtocol;
    }

    public boolean getIsCheckProtocol() {
        return isCheckProtocol;
    }

    /**
     * actionId is sent as a decimal string; for example, 5 becomes "5".
     */
    public void onFunnel(int actionId, String data, RequestListener listener) {
        AccountApiImpl.getInstance().onFunnel(String.valueOf(actionId), data, listener);
    }

    /**
     * Page opened when createPopWindow() is called with no type; showBubble sets it to the
     * bubble's type.
     */
    private String mJumpType;

    public void setJumpType(String type) {
        this.mJumpType = type;
    }

    public void createPopWindow() {
        createPopWindow(mJumpType);
    }

    /**
     * One-shot callback run once the user-center attempt ends, whether the dialog was dismissed,
     * never shown, or could not be shown.
     */
    private Runnable mMsgDialogResumeCallback;

    /**
     * Shows the user-center dialog for a logged-in user, first moving the page to type when one is
     * given. Every path that does not end in a showing dialog calls notifyMsgDialogResume, and so
     * does the dismiss listener, so a registered resume callback fires at most once per attempt.
     * The work is posted to the handler because it touches the WebView and the dialog.
     */
    public void createPopWindow(final String type) {

        if (!AccountApiImpl.getInstance().isLogin()) {
            notifyMsgDialogResume();
            return;
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        FlyingBall.getInstance().hideRedDot();
                        if (type != null && !type.isEmpty()) {
                            // JSONObject.quote turns type into a quoted, escaped string literal;
                            // for example, home becomes toPage("home").
                            callWebViewMethod("toPage(" + JSONObject.quote(type) + ")");
                        }
                        callWebViewMethod("onShow()");
                        // A dialog that is still showing is reused. Otherwise a new NewUserCenter
                        // is built for mActivity, and the check below treats a dialog that is not
                        // showing after construction as a failure.
                        if (window == null || !window.isShowing()) {
                            window = new NewUserCenter(mActivity);
                        }
                        if (window != null && window.isShowing()) {
                            LdSdkManger.getInstance().hideFlowView(mActivity);
                            // On dismiss the floating view is restored, the page goes back home,
                            // and a reopen_dialog_broadcast limited to this package is sent. The
                            // finally block makes the resume callback run even if one of these
                            // steps throws.
                            window.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    try {
                                        LdSdkManger.getInstance().showFloatView(mActivity);
                                        callWebViewMethod("backHome()");
                                        if (mContext != null) {
                                            Intent intent = new Intent();
                                            intent.setPackage(mContext.getPackageName());
                                            intent.setAction("reopen_dialog_broadcast");
                                            mContext.sendBroadcast(intent);
                                        }
                                    } finally {
                                        notifyMsgDialogResume();
                                    }
                                }
                            });
                        } else {
                            notifyMsgDialogResume();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        notifyMsgDialogResume();
                    }
                }
            });
        } else {
            notifyMsgDialogResume();
        }
    }

    /**
     * Replaces any pending callback; only the last one set before the attempt ends will run.
     */
    public void setMsgDialogResumeCallback(Runnable runnable) {
        mMsgDialogResumeCallback = runnable;
    }

    /**
     * Takes and clears the callback before running it, so it runs at most once even when several
     * end paths fire. It always runs on the main thread: directly when the caller is already
     * there, posted otherwise.
     */
    private void notifyMsgDialogResume() {
        final Runnable callback = mMsgDialogResumeCallback;
        mMsgDialogResumeCallback = null;
        if (callback == null) {
            return;
        }
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.run();
            } else {
                new Handler(Looper.getMainLooper()).post(callback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a handler on the calling thread's looper only when none exists yet; setActivity and
     * ensureMainHandler normally create it on the main looper first.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.myLooper());
        }
        return mHandler;
    }

    /**
     * True when no user-center dialog is showing, which is the case where createPopWindow builds a
     * new one.
     */
    public boolean isShowPopWindow() {
        return window == null || !window.isShowing();
    }

    /**
     * Dismissing fires the dismiss listener, which runs the resume callback. When a dialog exists
     * but is hidden, the callback is run here instead; with no dialog at all, nothing happens.
     */
    public void closeUserCenterDialog() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        } else if (window != null) {
            notifyMsgDialogResume();
        }
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.mAccountInfo = accountInfo;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public boolean isActivityAvailable() {
        return mActivity != null && !mActivity.isFinishing();
    }

    /**
     * Cached agreement flag shared by the getters and setters below and by hideFloat;
     * saveEmpowerStatus writes it too, though it stores under a different key.
     */
    private boolean isCheck;

    /**
     * Reads the stored value on every call and does not use the isCheck cache.
     */
    public boolean getEmpowerStatus(Context context) {
        return SpUtils.getBooleanValue(context, "saveUserServiceAgreement");
    }

    public void saveEmpowerStatus(Context context, boolean isCheck) {
        SpUtils.setBooleanValue(context, "saveUserServiceAgreement", isCheck);
        this.isCheck = isCheck;
    }

    /**
     * Reads preferences only while the cache is false. Once true, the cache stays true in memory
     * until a setter stores false, while a stored false is read again on every call.
     */
    public boolean getUserEmpowerStatus(Context context) {
        if (!isCheck) {
            isCheck = SpUtils.getBooleanValue(context, "saveServiceAgreement");
        }
        return isCheck;
    }

    public void saveUserEmpowerStatus(Context context, boolean isCheck) {
        SpUtils.setBooleanValue(context, "saveServiceAgreement", isCheck);
        this.isCheck = isCheck;
    }

    public boolean getReportUserEmpowerStatus(Context context) {
        return SpUtils.getBooleanValue(context, "reportServiceAgreement");
    }

    /**
     * Only ever stores true; nothing here clears the report flag.
     */
    public void saveReportUserEmpowerStatus(Context context) {
        SpUtils.setBooleanValue(context, "reportServiceAgreement", true);
    }

    /**
     * Returns the cache without reading preferences, so it stays false until a getter, a setter or
     * hideFloat has set it.
     */
    public boolean checkUserEmpowerStatus() {
        return isCheck;
    }

    /**
     * Changes only the in-memory flag and leaves preferences as they were.
     */
    public void setUserEmpowerStatus(boolean isCheck) {
        this.isCheck = isCheck;
    }

    private String mSwitchAccountsUserName = null;

    public void setSwitchAccountsUserName(String userName) {
        this.mSwitchAccountsUserName = userName;
    }

    public String getSwitchAccountsUserName() {
        return mSwitchAccountsUserName;
    }

    /**
     * Starts LoginActivity on the pick-picture page from mActivity; if no activity is set, the
     * resulting exception is caught and only logged.
     */
    public void chosePic() {
        try {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            intent.putExtra("pageId", LoginActivityImpl.OPERATE_CHOSE_PIC);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //广播接收者：退出登录、打开用户中心、请求失败上报
    private GameLogoutBroadcast mGameLogoutBroadcast;
    private ShowUserCenterBroadcast mShowUserCenterBroadcast;
    private RequestFailBroadcast mRequestFailBroadcast;

    /**
     * Each receiver is registered once per instance, and the null checks let setActivity run again
     * without a second registration. From Android 14 an export flag is passed: the logout receiver
     * is not exported, so only this app can trigger it, while the user-center and failure
     * receivers accept broadcasts from other apps.
     */
    private void registerReceiver() {
        if (mGameLogoutBroadcast == null) {
            mGameLogoutBroadcast = new GameLogoutBroadcast();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ld_exit_login");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mContext.registerReceiver(mGameLogoutBroadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mGameLogoutBroadcast, intentFilter);
            }
        }
        if (mShowUserCenterBroadcast == null) {
            mShowUserCenterBroadcast = new ShowUserCenterBroadcast();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ld.show.user.center");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mContext.registerReceiver(mShowUserCenterBroadcast, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mShowUserCenterBroadcast, intentFilter);
            }
        }
        if (mRequestFailBroadcast == null) {
            mRequestFailBroadcast = new RequestFailBroadcast();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ld.request.server.fail");
            intentFilter.addAction("ld.invoke.toVoidUser");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mContext.registerReceiver(mRequestFailBroadcast, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mRequestFailBroadcast, intentFilter);
            }
        }
    }

    /**
     * Each reference is cleared after unregistering, so a later setActivity registers fresh
     * receivers.
     */
    public void unRegisterReceiver() {
        if (mContext != null && mGameLogoutBroadcast != null) {
            mContext.unregisterReceiver(mGameLogoutBroadcast);
            mGameLogoutBroadcast = null;
        }
        if (mContext != null && mShowUserCenterBroadcast != null) {
            mContext.unregisterReceiver(mShowUserCenterBroadcast);
            mShowUserCenterBroadcast = null;
        }
        if (mContext != null && mRequestFailBroadcast != null) {
            mContext.unregisterReceiver(mRequestFailBroadcast);
            mRequestFailBroadcast = null;
        }
    }

    /**
     * Turns the logout broadcast into a login callback with no session; a missing code extra
     * defaults to 2, and desc may be null.
     */
    public class GameLogoutBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    int code = intent.getIntExtra("code", 2);
                    String desc = intent.getStringExtra("desc");
                    callbackLogin(code, desc, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the user center at the page extra. A missing extra gives null and a missing intent
     * gives an empty string; both skip the toPage step.
     */
    public class ShowUserCenterBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String page = intent != null ? intent.getStringExtra("page") : "";
            createPopWindow(page);
        }
    }

    /**
     * Server-failure reports are sent only for the first non-empty description in the process,
     * while to-void-user reports are sent for every non-empty stack trace.
     */
    public class RequestFailBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("ld.request.server.fail")) {
                String errorDesc = intent.getStringExtra("error_desc");
                if (errorDesc == null || errorDesc.isEmpty() || isReported) {
                    return;
                }
                isReported = true;
                DataReportMgr.getInstance().requestFailReport("sdk_request_failed", errorDesc);
            } else if (intent != null && intent.getAction().equals("ld.invoke.toVoidUser")) {
                String errorDesc = intent.getStringExtra("stack_trace_string");
                if (errorDesc == null || errorDesc.isEmpty()) {
                    return;
                }
                DataReportMgr.getInstance().requestFailReport("sdk_to_void_user", errorDesc);
            }
        }
    }


    //隐藏用户中心浮标
    private boolean hideFloat = false;

    /**
     * Sets the hide flag for good on this instance and, when the named system library file exists,
     * also marks the user agreement as accepted in memory.
     */
    public void hideFloat() {
        hideFloat = true;
        File file = new File("/system/lib/libldutils.so");
        if (file.exists()) {
            isCheck = true;
        }
    }

    public boolean isHideFloat() {
        return hideFloat;
    }

    private DisplayInWindowListener mDisplayInWindowListener;//弹窗是否在当前窗口展示的监听

    public void setDisplayInWindowListener(DisplayInWindowListener listener) {
        mDisplayInWindowListener = listener;
    }

    /**
     * Forwards status to the last listener set; with none set, the call is dropped.
     */
    public void setDisplayInWindowStatus(boolean status) {
        if (mDisplayInWindowListener != null) {
            mDisplayInWindowListener.listener(status);
        }
    }

    /**
     * Unlike getHandler, this binds a new handler to the main looper, so WebView work posted
     * through it runs on the main thread whichever thread asks.
     */
    private void ensureMainHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Id and type of the last bubble shown by showBubble; zero and null until one is shown.
     */
    private int mBubbleId;
    private String mBubbleType;

    public int getBubbleId() {
        return mBubbleId;
    }

    public String getBubbleType() {
        return mBubbleType;
    }

    /**
     * Fetches a bubble and, unless its frequency rule suppresses it, records its id and type,
     * stores the current LdUtils.getDate value under the bubble id, reports the view and shows the
     * content on the floating ball. Frequency limits apply only to type "11"; other types are
     * shown every time.
     */
    public void showBubble() {
        AccountApiImpl.getInstance().getBubble(new RequestCallback<BubbleBean>() {
            @Override
            public void callback(BubbleBean result) {
                if (result != null) {
                    if (result.type != null && result.type.equals("11")) {
                        //0 只提醒一次
                        if (result.frequency == 0) {
                            // Any non-zero stored value means this bubble id was shown before, so
                            // a frequency-0 bubble is suppressed from then on.
                            long value = SpUtils.getLongValue(mContext, "" + result.bubbleId);
                            if (value != 0) {
                                return;
                            }
                        }
                        //1 每天提醒一次
                        if (result.frequency == 1) {
                            long value = SpUtils.getLongValue(mContext, "" + result.bubbleId);
                            long date = LdUtils.getDate(System.currentTimeMillis());
                            // Shown again only once the current getDate value exceeds the stored
                            // one by at least 1; for example, stored 100 with current 100
                            // suppresses it, and current 101 shows it.
                            if (value != 0 && (date - value) < 1) {
                                return;
                            }
                        }
                    }
                    mBubbleId = result.bubbleId;
                    mBubbleType = result.type;
                    // The stored value is overwritten on every show, for every type, so later
                    // frequency checks compare against the most recent show.
                    SpUtils.setLongValue(mContext, "" + result.bubbleId, LdUtils.getDate(System.currentTimeMillis()));
                    DataReportMgr.getInstance().bubbleReport("sdk_bubble_browse", mBubbleId, mBubbleType);
                    FlyingBall.getInstance().showCouponTips(result.content);
                    // Makes the next createPopWindow() call with no argument open the page named
                    // by this bubble's type.
                    UserAccountMgr.getInstance().setJumpType(result.type);
                }

            }
        });
    }


}
