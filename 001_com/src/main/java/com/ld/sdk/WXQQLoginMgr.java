/*
 * Starts a QQ or WeChat login or account binding by launching a login activity hosted in one of
 * two store packages. If neither package has that activity, or the installed one is too old, it
 * shows an install or update dialog instead. onWXQQLogin stores the activity, type, flag and
 * listener on the singleton, registers a broadcast receiver and begins a report task.
 * startLoginActivity then launches the activity for result. Results arrive two ways: weChatQQLogin
 * handles the activity result intent, and a broadcast with action ld_qq_wx_empower carries JSON
 * account data. The receiver turns that data into a login or a bind call, then unregisters itself.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import com.google.gson.Gson;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.LoginActivityListener;
import com.ld.sdk.account.api.result.LDQInfoResult;
import com.ld.sdk.account.entry.info.QQWXLoginInfo;
import com.ld.sdk.account.listener.RequestCallback;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.dlg.AppUpdateDialog;
import com.ld.sdk.account.ui.dlg.InstallLoginApkDialog;
import com.ld.sdk.account.ui.dlg.UpdateLdStoreDialog;
import com.ld.sdk.account.utils.ProviderUtils;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.report.DataReportMgr;

public class WXQQLoginMgr {

    public final static String QQ_LOGIN = "qq";
    public final static String WX_LOGIN = "wx";
    /**
     * Class name of the login activity; it is looked up first in LD_STORE_PACKAGE, then in
     * LD_APP_STORE_PACKAGE.
     */
    public final static String QQ_WX_LOGIN_APK = "com.android.accountmanager.LoginActivity";
    public final static String LD_STORE_PACKAGE = "com.android.flysilkworm";
    public final static String LD_APP_STORE_PACKAGE = "com.ld.phonestore";

    /**
     * Created lazily in getInstance; all flow state lives here, so each new call overwrites the
     * previous call's activity, type and listener.
     */
    private static WXQQLoginMgr instance;

    private Activity mActivity;
    private void setActivity(Activity activity){
        this.mActivity = activity;
    }
    private String mLoginType;
    private void setLoginType(String loginType){
        this.mLoginType = loginType;
    }
    private View.OnClickListener mListener;
    private void setListener(View.OnClickListener listener){
        this.mListener = listener;
    }
    /**
     * Sent to the login activity as the isLogin extra; onWXQQBind passes false, which makes the
     * receiver bind instead of log in.
     */
    private boolean isLogin;

    /**
     * Request code passed to startActivityForResult when the login activity is launched.
     */
    public static final int START_LD_LOGIN = 1123;
    public static final int INSTALL_LOGIN_APK = 8888;

    private InstallLoginApkDialog installLoginApkDialog;
    /**
     * Set by beginTask only for qq or wx types, otherwise it keeps an earlier value; endTask uses
     * it on failure and onLogin receives it on success.
     */
    private int reportTaskId;

    /**
     * Blocks double launches; set in startLoginActivity and cleared after 2000 ms or when
     * weChatQQLogin receives a result.
     */
    private boolean isLoggingIn;

    private Context mContext;
    private void setContext(Context context){
        this.mContext = context;
    }

    /**
     * synchronized so two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized WXQQLoginMgr getInstance(){
        if (instance == null) {
            instance = new WXQQLoginMgr();
        }
        return instance;
    }

    private QqWxBindBroadcast mQqWxBindBroadcast;

    /**
     * Keeps the context used to register so that unRegisterReceiver unregisters through the same
     * context.
     */
    private void registerReceiver(Context context){
        setContext(context);
        mQqWxBindBroadcast = new QqWxBindBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ld_qq_wx_empower");
        // 在Android 14或更高版本上动态注册接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and later, a receiver registered at runtime must declare whether it is
            // exported; RECEIVER_EXPORTED lets broadcasts sent by other apps reach it.
            mContext.registerReceiver(mQqWxBindBroadcast, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mQqWxBindBroadcast, filter);
        }
    }

    /**
     * Does nothing when no receiver is registered; clearing the field makes the next onWXQQLogin
     * register a fresh one.
     */
    public void unRegisterReceiver(){
        if(mContext != null && mQqWxBindBroadcast != null) {
            mContext.unregisterReceiver(mQqWxBindBroadcast);
            mQqWxBindBroadcast = null;
        }
    }

    /**
     * Repeats the last request using the activity, type, flag and listener stored by the previous
     * call.
     */
    public void onWXQQLogin(){
        onWXQQLogin(mActivity,mLoginType,isLogin,mListener);
    }

    /**
     * Reuses the stored listener and passes isLogin false, so the receiver calls bindQQ or bindWX
     * instead of onLogin.
     */
    public void onWXQQBind(Activity activity,String loginType){
        onWXQQLogin(activity,loginType,false,mListener);
    }

    public void onWXQQLogin(final Activity activity, final String loginType, final boolean isLogin, final View.OnClickListener listener) {
        try {
            // The receiver unregisters itself after one broadcast and nulls this field, so every
            // new flow registers again here.
            if(mQqWxBindBroadcast == null) {
                registerReceiver(activity.getApplicationContext());
            }
            setActivity(activity);
            setLoginType(loginType);
            setListener(listener);
            this.isLogin = isLogin;

            if(loginType.equals(QQ_LOGIN) || loginType.equals(WX_LOGIN)) {
                String taskType = loginType.equals(QQ_LOGIN) ? "ldsdk_qq_login" : "ldsdk_wechat_login";
                String taskName = loginType.equals(QQ_LOGIN) ? "QQ登录" : "微信登录";
                reportTaskId = DataReportMgr.getInstance().beginTask(taskType, taskName);
            }

            final Intent intent = new Intent();
            intent.putExtra("isLogin",isLogin);
            intent.setClassName(LD_STORE_PACKAGE, QQ_WX_LOGIN_APK);
            // First choice is the login activity inside LD_STORE_PACKAGE, used when the system can
            // resolve it.
            if(activity.getPackageManager().resolveActivity(intent, 0) != null) {
                final int versionCode = ProviderUtils.getLdStoreVersion(activity);
                // A version of 0 is treated as unknown and the activity still launches; for
                // example, 33309 shows the update dialog, while 33310 or 0 launches.
                if(versionCode != 0 && versionCode < 33310){
                    UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                        @Override
                        public void listener(Activity activity) {
                            new AppUpdateDialog(activity,"需要更新游戏中心");
                        }
                    });
                } else {
                    startLoginActivity(intent);
                }
            } else {
                // Fallback path: fetches the required version from the server asynchronously, then
                // tries LD_APP_STORE_PACKAGE on the same intent, which keeps the isLogin extra.
                AccountApiImpl.getInstance().getLDQVersionInfo(new RequestCallback<LDQInfoResult>() {
                    @Override
                    public void callback(final LDQInfoResult result) {
                         if(result != null){
                             intent.setClassName(LD_APP_STORE_PACKAGE, QQ_WX_LOGIN_APK);
                             if(activity.getPackageManager().resolveActivity(intent,0) == null){
                                 // Neither package has the login activity, so the user is prompted
                                 // to install it using the fetched info.
                                 showInstallDialog(result);
                             } else {
                                 if(result.forceUpdate){
                                     long ldqVersionCode = LdUtils.getVersionCode(activity);
                                     // Checked only when forceUpdate is set, and an installed
                                     // version of 0 skips it; for example, installed 120 against a
                                     // required 125 shows the update dialog.
                                     if(ldqVersionCode == 0 || ldqVersionCode >= result.version_code) {
                                         startLoginActivity(intent);
                                     } else {
                                         UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                                             @Override
                                             public void listener(Activity activity) {
                                                 new AppUpdateDialog(activity,"需要更新雷电圈");
                                             }
                                         });
                                     }
                                 } else {
                                     startLoginActivity(intent);
                                 }
                             }
                         } else {
                             // A null result means the version info could not be fetched; only a
                             // toast is shown and nothing is launched.
                             LdToastUitl.ToastMessage(activity,"获取第三方登录插件信息失败！");
                         }
                    }
                });
            }
        }catch (Exception e){
            // Any exception is printed and swallowed, so the caller never sees an error from this
            // call.
            e.printStackTrace();
        }
    }

    private void showInstallDialog(final LDQInfoResult result){
        // Prevents stacking a second install dialog; a later launch in startLoginActivity
        // dismisses this one.
        if(installLoginApkDialog == null || !installLoginApkDialog.isShowing()) {
            UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                @Override
                public void listener(Activity activity) {
                    installLoginApkDialog = new InstallLoginApkDialog(activity);
                    installLoginApkDialog.showDialog(result);
                }
            });
        }
    }

    private void startLoginActivity(Intent intent){
        // A second tap inside the 2000 ms window only shows a toast, and only while the activity
        // is still alive.
        if(isLoggingIn){
            if(mActivity != null && !mActivity.isFinishing()
                    && !mActivity.isDestroyed()){
                LdToastUitl.ToastMessage(mActivity,"正在启动，请勿重复点击");
            }
            return;
        }
        isLoggingIn = true;
        //防止未响应的情况下一直无法点击QQ和微信按钮
        UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isLoggingIn = false;
            }
        },2000);
        // Game, channel and package extras are added just before launch, so they reflect
        // AccountApiImpl's values at that moment.
        intent.putExtra("login_type",mLoginType);
        intent.putExtra("game_id", AccountApiImpl.getInstance().getGameId());
        intent.putExtra("channel_id",AccountApiImpl.getInstance().getChannelId());
        intent.putExtra("sun_channel_id",AccountApiImpl.getInstance().getSunChannelId());
        intent.putExtra("appSecret", AccountApiImpl.getInstance().getAppKey());
        intent.putExtra("packageName", mActivity.getPackageName());
        intent.putExtra("isNew",true);
        intent.putExtra("isNewVersion",true);
        intent.setPackage(mActivity.getPackageName());
        mActivity.startActivityForResult(intent, START_LD_LOGIN);
        // Once the login activity has launched, any open install prompt is no longer needed and is
        // closed.
        if(installLoginApkDialog != null && installLoginApkDialog.isShowing()){
            installLoginApkDialog.dismiss();
        }
    }

    public void weChatQQLogin(final Intent data){
        try{
            // Cleared first, so the buttons are re-enabled even when reading data throws, for
            // example when data is null, which the catch absorbs.
            isLoggingIn = false;
            // When the extra is missing, -2 is used, which lands in the reporting branch without
            // calling setWXQQLoginResult.
            int code = data.getIntExtra("code", -2);
            String message = data.getStringExtra("desc");
            boolean isNewVersion = data.getBooleanExtra("isNewVersion", false);
            // 登录模块未返回 isNewVersion 时提示更新
            if ((code == 1 || code == 0) && !isNewVersion) {
                UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                    @Override
                    public void listener(Activity activity) {
                        new UpdateLdStoreDialog(activity);
                    }
                });
            } else {
                // Any type other than "wx" is reported as qq.
                String loginType = mLoginType.equals("wx") ? "wechat" : "qq";
                // A desc containing the cancel text is reported as cancel; anything else,
                // including a null desc, is reported as fail.
                String loginResult = message != null && message.contains("取消登录") ? "cancel" : "fail";
                DataReportMgr.getInstance().loginReport("sdk_login_result", loginType, loginResult, "");
                // Only code -1 ends the report task and sends the user back through the listener.
                if (code == -1) {
                    setWXQQLoginResult(message);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ends the report task with the message, then clicks a throwaway View tagged
     * OPERATE_JUMP_ACCOUNT_LOGIN so the stored listener can branch on that tag; the toast appears
     * only when a listener exists.
     */
    private void setWXQQLoginResult(String message){
        DataReportMgr.getInstance().endTask(mActivity, reportTaskId, message);
        if(mListener != null) {
            View v = new View(mActivity);
            v.setTag(LoginActivityImpl.OPERATE_JUMP_ACCOUNT_LOGIN);
            v.setOnClickListener(mListener);
            v.performClick();
            LdToastUitl.ToastMessage(mActivity,message);
        }
    }

    /**
     * An inner non-static class, so onReceive reads the manager's current reportTaskId.
     */
    public class QqWxBindBroadcast extends BroadcastReceiver{
        @Override
        public void onReceive(final Context context, Intent intent) {
            try{
                if(intent != null){
                    String result = intent.getStringExtra("resultData");
                    // A missing or empty resultData skips all processing, but the receiver still
                    // unregisters below.
                    if(result != null && !result.equals("")){
                        QQWXLoginInfo info = new Gson().fromJson(result, QQWXLoginInfo.class);
                        // The broadcast's own isLogin extra, defaulting to false, decides between
                        // login and binding.
                        if(intent.getBooleanExtra("isLogin",false)){
                            UserAccountMgr.getInstance().onLogin(info,reportTaskId);
                        } else {
                            RequestListener listener = new RequestListener() {
                                @Override
                                public void callback(int code, String msg) {
                                    // Code 1000 counts as success; msg becomes the argument of the
                                    // bindSuccess call made in the web view.
                                    if(1000 == code)
                                    {
                                        UserAccountMgr.getInstance().callWebViewMethod("bindSuccess("+ msg +")");
                                        LdToastUitl.ToastMessage(context, "绑定成功");
                                    } else {
                                        LdToastUitl.ToastMessage(context, msg);
                                    }
                                }
                            };
                            // Any loginType other than qq is bound as WeChat, which sends appId
                            // instead of the nickname and portrait.
                            if(info.loginType.equals(QQ_LOGIN)){
                                AccountApiImpl.getInstance().bindQQ(info.openId,info.nickName,info.portraitUrl,listener);
                            } else {
                                AccountApiImpl.getInstance().bindWX(info.openId,info.appId,listener);
                            }
                        }
                    }
                }
                // Runs after every broadcast, even one with null or empty data, so each
                // registration handles exactly one result.
                unRegisterReceiver();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
