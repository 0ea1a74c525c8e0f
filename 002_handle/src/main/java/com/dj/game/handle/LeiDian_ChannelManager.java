/*
 * Connects the game's common account and payment layer to the LeiDian channel SDK through one
 * shared instance. appInit reads ids and a secret from manifest meta-data and starts the SDK.
 * doLogin opens the channel login, then sends the channel uid and sign to the app server through
 * the inner DJ_HttpInfoTask; the reply adds a server user id and token and ends in the login
 * callback or a switch-user notice. doStartPay needs that server login and a role from
 * setRoleData: it asks the server for an order, and the order reply leads to startPayAfter, which
 * opens the LeiDian charge view.
 */
package com.dj.game.handle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dj.tools.manager.DJ_ExitCallback;
import com.dj.tools.manager.DJ_GameRoleInfo;
import com.dj.tools.manager.DJ_InitCallback;
import com.dj.tools.manager.DJ_LoginCallBack;
import com.dj.tools.manager.DJ_Notice;
import com.dj.tools.manager.DJ_PayCallBack;
import com.dj.tools.manager.DJ_PayParams;
import com.dj.tools.manager.DJ_User;
import com.dj.tools.manager.DJ_UserInfoListener;
import com.dj.tools.manager.DJ_UserManagerBase;
import com.dj.tools.manager.DJ_UserVoListener;
import com.dj.tools.manager.DJ_Utils;
import com.dj.tools.utils.DJ_CallBackResult;
import com.dj.tools.utils.DJ_Constants;
import com.dj.tools.utils.DJ_DataFromAssets;
import com.dj.tools.utils.DJ_HttpUtils;
import com.dj.tools.utils.DJ_Log;
import com.dj.tools.utils.DJ_ResponseResultVO;
import com.dj.tools.utils.DJ_TransType;
import com.dj.tools.utils.DJ_UserInfoParser;
import com.dj.tools.utils.DJ_UserInfoVo;
import com.dj.tools.utils.UrlRequestCallBack;
import com.dj.tools.utils.message.DJ_ProgressUtil;
import com.dj.tools.utils.message.DJ_ToastUtils;
import com.google.gson.Gson;
import com.ld.sdk.LdGameInfo;
import com.ld.sdk.LdInfo;
import com.ld.sdk.LdPayInfo;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.account.api.EntryCallback;
import com.ld.sdk.account.api.ExitCallBack;
import com.ld.sdk.account.api.InitCallBack;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.api.PayCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps login and pay state between calls: mChannelUserInfo holds the channel and server ids and
 * tokens, mPayParams and mPayCallBack the order in progress, and gameRoleInfo the last role
 * reported. It is also the listener the HTTP task reports to, through onGotUserInfo.
 */
public class LeiDian_ChannelManager extends DJ_UserManagerBase implements DJ_UserVoListener, DJ_UserInfoListener {
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static LeiDian_ChannelManager instance;
    private DJ_LoginCallBack mLoginCallBack;
    private DJ_PayCallBack mPayCallBack;
    private DJ_ExitCallback mExitCallback;
    private DJ_InitCallback dj_InitCallback;

    private DJ_DataFromAssets dataFromAssets;
    private DJ_User localUser;
    /**
     * Set by a channel logout or exit and by doLogout, cleared by the next channel login; while
     * set, doStartPay returns at once.
     */
    private boolean isLogout = false;
    private DJ_PayParams mPayParams;
    private DJ_GameRoleInfo gameRoleInfo;

    protected static boolean isAccessTokenValid = true;
    /**
     * Static, and replaced by appInit, doLogin, doStartPay and onGotTokenInfo; the notice screen
     * and toasts in the HTTP task use whichever activity was stored last.
     */
    public static Activity mActivity;
    /**
     * Dialog shown while the server login request runs; the task's end and failure handlers
     * dismiss it and set the field to null.
     */
    private ProgressDialog mProgress;
    /**
     * Holds the channel uid and sign from the LeiDian login plus the server user id and token from
     * the login reply; set to null by clearLoginResult and replaced by onGotUserInfo.
     */
    private DJ_UserInfoVo mChannelUserInfo = new DJ_UserInfoVo();//包括相关token等
    /**
     * Made anew by each onGotTokenInfo and reused by doStartPay, so its isRunning flag guards only
     * requests sent through the same task object.
     */
    private DJ_HttpInfoTask mUserInfoTask;


    protected boolean mIsLandscape;
    private String TAG = "LeiDian_ChannelManager";

    /**
     * After this, doStartPay shows a connection failure toast until a new channel login creates a
     * fresh info object.
     */
    private void clearLoginResult() {
        mChannelUserInfo = null;
    }

    public static LeiDian_ChannelManager getInstance() {
        if (instance == null) {
            instance = new LeiDian_ChannelManager();
        }
        return instance;
    }

    private void DJ_Log_E(String prefix, String msg) {
        Log.e(TAG, prefix + "---" + msg);
    }

    private void DJ_Log_W(String prefix, String msg) {
        Log.w(TAG, prefix + "---" + msg);
    }


    /**
     * Stores the init callback, orientation and activity before initChannelData runs, since the
     * SDK's asynchronous result is reported through dj_InitCallback.
     */
    @Override
    public void appInit(final Activity activity, boolean isLandscape, DJ_InitCallback callback) {

        dj_InitCallback = callback;
        mIsLandscape = isLandscape;
        mActivity = activity;
        DJ_Log_W("appInit", "---");

        initChannelData();
    }

    private void initChannelData() {
        DJ_Log_W("initChannelData", "---");

        // The four values are read from manifest meta-data by these exact key names.
        String gameid = DJ_Utils.getManifestMeta(mActivity, "GAME_ID");
        String channelid = DJ_Utils.getManifestMeta(mActivity, "CHANNEL_ID");
        String subchannelid = DJ_Utils.getManifestMeta(mActivity, "SUN_CHANNEL_ID");
        String key = DJ_Utils.getManifestMeta(mActivity, "LEIDIAN_KEY");

        LdInfo sdkInfo = new LdInfo();
        sdkInfo.gameId = gameid;
        sdkInfo.channel = channelid;
        sdkInfo.sunChannel = subchannelid;
        sdkInfo.appSecret = key; //填写相应的应用的appSecret
        DJ_Log_W("initChannelData", "---gameId:" + sdkInfo.gameId);
        DJ_Log_W("initChannelData", "---channel:" + sdkInfo.channel);
        DJ_Log_W("initChannelData", "---sunChannel:" + sdkInfo.sunChannel);
        // Only whether a secret is present is logged: an empty or missing one logs nothing after
        // the prefix, any other logs three asterisks.
        DJ_Log_W("initChannelData", "---appSecret:" + (TextUtils.isEmpty(sdkInfo.appSecret) ? "" : "***"));
        //初始化
        DJ_Log_W("initChannelData", "---LdSdkManger.getInstance().init");
        // Success reaches the game as onSuccess with "initSuccess"; any failure reaches it as code
        // -1 with "initFail", and the SDK's own message goes only to the log.
        LdSdkManger.getInstance().init(mActivity, sdkInfo, new InitCallBack() {
            @Override
            public void onSuccess() {
                DJ_Log_W("initChannelData", "---onSuccess---" + "初始化成功，回调给研发");
                dj_InitCallback.onSuccess("initSuccess");//回调给游戏初始化结果

            }

            @Override
            public void onFail(String msg) {
                DJ_Log_W("initChannelData", "---onFail---" + "初始化失败：" + msg);
                dj_InitCallback.onFailed(-1, "initFail");//回调给游戏初始化结果
            }
        });
        // Logged right after init is called, before the asynchronous result arrives, so it does
        // not mean the SDK is ready.
        DJ_Log_W("initChannelData", "---" + "LeiDian_ChannelManager初始化完成");
    }

    /**
     * The LeiDian exit view decides: the activity is finished only when the view reports code 0,
     * and any other code leaves the game running.
     */
    @Override
    public void doExitQuit(final Activity activity, final DJ_ExitCallback callback) {
        DJ_Log_W("doExitQuit", "---");
        LdSdkManger.getInstance().showExitView(activity, new ExitCallBack() {
            @Override
            public void onFinish(int code, String desc) {
                if (code == 0) {
                    DJ_Log_W("doExitQuit", "---onFinish---" + "退出成功");
                    activity.finish();
                }
            }
        });


    }

    /**
     * The LeiDian login view reports through the callback below; channel success is only the first
     * step, since the game's login callback fires after the app server also accepts the channel
     * uid and sign.
     */
    @Override
    public void doLogin(Activity activity, DJ_LoginCallBack loginCallBack) {
        DJ_Log_W("doLogin", "---");
        mActivity = activity;
        this.mLoginCallBack = loginCallBack;
        LdSdkManger.getInstance().showLoginView(mActivity, new LoginCallBack() {
            @Override
            public void loginSuccess(String uid, String timestamp, String sign) {
                // Clearing the flag lets doStartPay proceed again after an earlier logout.
                isLogout = false;
                // onGotError or a failed fetch may have dropped the login result; a new login starts a new one.
                if (mChannelUserInfo == null) {
                    mChannelUserInfo = new DJ_UserInfoVo();
                }
                // The channel uid is stored as both id and name, and the SDK's sign as the channel
                // token that the server login request is built from.
                mChannelUserInfo.setChannelUserId(uid);//userId
                mChannelUserInfo.setChannelToken(sign);
                mChannelUserInfo.setChannelUserName(uid);//暂时没用取到 userName
                DJ_Log_W("doLogin", "---loginSuccess---" + "登录成功");
                DJ_Log_W("doLogin", "---loginSuccess---ChannelUserId：" + mChannelUserInfo.getChannelUserId());
                DJ_Log_W("doLogin", "---loginSuccess---ChannelToken：" + mChannelUserInfo.getChannelToken());
                // Transfer type 0 marks a first login, so a good server reply ends in
                // onLoginSuccess rather than onSwitchUser.
                onGotTokenInfo(mActivity, 0);

            }

            @Override
            public void loginFail(String msg) {
                DJ_Log_W("doLogin", "---loginFail---" + "登录失败:" + msg);
                // Failure is reported with code 1 and a fixed message; the SDK's own message only
                // goes to the log.
                mLoginCallBack.onLoginFailed(1, "登录失败");

            }

            // A logout from the channel UI sets the flag that blocks payment and tells the user
            // listener with code 0.
            @Override
            public void loginLogout() {
                isLogout = true;
                DJ_Log_W("doLogin", "---loginLogout---" + "注销成功");
                getUserListener().onLogout(0, "注销成功");
            }

            @Override
            public void accountCancellation() {
            }

            // Exiting from the channel UI is handled the same way as a logout.
            @Override
            public void exitGame() {
                isLogout = true;
                DJ_Log_W("doLogin", "---exitGame---" + "退出成功");
                getUserListener().onLogout(0, "退出成功");
            }
        });

    }

    /**
     * Only local: sets the logout flag and notifies the user listener with code 0; the LeiDian SDK
     * is not called.
     */
    @Override
    public void doLogout(Activity activity, Object param) {

        isLogout = true;
        getUserListener().onLogout(0, "注销成功");
        DJ_Log_W("doLogout", "---注销成功");
    }

    /**
     * Saves the activity, params and callback first, since the asynchronous order reply and
     * startPayAfter read them from the fields.
     */
    @Override
    public void doStartPay(Activity activity, DJ_PayParams payParams, DJ_PayCallBack callBack) {
        DJ_Log_W("doStartPay", "---");
        mActivity = activity;
        this.mPayParams = payParams;
        this.mPayCallBack = callBack;
        // While logged out, and when no info object exists, this returns without calling the pay
        // callback.
        if (isLogout) {
            DJ_Log_W("doStartPay", "---用户已登出");
            return;
        }
        DJ_Log_W("doStartPay", "---请求应用服务器，开始pay支付");
        if (mChannelUserInfo == null) {
            DJ_Log_W("doStartPay", "---服务器连接失败");
            DJ_ToastUtils.show(mActivity, "服务器连接失败。。。");
            return;
        }
        // getUserId is the server-side id set from the login reply, not the channel uid, so a
        // channel login alone is not enough to pay.
        if (!TextUtils.isEmpty(mChannelUserInfo.getUserId())) {
            // Type 2 selects the order request and reuses the task made in onGotTokenInfo, so a
            // login must have run first; a task dropped by cancelling the login progress is made anew.
            // On success the reply leads to startPayAfter.
            if (mUserInfoTask == null) {
                mUserInfoTask = new DJ_HttpInfoTask();
            }
            mUserInfoTask.startWork(activity, 2, "", this);
        } else {
            DJ_Log_W("doStartPay", "---dj账号登录失败");
            DJ_ToastUtils.show(mActivity, "dj账号登录失败。。。  ");
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        DJ_Log_W("onActivityResult", "---");
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        DJ_Log_W("onConfigurationChanged", "---");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DJ_Log_W("onCreate", "---");
    }

    /**
     * Releases the SDK's resources tied to this activity.
     */
    @Override
    public void onDestroy(Activity activity) {
        LdSdkManger.getInstance().DoRelease(activity);
        DJ_Log_W("onDestroy", "---");
    }

    /**
     * Forwards a user handed in by the common layer straight to the login callback; a null user is
     * logged and ignored.
     */
    @Override
    public void onGotAuthorizationCode(DJ_User user) {
        if (user == null) {
            DJ_Log_W("onGotAuthorizationCode", "---" + "localXMUser:" + "null" + "---return");
            return;
        }
        DJ_Log_W("onGotAuthorizationCode", "---" + "localXMUser:" + "localXMUser=" + user);

        mLoginCallBack.onLoginSuccess(user);
    }

    /**
     * Any error code drops the whole login result, so payment needs a new channel login
     * afterwards.
     */
    @Override
    public void onGotError(int code) {
        DJ_Log_W("onGotError", "---");
        clearLoginResult();
    }

    /**
     * Starts the server login: a fresh task, a cancellable progress dialog, then the request with
     * the given transfer type, where 0 later reports a login and any other value a user switch.
     */
    public void onGotTokenInfo(final Activity activity, int transType) {
        DJ_Log_W("onGotTokenInfo", "---");
        mActivity = activity;
        mUserInfoTask = new DJ_HttpInfoTask();
        // Cancelling the dialog only clears the task field; doStartPay later builds a new task
        // when it finds it null.
        mProgress = DJ_ProgressUtil.showByString(mActivity, "", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUserInfoTask != null) {
                    mUserInfoTask = null;
                }
            }
        });
        // If the dialog was cancelled before this point the field is null and no request is sent.
        if (mUserInfoTask != null) {
            DJ_Log_W("onGotTokenInfo", "---请求应用服务器，用accessToekn换取UserInfo");
            mUserInfoTask.startWork(activity, transType, mChannelUserInfo.getToken(), this);
        }


    }

    /**
     * Called by the task on a good login reply; the info replaces mChannelUserInfo even when null
     * or invalid, and updateUserInfoUi then skips both callbacks in those cases.
     */
    @Override
    public void onGotUserInfo(DJ_UserInfoVo info, boolean isLogin) {
        DJ_Log_W("onGotUserInfo", "---");
        DJ_ProgressUtil.dismiss(mProgress);
        mChannelUserInfo = info;
        if (info == null) {
            DJ_Log_W("onGotUserInfo", "---" + "未获取到渠道UserInfo");
        } else if (!info.isValid()) {
            DJ_Log_W("onGotUserInfo", "---" + "用户信息获取失败");
        }

        updateUserInfoUi(isLogin);
    }

    @Override
    public void onNewIntent(Intent intent) {

        DJ_Log_W("onNewIntent", "---");
    }

    /**
     * The floating view is hidden on pause and shown again in onResume.
     */
    @Override
    public void onPause(Activity activity) {
        LdSdkManger.getInstance().hideFlowView(activity);
        DJ_Log_W("onPause", "---");
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        DJ_Log_W("onRequestPermissionsResult", "---");
    }

    @Override
    public void onRestart(Activity activity) {
        DJ_Log_W("onRestart", "---");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        DJ_Log_W("onRestoreInstanceState", "---");
    }

    @Override
    public void onResume(Activity activity) {
        LdSdkManger.getInstance().showFloatView(activity);
        DJ_Log_W("onResume", "---");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DJ_Log_W("onSaveInstanceState", "---");
    }

    @Override
    public void onStart(Activity activity) {

        DJ_Log_W("onStart", "---");
    }

    @Override
    public void onStop(Activity activity) {
        DJ_Log_W("onStop", "---");
    }

    /**
     * The role is saved for startPayAfter before the type check, so it is kept even for types that
     * are not reported to the SDK.
     */
    @Override
    public void setRoleData(final Activity activity, DJ_GameRoleInfo roleInfo) {
        DJ_Log_W("setRoleData", "---");
        this.gameRoleInfo = roleInfo;
        // The type comes from a static field of DJ_GameRoleInfo, not from roleInfo, so it holds
        // whatever was set there last.
        int typeId = DJ_GameRoleInfo.typeId;
        LdGameInfo gameInfo = new LdGameInfo();
        int vip = 0;
        // VIP text that is not a whole number leaves 0: "12" gives 12, while "" or "v3" throws and
        // keeps 0.
        try {
            vip = Integer.parseInt(roleInfo.getVip());
        } catch (NumberFormatException e) {
            DJ_Log.w(e.toString());
        }
        // 仅类型 0 和 1 上报角色信息
        switch (typeId) {
            // Cases 0 and 1 build the same LdGameInfo with an empty role type and power 0, then
            // call enterGame; the SDK's answer is only logged.
            case 0:
                gameInfo.uid = String.valueOf(roleInfo.getUrId());
                gameInfo.serverId = roleInfo.getZoneId();
                gameInfo.serverName = roleInfo.getZoneName();
                gameInfo.roleId = roleInfo.getRoleId();
                gameInfo.roleName = roleInfo.getRoleName();
                gameInfo.roleType = "";
                gameInfo.level = roleInfo.getRoleLevel();
                gameInfo.money = String.valueOf(roleInfo.getBalance());
                gameInfo.partyName = roleInfo.getPartyName();
                gameInfo.vipLevel = vip;
                gameInfo.powerNum = 0;
                LdSdkManger.getInstance().enterGame(activity, gameInfo, new EntryCallback() {
                    @Override
                    public void callback(int code, String desc) {
                        String msg = "登录角色, code(" + code + ") desc:" + desc;
                        DJ_Log_W("setRoleData", "---" + msg);
                    }
                });
                break;

            case 1:
                gameInfo.uid = String.valueOf(roleInfo.getUrId());
                gameInfo.serverId = roleInfo.getZoneId();
                gameInfo.serverName = roleInfo.getZoneName();
                gameInfo.roleId = roleInfo.getRoleId();
                gameInfo.roleName = roleInfo.getRoleName();
                gameInfo.roleType = "";
                gameInfo.level = roleInfo.getRoleLevel();
                gameInfo.money = String.valueOf(roleInfo.getBalance());
                gameInfo.partyName = roleInfo.getPartyName();
                gameInfo.vipLevel = vip;
                gameInfo.powerNum = 0;
                LdSdkManger.getInstance().enterGame(activity, gameInfo, new EntryCallback() {
                    @Override
                    public void callback(int code, String desc) {
                        String msg = "登录角色, code(" + code + ") desc:" + desc;
                        DJ_Log_W("setRoleData", "---" + msg);
                    }
                });
                break;


        }

    }

    /**
     * 更新登录成功UserInfo UI 登录成功后
     */
    private void updateUserInfoUi(boolean isLogin) {
        // Runs after every good login reply, for both first logins and switches.
        DJ_Log_W("updateUserInfoUi", "---");
        // Returns with no callback at all when the info is missing or invalid, so the game hears
        // nothing on that path.
        if (mChannelUserInfo == null || !mChannelUserInfo.isValid()) {
            return;
        }
        // Builds the game's user from the server id and token followed by the channel id, name and
        // token.
        localUser = new DJ_User(mChannelUserInfo.getUserId(), mChannelUserInfo.getToken(), mChannelUserInfo.getChannelUserId(), mChannelUserInfo.getChannelUserName(), mChannelUserInfo.getChannelToken());
        // isLogin is true only for transfer type 0.
        if (isLogin) {
            mLoginCallBack.onLoginSuccess(localUser);
        } else {
            getUserListener().onSwitchUser(localUser, 0);
        }

    }

    /**
     * 调起渠道支付，应用服务器下单成功后调用
     */
    private void startPayAfter(final Activity activity) {
        // Reads role and server fields from gameRoleInfo, so setRoleData must have been called
        // before paying.
        DJ_Log_W("startPayAfter", "---");
        // This runs only after mPayParams.handle has taken in the server's order reply.
        DJ_Log_W("startPayAfter", "---this.mPayParams:" + this.mPayParams.toString());
        mChannelUserInfo.getChannelUserName();
        mChannelUserInfo.getChannelUserId();
        LdPayInfo payInfo = new LdPayInfo();
        payInfo.orderId = this.mPayParams.getOrderId();
        // The amount is passed as the text form of whatever getAmount returns; no unit conversion
        // happens here.
        payInfo.amount = String.valueOf(this.mPayParams.getAmount());
        payInfo.productId = this.mPayParams.getProductId();
        payInfo.productDesc = this.mPayParams.getBody();
        payInfo.productName = this.mPayParams.getProductName();
        payInfo.roleId = gameRoleInfo.getRoleId();
        payInfo.roleName = gameRoleInfo.getRoleName();
        payInfo.serverId = gameRoleInfo.getZoneId();
        payInfo.serverName = gameRoleInfo.getZoneName();


        DJ_Log_W("startPayAfter", "---" + "支付参数：" + new Gson().toJson(payInfo));
        // The pay view's outcomes reach the game as 0 for success, 1 for failure and 2 for cancel,
        // each with a fixed message.
        LdSdkManger.getInstance().showChargeView(activity, payInfo, new PayCallback() {
            @Override
            public void paySuccess(String uid, String billNo, String timestamp) {
                DJ_Log_W("startPayAfter", "---paySuccess---" + "支付成功");
                mPayCallBack.onPayCallback(0, "支付成功");

            }

            @Override
            public void payFail(String msg) {
                DJ_Log_W("startPayAfter", "---payFail---" + "支付失败:" + msg);
                mPayCallBack.onPayCallback(1, "支付失败");

            }

            @Override
            public void payCancel() {
                DJ_Log_W("startPayAfter", "---payCancel---" + "取消支付");
                mPayCallBack.onPayCallback(2, "取消支付");
            }
        });

    }

    /**
     * 网络连接相关接口
     */
    class DJ_HttpInfoTask implements UrlRequestCallBack {
        /**
         * Set by urlRequestStart and cleared by the end or failure handler; while true, startWork
         * ignores new calls on this task.
         */
        public boolean isRunning = false;//网络访问工作是否正在进行
        /**
         * Copied from the transfer type in startWork and read again when the reply or failure
         * arrives.
         */
        private int state;//0登录  非0切换或支付

        private DJ_HttpUtils mHttpUtils;
        private Activity mContext;
        private DJ_UserInfoListener userInfo_listener;


        public DJ_HttpInfoTask() {
            this.mHttpUtils = new DJ_HttpUtils();
        }

        //启动网络访问工作
        public void startWork(Activity context, int transType, String token,
                              DJ_UserInfoListener listener) {
            DJ_Log_W("DJ_HttpInfoTask", "---" + "startWork");
            // A repeat call is dropped with only a log line and no callback.
            if (isRunning) {
                DJ_Log_W("DJ_HttpInfoTask", "---" + "startWork" + "---登录重新获取工作正在进行");
                return;
            }
            mContext = context;
            // The type and listener are kept in fields because the reply handlers need them to
            // pick the login or pay path.
            state = transType;
            userInfo_listener = listener;

            DJ_UserInfoParser parser = new DJ_UserInfoParser();
            Map<String, String> params;
            DJ_Log_W("DJ_HttpInfoTask", "---" + "startWork" + "---param1Int:" + transType);

            // Types 0 and 1 post the login request built from mChannelUserInfo; every other type
            // posts an order request built from mPayParams and mChannelUserInfo.
            if (transType == 0 || 1 == transType) {//登录逻辑
                params = DJ_HttpUtils.getLoginInfoRequest(mChannelUserInfo);
                String param = new JSONObject(params).toString();
                DJ_Log_W("DJ_HttpInfoTask", "---" + "startWork" + "---" + "loginjson:" + param);
                this.mHttpUtils.doPost(this.mContext, DJ_Constants.URL_LOGIN,
                        params, this, parser);
            } else {//支付逻辑
                params = DJ_HttpUtils.getPayInfoRequest(mPayParams, mChannelUserInfo);
                String param = new JSONObject(params).toString();
                DJ_Log_W("DJ_HttpInfoTask", "---" + "startWork" + "---" + "payjson:" + param);
                this.mHttpUtils.doPost(mContext, DJ_Constants.URL_PAY, params,
                        this, parser);
            }

        }


        @Override
        public void urlRequestStart(DJ_CallBackResult result) {
            this.isRunning = true;
        }


        //网络访问成功
        @Override
        public void urlRequestEnd(DJ_CallBackResult result) {
            DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd");
            this.isRunning = false;
            // The dialog is dismissed before the reply is read, whatever the outcome.
            if (mProgress != null) {
                DJ_ProgressUtil.dismiss(mProgress);
                mProgress = null;
            }

            //检查result和result.obj是否为空
            if (result == null || result.obj == null) {
                DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "result or result.obj is null");
            } else {
                // The reply's own type decides the branch, not the state field: CREATE_USER means
                // the login request, CREATE_ORDER the order request.
                DJ_ResponseResultVO resultVO = (DJ_ResponseResultVO) result.obj;
                //登录接口处理
                if (resultVO.transType.equals(DJ_TransType.CREATE_USER.toString())) {
                    //公告跳转
                    String buttonUrl = resultVO.notice;
                    // A non-empty notice opens DJ_Notice with the text as the url extra, before
                    // the result code is checked, so it also appears on failure.
                    if (!TextUtils.isEmpty(buttonUrl)) {
                        Intent intent = new Intent();
                        intent.putExtra("url", buttonUrl);
                        intent.setClass(mActivity, DJ_Notice.class);
                        mActivity.startActivity(intent);
                    }

                    if (resultVO.code == 0) {
                        DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "登录接口返回success:" + resultVO.msg);
                        //应用服务器返回UserInfo
                        mChannelUserInfo.setUserId(resultVO.userId);//获取UserId
                        mChannelUserInfo.setToken(resultVO.token);//获取token
                        DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "登录接口返回success--ext:" + resultVO.ext);

                        // State 0 reports a login; 1 and any other value report a switch.
                        if (state == 0) {//登陆
                            userInfo_listener.onGotUserInfo(mChannelUserInfo, true);
                        } else {//切换，支付
                            userInfo_listener.onGotUserInfo(mChannelUserInfo, false);
                        }


                    } else {
                        if (mProgress != null) {
                            DJ_ProgressUtil.dismiss(mProgress);
                            mProgress = null;
                        }
                        //登录获取服务器UserInfo失败
                        DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "登录接口返回Fail:" + resultVO.msg);
                        // A login rejection reports code 1 with the server code and message
                        // joined, e.g. code 5 and msg "x" give "登录失败5#x".
                        mLoginCallBack.onLoginFailed(1, "登录失败" + resultVO.code + "#" + resultVO.msg);
                    }

                } else if (resultVO.transType.equals(DJ_TransType.CREATE_ORDER.toString())) {//支付接口处理
                    // On code 0 the order reply is merged into mPayParams, giving startPayAfter
                    // the order id, and the charge view opens on the task's stored activity.
                    if (resultVO.code == 0) {
                        DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "支付接口返回success:" + resultVO.msg);
                        DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "订单号:" + resultVO.orderId);
                        // 应用服务器返回支付部分参数
                        mPayParams.handle(resultVO);
                        //调起渠道支付
                        startPayAfter(mContext);
                    } else {
                        // Any nonzero code goes to the pay callback as code 1 with the server's
                        // message.
                        DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "支付接口返回fail:" + resultVO.msg);
                        if (mProgress != null) {
                            DJ_ProgressUtil.dismiss(mProgress);
                            mProgress = null;
                        }
                        //支付获取服务器OrderId失败
                        mPayCallBack.onPayCallback(1, resultVO.msg);
                    }
                } else {
                    //二者都不是，异常
                    DJ_Log_W("DJ_HttpInfoTask", "---urlRequestEnd---" + "接口传输错误，非登录也非支付");
                }

            }
        }


        //网络访问失败
        @Override
        public void urlRequestException(DJ_CallBackResult result) {
            // Clearing the flag here lets the same task send again after a network failure.
            this.isRunning = false;
            DJ_Log_W("DJ_HttpInfoTask", "---urlRequestException---" + "url:" + result.url);
            DJ_Log_W("DJ_HttpInfoTask", "---urlRequestException---" + "param:" + result.param);
            DJ_Log_W("DJ_HttpInfoTask", "---urlRequestException---" + "backString:" + result.backString);

            // The toast uses the static activity, not the task's stored context.
            DJ_ToastUtils.show(mActivity, "网络异常，请稍候重试");
            // A network failure of the login request (types 0 and 1) is reported through the login
            // callback, one of the order request through the pay callback.
            if (state == 0 || 1 == state) {
                mLoginCallBack.onLoginFailed(1, "网络异常，请稍候重试");
            } else {
                mPayCallBack.onPayCallback(1, "网络异常，请稍候重试");
            }

            if (mProgress != null) {
                DJ_ProgressUtil.dismiss(mProgress);
                mProgress = null;
            }
        }
    }


}
