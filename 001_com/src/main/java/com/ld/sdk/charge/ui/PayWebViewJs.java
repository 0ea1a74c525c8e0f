/*
 * Exposes a payment web page's JavaScript to native code under the name AndroidSdk. attach() adds
 * or removes the bridge on each load, depending on whether the URL's host matches one of the
 * payment page hosts. Methods that report results or start a payment flow post onto mHandler and
 * forward to the WebViewListener. Query methods such as getPayInfo, the install checks, the local
 * data store and getSignBody answer directly on the calling thread.
 */
package com.ld.sdk.charge.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ld.sdk.charge.http.PayNetApi;
import com.ld.sdk.charge.listener.WebViewListener;
import com.ld.sdk.charge.util.ScreenFitUtils;

import java.io.File;
import java.util.List;

public class PayWebViewJs {

    private final String mPayInfo;
    private final Context mContext;
    final WebViewListener mWebViewListener;
    /**
     * Uses the looper of the thread that built this object. JavaScript bridge calls arrive on a
     * different thread, so callbacks are posted here to run back on that thread.
     */
    private final Handler mHandler;

    private Dialog mLoadingDialog;
    /**
     * SharedPreferences file used by both saveLocalData and getLocalData.
     */
    private static final String FILE_NAME = "PayWebViewData";

    public PayWebViewJs(Context context, String payInfo, WebViewListener webViewListener) {
        mContext = context;
        mPayInfo = payInfo;
        mWebViewListener = webViewListener;
        mHandler = new Handler(Looper.myLooper());
    }

    /**
     * 只有支付页自己的域名能用 AndroidSdk：跳到其他站点前摘掉，回到支付页时再挂上
     *
     * @param url     将要加载的地址
     * @param payUrls 支付页的地址（payHost、payH5Host、服务端给的支付页）
     */
    public void attach(WebView webView, String url, List<String> payUrls) {
        // A null URL gives a null host, which never matches, so the bridge is removed. Only hosts
        // are compared, ignoring case; scheme, port and path are ignored, and null entries in
        // payUrls are skipped.
        String host = url == null ? null : Uri.parse(url).getHost();
        for (String payUrl : payUrls) {
            if (host != null && payUrl != null && host.equalsIgnoreCase(Uri.parse(payUrl).getHost())) {
                webView.addJavascriptInterface(this, "AndroidSdk");
                return;
            }
        }
        // Reached when no payment host matched, including when the URL is null.
        webView.removeJavascriptInterface("AndroidSdk");
    }

    @JavascriptInterface
    public String getPayInfo() {
        return mPayInfo;
    }

    @JavascriptInterface
    public void paySuccess(String jsonInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // closeLoadingDialog posts again, so the loading indicator is hidden after the
                // listener callback has run. The same order holds in payFail and payCancel.
                closeLoadingDialog();
                mWebViewListener.paySuccess(jsonInfo);
            }
        });
    }

    @JavascriptInterface
    public void payFail(String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeLoadingDialog();
                mWebViewListener.payFail(msg);
            }
        });
    }

    @JavascriptInterface
    public void payCancel() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeLoadingDialog();
                mWebViewListener.payCancel();
            }
        });
    }

    @JavascriptInterface
    public void jumpUserCenter(String type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebViewListener.jumpUserCenter(type);
            }
        });
    }


    @JavascriptInterface
    public void wxPay(String url, String referer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebViewListener.wxPay(url, referer);
            }
        });
    }

    @JavascriptInterface
    public void douyinPay(String url, String referer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebViewListener.douyinPay(url, referer);
            }
        });
    }

    @JavascriptInterface
    public void aliPay(String orderInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebViewListener.aliPay(orderInfo);
            }
        });
    }


    @JavascriptInterface
    public void fuiouPay(String url, String other) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebViewListener.fuiouPay(url);
            }
        });
    }

    @JavascriptInterface
    public boolean isLdPlayer() {
        // Reports only whether this fixed library path exists on the device.
        File file = new File("/system/lib/libldutils.so");
        return file.exists();
    }

    @JavascriptInterface
    public void saveLocalData(String key, String value) {
        SharedPreferences.Editor prefEditor = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        prefEditor.putString(key, value);
        // apply() writes to disk in the background, so getLocalData sees the value at once even
        // before it is persisted.
        prefEditor.apply();
    }

    @JavascriptInterface
    public String getLocalData(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A missing key yields an empty string rather than null.
        return pref.getString(key, "");
    }

    @JavascriptInterface
    public boolean checkInstallWx() {
        return ScreenFitUtils.isWeixinAvilible(mContext);
    }

    @JavascriptInterface
    public boolean checkInstallAliPay() {
        return ScreenFitUtils.isInstallAliPay(mContext);
    }

    @JavascriptInterface
    public boolean isInstallApp(String pkgName) {
        // Null or empty names, and names that are only whitespace, return false before any lookup.
        if (mContext == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }

        String target = pkgName.trim();
        if (TextUtils.isEmpty(target)) {
            return false;
        }

        // Tries several lookups in turn and returns true on the first that succeeds; each failure
        // is swallowed so the next check still runs.
        PackageManager pm = mContext.getPackageManager();
        try {
            pm.getApplicationInfo(target, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }

        try {
            pm.getPackageInfo(target, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }

        try {
            // This is non-null only for a package that has a launcher activity.
            if (pm.getLaunchIntentForPackage(target) != null) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }

        boolean isDouyinPackage = "com.ss.hm.ugc.aweme".equals(target);
        // Only the two listed package names get the extra launcher-intent and scheme checks. Any
        // other name that failed the lookups above returns false.
        boolean shouldResolveByIntent = "com.ss.android.ugc.aweme".equals(target) || isDouyinPackage;
        if (shouldResolveByIntent) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(target);
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }

            // 通过抖音支付相关的 scheme 判断是否可跳转
            String[] schemes = new String[]{"dypay1128", "snssdk1128", "ttcjpay", "dypay8663"};
            // If any one of these schemes resolves to an activity, the package counts as
            // installed, even if that activity belongs to a different package than target.
            for (String scheme : schemes) {
                try {
                    Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://"));
                    uriIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // MATCH_DEFAULT_ONLY limits the match to activities that accept the default
                    // category, which startActivity needs.
                    ResolveInfo schemeInfo = pm.resolveActivity(uriIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (schemeInfo != null) {
                        return true;
                    }
                } catch (RuntimeException ignored) {
                }
            }

            // com.ss.hm.ugc.aweme 默认视为已安装
            if (isDouyinPackage) {
                return true;
            }
        }

        return false;
    }

    @JavascriptInterface
    public String getSignBody(String json) {
        // Signing is delegated to PayNetApi, and its result goes back to the page synchronously.
        return PayNetApi.getInstance().getSignHeader(json);
    }

    @JavascriptInterface
    public void showLoading(String tips) {
        // Shows the loading indicator with the page's text; closeLoading hides it again.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebViewListener.showLoading(true,tips);
                }
            });
        }
    }

    @JavascriptInterface
    public void outLog(String tag, String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Logs at debug level under the tag the page supplies.
                Log.d(tag, msg);
            }
        });
    }

    @JavascriptInterface
    public void closeLoading() {
        // Called on the JavaScript thread, but the hide itself is posted to mHandler.
        closeLoadingDialog();
    }

    /**
     * Hides loading by calling showLoading(false, ""). It always posts, so callers on any thread
     * reach the listener on mHandler's thread.
     */
    void closeLoadingDialog() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebViewListener.showLoading(false,"");
                }
            });
        }
    }
}
