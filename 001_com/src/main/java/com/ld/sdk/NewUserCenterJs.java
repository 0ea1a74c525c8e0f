/*
 * Bridges JavaScript in the user-center web view to SDK account, payment, storage and device
 * functions. It lets the page close itself, log out, bind or unbind a third-party account, read
 * session and device data, keep key-value strings, open pages, manage saved accounts and start a
 * payment. Calls that change UI or account state are posted to the handler from UserAccountMgr, so
 * they run later on that handler's thread and return nothing to the page. Calls that return a
 * value either compute it on the calling thread or, like getAllAccount, block until the posted
 * work has finished. Payment builds a ChargeInfo from the page's arguments plus session data,
 * reports the request, opens the pay UI and routes the result code to reports and UI actions.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.api.LoginActivityListener;
import com.ld.sdk.account.api.VerifyIdCardListener;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.ui.dlg.VerifyRealNameDialog;
import com.ld.sdk.account.ui.floatingball.FlyingBall;
import com.ld.sdk.account.utils.FileUtil;
import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.listener.PayListener;
import com.ld.sdk.common.tools.pref.UserPreference;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.report.DataReportMgr;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class NewUserCenterJs {
    private Context mContext;
    /**
     * Written by the posted task in getAllAccount and read once its latch opens; a failed read
     * leaves the previous value, or null if none was ever stored, to be returned.
     */
    private String mAllAccount;
    /**
     * Computed once in the constructor, so an install made later is not reflected by the
     * no-argument isInstallApp.
     */
    private boolean isInstallApp;

    public NewUserCenterJs(Context context) {
        this.mContext = context;
        // True when LdUtils.isLdPlayer() says so, or when getVersionCode returns anything other
        // than 0.
        this.isInstallApp = LdUtils.isLdPlayer() || LdUtils.getVersionCode(this.mContext) != 0;
    }

    /**
     * 关闭webView
     */
    @JavascriptInterface
    public void closeWindow() {
        // Posted rather than run inline because bridge calls arrive off the handler's thread; the
        // dialog closes after this method has already returned.
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().closeUserCenterDialog();
            }
        });
    }

    /**
     * 退出登录
     */
    @JavascriptInterface
    public void exitLogin() {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Logout runs before the dialog closes here, while accountCancellation and
                // modifyPassword close first; each caller passes its own code to logoutPage (2
                // here, 4, 90 and 5 elsewhere).
                AccountApiImpl.getInstance().logoutPage(2);
                UserAccountMgr.getInstance().closeUserCenterDialog();
            }
        });
    }

    /**
     * 注销
     */
    @JavascriptInterface
    public void accountCancellation() {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().closeUserCenterDialog();
                AccountApiImpl.getInstance().logoutPage(4);
            }
        });
    }

    /**
     * 密码修改完成 退出登录
     */
    @JavascriptInterface
    public void modifyPassword(boolean isModify) {
        // isModify is never read, so every call logs the user out and shows the re-login toast.
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().closeUserCenterDialog();
                AccountApiImpl.getInstance().logoutPage(90);
                LdToastUitl.ToastMessage(mContext, "密码已修改，请重新登录");
            }
        });
    }

    /**
     * 绑定三方
     *
     * @param type 三方类型
     */
    @JavascriptInterface
    public void bindQQWX(final String type) {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The activity is fetched from UserAccountMgr when the task runs, not when the
                // page made the call.
                WXQQLoginMgr.getInstance().onWXQQBind(UserAccountMgr.getInstance().getActivity(), type);
            }
        });
    }

    /**
     * 解绑三方
     *
     * @param type 三方类型
     */
    @JavascriptInterface
    public void unBindQQWX(final String type) {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AccountApiImpl.getInstance().webUnBindQQWX(type);
            }
        });
    }

    /**
     * 上报获取 header
     *
     * @param body
     */
    @JavascriptInterface
    public String getSignHeader(String body) {
        // Runs synchronously on the bridge thread and returns the signed header straight to the
        // page.
        return AccountApiImpl.getInstance().getSignHeader(body);
    }

    /**
     * 上报获取 body
     *
     * @param param
     */
    @JavascriptInterface
    public String getSignBody(String param) {
        // Same synchronous pass-through as getSignHeader, here for the request body.
        return AccountApiImpl.getInstance().getSignBody(param);
    }

    /**
     * 获取用户信息
     */
    @JavascriptInterface
    public String getUserInfo() {
        // Remains empty if any step below throws, so the page receives either complete JSON or an
        // empty string.
        String userInfo = "";
        try {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            // The session is serialized with Gson and reparsed as a JSONObject so that extra keys
            // can sit beside its own fields; HTML escaping is off so characters like < and = stay
            // literal. A null session serializes to "null", the JSONObject constructor then
            // throws, and the result is empty.
            String sessionInfo = gson.toJson(AccountApiImpl.getInstance().getCurSession());
            JSONObject jsonObject = new JSONObject(sessionInfo);
            // put replaces any session field with the same key, so the values added here take
            // precedence.
            jsonObject.put("gameId", AccountApiImpl.getInstance().getGameId());
            jsonObject.put("channelId", AccountApiImpl.getInstance().getChannelId());
            jsonObject.put("sunChannelId", AccountApiImpl.getInstance().getSunChannelId());
            jsonObject.put("gameName", LdUtils.getAppName(mContext));
            jsonObject.put("isLdPlayer", LdUtils.isLdPlayer());
            jsonObject.put("sdkVersionName", "2.5.40");
            jsonObject.put("sdkVersionCode", "2540");
            jsonObject.put("androidVersionCode", Build.VERSION.SDK_INT);
            jsonObject.put("androidVersionName", Build.VERSION.RELEASE);
            jsonObject.put("phoneModel", Build.MODEL);
            jsonObject.put("phoneBrand", Build.MANUFACTURER);
            // Screen size comes from UserAccountMgr rather than from mContext's display metrics.
            jsonObject.put("screenWidth", UserAccountMgr.getInstance().getWidthPixels());
            jsonObject.put("screenHeight", UserAccountMgr.getInstance().getHeightPixels());
            jsonObject.put("mnqVersion", FileUtil.getMnqVersion(mContext));
            jsonObject.put("mnqOpenId", FileUtil.getMnqOpenId(mContext));
            userInfo = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userInfo;
    }

    /**
     * 登录
     */
    @JavascriptInterface
    public void onLogin() {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure to start the activity is printed and swallowed, so the page gets
                    // no signal.
                    Intent loginIntent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(loginIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 保存本地数据
     *
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void saveLocalData(String key, String value) {
        // Writes on the bridge thread into the same preference store that getLocalData reads, so
        // getLocalData returns whatever was last saved here under a key.
        UserPreference.getUserPreference().setPrefString(mContext, key, value);

    }

    /**
     * 读取本地数据
     *
     * @param key
     */
    @JavascriptInterface
    public String getLocalData(String key) {
        // Returns "" for a key that was never saved.
        return UserPreference.getUserPreference().getPrefString(mContext, key, "");
    }

    /**
     * 跳转原生页面
     *
     * @param appUrl       安卓跳转路径
     * @param appParameter 安卓h5参数
     * @param appBrowser   是否使用系统浏览器
     */
    @JavascriptInterface
    public void jumpPage(String appUrl, String appParameter, boolean appBrowser) {
        // How appUrl, appParameter and appBrowser are interpreted is left entirely to
        // LdUtils.toAndroidPage.
        LdUtils.toAndroidPage(mContext, appUrl, appParameter, appBrowser);
    }

    @JavascriptInterface
    public void jumpAndroidWeb(String url) {
        // Always passes "1" and false to intentBrowser; only url comes from the page.
        LdUtils.intentBrowser(mContext, "1", url, false);
    }

    @JavascriptInterface
    public boolean isInstallApp() {
        // Returns the flag cached in the constructor, whereas the overload below looks up a named
        // package on each call.
        return isInstallApp;
    }

    /**
     * 是否安装某应用
     */
    @JavascriptInterface
    public boolean isInstallApp(String packageName) {
        // Starts true and is cleared only for an empty name or when the package manager throws
        // NameNotFoundException; for example "" gives false without any lookup.
        boolean install = true;
        if (TextUtils.isEmpty(packageName)) {
            install = false;
        } else {
            PackageManager pm = mContext.getPackageManager();
            try {
                // The returned PackageInfo is discarded, because only whether the lookup throws
                // matters.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                install = false;
            }
        }
        return install;
    }

    /**
     * 复制到剪贴板
     *
     * @param content 要复制的内容
     */
    @JavascriptInterface
    public void copy(final String content) {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    // "text" is only the clip's label; content is what lands on the clipboard.
                    ClipData clip = ClipData.newPlainText("text", content);
                    clipboardManager.setPrimaryClip(clip);
                }
            }
        });
    }

    /**
     * 显示悬浮球上的红点
     */
    @JavascriptInterface
    public void displayRedDot() {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                FlyingBall.getInstance().displayRedDot();
            }
        });
    }

    /**
     * 隐藏悬浮球上的红点
     */
    @JavascriptInterface
    public void hideRedDot() {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                FlyingBall.getInstance().hideRedDot();
            }
        });
    }

    @JavascriptInterface
    public String getAllAccount() {
        // 投递到 handler 读取账号列表，等待读取完成后返回结果
        final CountDownLatch read = new CountDownLatch(1);
        // The read runs on the handler's thread, and the latch makes this bridge call wait until
        // that task has counted down.
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    List<PublicUserInfo> allUser = AccountFileSystem.getInstance().getUserAccountList(mContext);
                    mAllAccount = gson.toJson(allUser);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Counting down in finally releases the waiting caller even when reading or
                    // serializing throws.
                    read.countDown();
                }
            }
        });
        try {
            read.await();
        } catch (InterruptedException e) {
            // When interrupted, the flag is restored and whatever mAllAccount holds at that moment
            // is returned, possibly before the task has written it.
            Thread.currentThread().interrupt();
        }
        return mAllAccount;
    }

    /**
     * 删除账号
     */
    @JavascriptInterface
    public void deleteAccount(final String userName) {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Queued like the other account operations; the page is not told whether a user
                // with that name existed.
                AccountFileSystem.getInstance().deleteUser(mContext, userName);
            }
        });
    }

    /**
     * 切换账号
     */
    @JavascriptInterface
    public void switchAccounts(final String account) {
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // 切换账号
                DataReportMgr.getInstance().generateTraceId();
                DataReportMgr.getInstance().loginSwitch(true, true);
                UserAccountMgr.getInstance().setSwitchAccountsUserName(account);
                AccountApiImpl.getInstance().logoutPage(5);
                UserAccountMgr.getInstance().closeUserCenterDialog();
            }
        });
    }

    @JavascriptInterface
    public void onPay(String orderNo, String amount, String productName, String productId,
                      String productDes, String channel, String sunChannel,
                      String gameId, String roleId, String roleName, String appSecret) {
        // Assembled on the bridge thread, so the session values below are read at call time, not
        // when the pay UI later runs.
        final ChargeInfo chargeInfo = new ChargeInfo();
        chargeInfo.channel = channel;
        chargeInfo.sunChannel = sunChannel;
        chargeInfo.gameId = gameId;
        // equals is called on gameId directly, so it must be non-null. For every other id, a null
        // or empty appSecret from the page falls back to the SDK's app key.
        if (gameId.equals("10086")) {
            chargeInfo.appSecret = "YOUR_DEMO_APP_SECRET";
        }else {
            if(appSecret==null||appSecret.equals("")){
                chargeInfo.appSecret = AccountApiImpl.getInstance().getAppKey();
            } else {
                chargeInfo.appSecret = appSecret;
            }
        }
        chargeInfo.orderId = orderNo;
        chargeInfo.amount = amount;
        chargeInfo.productId = productId;
        chargeInfo.productDesc = productDes;
        chargeInfo.productName = productName;
        chargeInfo.roleId = roleId;
        chargeInfo.roleName = roleName;
        chargeInfo.serverId = "23";
        chargeInfo.serverName = "阿里云";
        chargeInfo.payHost = ApiConfig.getInstance().getPayHost();
        chargeInfo.payH5Host = ApiConfig.getInstance().getPayH5Host();
        // getCurSession is called again for each field and must return a non-null session for the
        // payment to start.
        chargeInfo.uid = AccountApiImpl.getInstance().getCurSession().sessionId;
        chargeInfo.username = AccountApiImpl.getInstance().getCurSession().userName;
        chargeInfo.token = AccountApiImpl.getInstance().getUserToken();
        chargeInfo.deviceId = AccountApiImpl.getInstance().getNewDeviceId();
        chargeInfo.isYunGame = UserAccountMgr.getInstance().isYunGame();
        chargeInfo.device_id = AccountApiImpl.getInstance().getDeviceId();
        chargeInfo.app_sdk_version = Integer.parseInt("2540");
        chargeInfo.originalGameId = AccountApiImpl.getInstance().getGameId();
        chargeInfo.mobile = AccountApiImpl.getInstance().getCurSession().mobile;
        chargeInfo.realName = AccountApiImpl.getInstance().getCurSession().realName;
        chargeInfo.idCard = AccountApiImpl.getInstance().getCurSession().cardId;
        
        // 发起支付前：上报 sdk_pay_request（发起支付，无结果字段，仅请求行为）
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Reported with an empty result field. Because it is posted, it may run after
                // showPay below has already opened.
                DataReportMgr.getInstance().payReport("sdk_pay_request",
                        AccountApiImpl.getInstance().getCurSession().sessionId,
                        "leibi_pay", "");
            }
        });
        
        // showPay is called directly on the bridge thread. All handling of its callback is
        // reposted to the handler.
        PayApiImpl.getInstance().showPay(UserAccountMgr.getInstance().getActivity(), chargeInfo, new PayListener() {
            @Override
            public void callback(int code, String payUid, String billNo, final String data, final String desc) {
                // Failure reporting and the UI branch below are independent. Code 1, or a desc
                // containing the network-failure text, is reported as fail with payUid rather than
                // the session id. The same call still goes through the branch below: code 1 with
                // desc "x" reports fail and then toasts "x".
                UserAccountMgr.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 失败：上报 sdk_pay_request（结果字段 fail），包含失败原因
                        // 两种失败情况：
                        // 1. 错误码为1
                        // 2. errdesc包含"网络连接失败"
                        if (code == 1) {
                            // 错误码是1，上报失败
                            DataReportMgr.getInstance().payReport("sdk_pay_request", payUid,
                                    "leibi_pay", "fail",
                                    buildPayFailReportExtra(chargeInfo, code, desc));
                        } else if (desc != null && desc.contains("网络连接失败")) {
                            // errdesc包含"网络连接失败"，也上报失败
                            DataReportMgr.getInstance().payReport("sdk_pay_request", payUid,
                                    "leibi_pay", "fail",
                                    buildPayFailReportExtra(chargeInfo, code, desc));
                        }
                        
                        // data is inserted into the JavaScript call without quoting, so it must
                        // already be a valid expression such as a JSON object.
                        if (code == 0) {
                            // 显示气泡
                            UserAccountMgr.getInstance().showBubble();
                            // 刷新 web 乐币信息
                            UserAccountMgr.getInstance().callWebViewMethod("refreshLdWallet("+data+")");
                        } else if (code == 3) {
                            // 弹出提示窗
                            UserAccountMgr.getInstance().createPopWindow(data);
                        } else if (code == -4) {
                            // 拉起实名验证
                            UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                                @Override
                                public void listener(Activity activity) {
                                    // The verification result is ignored; the dialog is only
                                    // shown.
                                    new VerifyRealNameDialog(activity, new VerifyIdCardListener() {
                                        @Override
                                        public void callback(int verifyCode, String message, boolean isAdult) {

                                        }
                                    }, false);
                                }
                            });
                        } else {
                            // Every unlisted code, including 1, ends here and toasts desc.
                            LdToastUitl.ToastMessage(mContext, desc);
                        }
                    }
                });
            }
        });

    }
    
    /**
     * 构建支付失败上报的extra字段
     *
     * @param chargeInfo 充值信息
     * @param errCode 错误码
     * @param errDesc 错误描述
     * @return 包含失败原因的JSONObject
     */
    private JSONObject buildPayFailReportExtra(ChargeInfo chargeInfo, int errCode, String errDesc) {
        // A key is added only when its value is non-null and non-empty. For example, orderId "A1",
        // amount "" and errDesc null give just callback_code and app_order_id.
        JSONObject extra = new JSONObject();
        try {
            // 添加错误码
            extra.put("callback_code", errCode);
            // 添加错误描述（失败原因）
            if (errDesc != null && !errDesc.isEmpty()) {
                extra.put("fail_reason", errDesc);
            }
            // 添加充值信息中的关键字段
            if (chargeInfo != null) {
                if (chargeInfo.orderId != null && !chargeInfo.orderId.isEmpty()) {
                    extra.put("app_order_id", chargeInfo.orderId);
                }
                if (chargeInfo.amount != null && !chargeInfo.amount.isEmpty()) {
                    extra.put("amount", chargeInfo.amount);
                }
                if (chargeInfo.productId != null && !chargeInfo.productId.isEmpty()) {
                    extra.put("product_id", chargeInfo.productId);
                }
                if (chargeInfo.payWay != null && !chargeInfo.payWay.isEmpty()) {
                    extra.put("pay_way", chargeInfo.payWay);
                }
            }
        } catch (Exception e) {
            // If a put fails, the error is printed and the partly filled object is still returned.
            e.printStackTrace();
        }
        return extra;
    }
}
