/*
 * Implements the SDK calls a game makes (initialization, login, real-name checks, payment, exit,
 * role reporting and notice popups), mostly by delegating to AccountApiImpl, UserAccountMgr,
 * PayApiImpl and the report managers. init has to finish before login is useful, and login has to
 * leave a current session before payment, enterGame or the verify dialogs do any work. Once login
 * starts, activity lifecycle callbacks drive an idle timer, a play-time poll for non-adult
 * sessions and current-activity tracking. Payment either goes to the normal pay screen or to a
 * terminal flow that posts JSON to a local HTTP endpoint and gets its confirmation and result back
 * by broadcast.
 */
package com.ld.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brinonex.net.service.event.OnlineEvent;
import com.brinonex.net.service.event.OnlineEventListener;
import com.brinonex.net.service.event.PushMsgEvent;
import com.brinonex.net.service.event.PushMsgEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.api.EntryCallback;
import com.ld.sdk.account.api.ExitCallBack;
import com.ld.sdk.account.api.InitCallBack;
import com.ld.sdk.account.api.LoginActivityListener;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.api.PayCallback;
import com.ld.sdk.account.api.PermissionsListener;
import com.ld.sdk.account.api.UserEmpowerCallback;
import com.ld.sdk.account.api.VerifyIdCardListener;
import com.ld.sdk.account.api.VipInfoCallback;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.api.result.MsgDataBean;
import com.ld.sdk.account.api.result.NoticeBean;
import com.ld.sdk.account.entry.info.GameInfo;
import com.ld.sdk.account.entry.info.InitInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.listener.PlayTimeListener;
import com.ld.sdk.account.listener.RequestCallback;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.listener.UserVipInfoCallback;
import com.ld.sdk.account.ui.dlg.BaseHintDialog;
import com.ld.sdk.account.ui.dlg.LdqYunPhoneDialog;
import com.ld.sdk.account.ui.dlg.MsgDialog;
import com.ld.sdk.account.ui.dlg.NoticeDialog;
import com.ld.sdk.account.ui.dlg.SystemNoticeDialog;
import com.ld.sdk.account.ui.dlg.TimeOutDialog;
import com.ld.sdk.account.ui.dlg.TipsDialog;
import com.ld.sdk.account.ui.dlg.UserEmpowerDialog;
import com.ld.sdk.account.ui.dlg.VerifyRealNameDialog;
import com.ld.sdk.account.ui.floatingball.FlyingBall;
import com.ld.sdk.account.utils.NetworkChecker;
import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.listener.PayListener;
import com.ld.sdk.common.tools.pref.UserPreference;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.LocalHttpClientExample;
import com.ld.sdk.common.util.PermissionUtils;
import com.ld.sdk.common.util.PhoneInfoReader;
import com.ld.sdk.report.DataReportMgr;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Every field is a plain, unsynchronized member. Public calls, activity lifecycle callbacks,
 * Handler runnables, network callbacks and the pay broadcast receiver all read and write them. The
 * Handlers created here run on the main looper, except mTimingHandler, which runs on the looper of
 * whichever thread first reaches startTiming.
 */
public class SdkApiImpl implements ISdkApi {
    private static final String TAG = "AccountMgr";
    /**
     * Delay between play-time polls. The poll reschedules itself only while mPlayTimeSessionId
     * still equals AccountApiImpl's current user id, so switching or logging out ends polling at
     * the next tick.
     */
    private static final long PLAY_TIME_CHECK_INTERVAL_MS = 10_000L;
    /**
     * Minimum gap between two foreground-triggered play-time checks, measured with
     * SystemClock.elapsedRealtime. If two activities resume 1 second apart, only the first one
     * starts a check.
     */
    private static final long PLAY_TIME_FOREGROUND_CHECK_DEBOUNCE_MS = 3_000L;
    /**
     * Both activity constants are matched with String.contains against class names, not equality.
     * PAY_ACTIVITY therefore matches every class whose name includes that package prefix.
     */
    private static final String LOGIN_ACTIVITY = "com.ld.sdk.LoginActivity";
    private static final String PAY_ACTIVITY = "com.ld.sdk.charge";
    /**
     * The only action LdqPayResultBroadcastReceiver filters on. Both terminal pay results and the
     * code that sets isConfirmTerminalPay arrive through it.
     */
    private static final String EXTERNAL_PAY_ACTION = "com.ld.sdk.pay.action";
    private static final String PUSH_MSG_ACTION = "push_msg";
    /**
     * Sent as the message data in place of the serialized ChargeInfo when yunPhoneInvokeLdqPay
     * runs with isCheck true.
     */
    private static final String TERMINAL_PAY_CONFIRM_DATA = "confirm_terminal_pay";
    /**
     * Local endpoint that receives both the query_user capability request and the terminal pay
     * messages.
     */
    private static final String YUN_PHONE_LOCAL_HTTP_URL = "http://localhost:20201";

    private String mAppSecret;
    private Activity mActivity;
    /**
     * Class names of activities that already have the touch overlay. The list is keyed by class,
     * so a new instance of a class already listed gets no overlay.
     */
    private List<String> mActivityList;
    private boolean isInitializing;
    /**
     * Created once, on the first eligible startTiming call. Because it is non-null afterwards, no
     * second idle timer is ever posted.
     */
    private Handler mTimingHandler;
    /**
     * Maps an activity class name to 1 (resumed), 2 (paused) or 3 (destroyed). Names matching the
     * login and pay constants are skipped where the lifecycle callbacks write to it.
     */
    private Map<String, Integer> activityStatusMap = new HashMap<>();
    /**
     * Number of 20-second idle ticks since the last touch on an overlay. The overlay's touch
     * listener resets it to 0.
     */
    private int mTimeCount = 0;
    private boolean isLoadedTiming = false;//防止多次开启定时器
    private boolean mLdqPayReceiverRegistered = false;
    private LdqPayResultBroadcastReceiver mLdqPayResultBroadcastReceiver;
    private SystemNoticeDialog mSystemNoticeDialog;
    private Context mContext;
    /**
     * Listener of the most recent terminal pay request. The broadcast receiver forwards results to
     * it, and DoRelease clears it so late broadcasts are ignored.
     */
    private PayListener mPayListener;
    /**
     * One-shot listener. onResultPhoneStatePermissions calls it once and then clears it.
     */
    private PermissionsListener mPermissionsListener;
    private boolean isConfirmTerminalPay, isTerminalPayHandled;//是否确认是终端支付,是否在本次请求已处理过支付,防止确认终端支付后也会处理
    private TimeOutDialog mTimeOutDialog;
    private TipsDialog mTipsDialog;

    /* -------------------------------------游玩时间检查-------------------------------------- */
    private final Handler mPlayTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0, so the first foreground check is only debounced against boot time.
     */
    private long mLastPlayTimeForegroundCheckAt;
    /**
     * The Application that mActivityLifecycleCallbacks is currently registered on. It is compared
     * by reference, so registration happens at most once per Application.
     */
    private Application mLifecycleApplication;
    private VerifyRealNameDialog mVerifyRealNameDialog;
    /**
     * Non-null only while play-time polling is armed. removePlayTime nulls it, and
     * isPlayTimeSessionValid compares it with the current user id before each poll and each
     * reschedule.
     */
    private String mPlayTimeSessionId;

    /**
     * One play-time poll. It stops if the session changed, otherwise it asks AccountApiImpl for
     * the remaining time and decides in the callback. The session is checked again there because
     * the user may switch while the request is in flight.
     */
    private final Runnable mPlayTimeCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPlayTimeSessionValid()) {
                removePlayTime();
                return;
            }
            AccountApiImpl.getInstance().getPlayTime(new PlayTimeListener() {
                @Override
                public void callback(int remainTime) {
                    if (!isPlayTimeSessionValid() || remainTime == 0) {
                        removePlayTime();
                        return;
                    }
                    // -1 is excluded from the low-time branch. remainTime 2 stops polling, reports
                    // offline time and shows the time-out dialog; -1 or 10 schedules the next poll
                    // 10 s later; 0 was already handled above and just stops.
                    if (remainTime <= 3 && remainTime != -1) {
                        removePlayTime();
                        //上报离线时间
                        DataReportMgr.getInstance().offlineTimeReport();
                        showTimeOutDialog(false, "");
                    } else {
                        scheduleNextPlayTimeCheck();
                    }
                }
            });
        }
    };

    /**
     * Runs and then drops the pending permission listener, so a repeated permission result does
     * not call it twice.
     */
    public void onResultPhoneStatePermissions() {//电话状态权限结果
        if (mPermissionsListener != null) {
            mPermissionsListener.callback();
            mPermissionsListener = null;
        }
    }

    /* -------------------------------------end-------------------------------------- */

    private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        // Each resume records the activity as current, may start the idle timer, and may run a
        // debounced play-time check. The login activity only toggles UserAccountMgr's
        // window-display flag.
        @Override
        public void onActivityResumed(Activity activity) {
            addActivityStatus(activity, 1);
            String activityName = activity.getClass().getName();
            if (activityName.contains(LOGIN_ACTIVITY)) {
                UserAccountMgr.getInstance().setDisplayInWindowStatus(true);
            }
            // Runs even for the login and pay activities, so returning from them can also refresh
            // the play-time check.
            maybeCheckPlayTimeOnForeground(activity);

            if (!activityName.contains(LOGIN_ACTIVITY) && !activityName.contains(PAY_ACTIVITY)) {

                //指定游戏在每个页面重新初始化悬浮球
                if (AccountApiImpl.getInstance().getGameId().equals("1930")) {
                    // For game id "1930" only, the floating ball is torn down and rebuilt against
                    // every resumed non-login, non-pay activity. showFloatWindow still hides it
                    // when the user is logged out, the ball is hidden, or the game is a yun game.
                    FlyingBall.getInstance().destroy();
                    FlyingBall.getInstance().init(activity);
                    showFloatWindow(activity, true);
                }

            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            String activityName = activity.getClass().getName();

            // A paused activity is marked 2 unless it matches the login or pay constants. The
            // login activity instead clears the display flag that onActivityResumed set.
            if (!activityName.contains(LOGIN_ACTIVITY) && !activityName.contains(PAY_ACTIVITY)) {
                activityStatusMap.put(activityName, 2);
            }
            if (activityName.contains(LOGIN_ACTIVITY)) {
                UserAccountMgr.getInstance().setDisplayInWindowStatus(false);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The pay exclusion here uses the full class name "com.ld.sdk.charge.ChargeActivity",
            // while onActivityPaused uses the PAY_ACTIVITY prefix.
            if (!activity.getClass().getName().contains(LOGIN_ACTIVITY) && !activity.getClass().getName().contains("com.ld.sdk.charge.ChargeActivity")) {
                activityStatusMap.put(activity.getClass().getName(), 3);
            }
        }
    };
    /* --------------------------------------初始化---------------------------------------- */

    public void createPopWindow(String close) {
        UserAccountMgr.getInstance().createPopWindow(close);
    }

    public void hideFloat() {
        UserAccountMgr.getInstance().hideFloat();
    }

    /**
     * Always reports a click first. Bubble opens also report the bubble id and type and use the
     * no-argument createPopWindow; other opens pass an empty string.
     */
    public void showUserCenter(boolean isBubble) {
        DataReportMgr.getInstance().reportClick("悬浮窗");
        if (isBubble) {
            DataReportMgr.getInstance().bubbleReport("sdk_bubble_click", UserAccountMgr.getInstance().getBubbleId(), UserAccountMgr.getInstance().getBubbleType());
            UserAccountMgr.getInstance().createPopWindow();
        } else {
            UserAccountMgr.getInstance().createPopWindow("");
        }
    }

    public void checkUserEmpower(Activity activity, String hashMapParameters, UserEmpowerCallback userEmpowerCallback) {
        // Grants at once when an empowerment status is already stored (either getter) or when the
        // game is a yun game; yun games also get the status saved. Otherwise UserEmpowerDialog is
        // shown on the activity from getLoginActivity, and the user's choice is passed to the
        // callback unchanged.
        boolean isYunGame = UserAccountMgr.getInstance().checkYunGame();
        UserAccountMgr.getInstance().setActivity(activity);
        if (UserAccountMgr.getInstance().getEmpowerStatus(activity) || UserAccountMgr.getInstance().getReportUserEmpowerStatus(activity) || isYunGame) {
            if (isYunGame) {
                UserAccountMgr.getInstance().saveUserEmpowerStatus(activity, true);
            }
            userEmpowerCallback.callback(true);
        } else {
            UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                @Override
                public void listener(Activity activity) {
                    new UserEmpowerDialog(activity, hashMapParameters, new UserEmpowerCallback() {
                        @Override
                        public void callback(boolean isAccept) {
                            userEmpowerCallback.callback(isAccept);
                        }
                    });
                }
            });
        }
    }

    public void init(Activity activity, LdInfo ldInfo, TestHostInfo testHostInfo, InitCallBack initCallBack) {
        // Calls made while an init request is in flight are dropped, and their InitCallBack is
        // never invoked. Calls made after a successful init get onSuccess immediately, without a
        // new request.
        if (isInitializing) return;
        if (AccountApiImpl.getInstance().isInit()) {
            initCallBack.onSuccess();
            return;
        }
        // Test hosts are applied before the init request so it and later requests use them.
        // setHost later fills in only hosts that are still empty, so values set here take
        // priority.
        setTestHost(testHostInfo);
        mContext = activity.getApplicationContext();
        // The READ_PHONE_STATE grant is stored in device preferences before the request goes out.
        boolean phoneStatePermission = PermissionUtils.checkPermission(mContext, "android.permission.READ_PHONE_STATE");
        UserPreference.getDevicePreference().setPrefBoolean(mContext, "phone_state_permission", phoneStatePermission);

        isInitializing = true;
        UserAccountMgr.getInstance().setActivity(activity);
        UserAccountMgr.getInstance().checkYunGame();
        FlyingBall.getInstance().init(activity);
        mAppSecret = ldInfo.appSecret;

        InitInfo initInfo = new InitInfo();
        initInfo.appSecret = mAppSecret;
        // LdReportDataMgr is initialized before initInfo is built because isAdServing is read from
        // it. initSuccess initializes it again after a successful response.
        LdReportDataMgr.getInstance().init(activity.getApplication());
        initInfo.isAdServing = LdReportDataMgr.getInstance().isAdServing();
        initInfo.isNewHot = true;
        // Only test builds send gameId, channel and sunChannel and set isAutoInit. Otherwise those
        // fields are left unset in the request.
        if (ldInfo.isTest) {
            initInfo.isAutoInit = true;
            initInfo.gameId = ldInfo.gameId;
            initInfo.channel = ldInfo.channel;
            initInfo.sunChannel = ldInfo.sunChannel;
        }
        // Opens a report task that endTask closes in the callback. Code 1000 closes it with a null
        // error; any other code closes it with desc.
        int id = DataReportMgr.getInstance().beginTask("ldsdk_init", "初始化");
        AccountApiImpl.getInstance().init(mContext, initInfo, new RequestListener() {
            @Override
            public void callback(int code, String desc) {
                Application application = activity.getApplication();
                DataReportMgr.getInstance().init(application);

                // Code 1000 is the only success branch. Any other code may show the VPN dialog,
                // then shows desc as a toast and passes it to onFail. An empty desc is replaced
                // first: code 500 with no text becomes "error code = 500".
                String errorMsg = code == 1000 ? null : desc;
                DataReportMgr.getInstance().endTask(mContext, id, errorMsg);
                if (code == 1000) {
                    DataReportMgr.getInstance().requestInitReport("success");
                    initSuccess(activity.getApplication());
                    checkGameUpdate(activity);
                    initCallBack.onSuccess();
                } else {
                    if (NetworkChecker.isVPNConnected()) {
                        showVpnDialog(activity);
                    }
                    if (desc == null || desc.isEmpty()) {
                        desc = "error code = " + code;
                    }
                    LdToastUitl.ToastMessageLong(mContext, desc);
                    DataReportMgr.getInstance().requestInitReport(desc);
                    initCallBack.onFail(desc);
                }
                // Cleared on both outcomes, so init can be retried after a failure.
                isInitializing = false;
            }
        });

        // Called right after the asynchronous init request is sent, not from its callback, so the
        // notice request does not wait for init to finish.
        getNotice();
    }

    private void checkGameUpdate(Activity activity) {

        // Game id "2839" only: after init it opens the update page when the server's appCode is
        // newer than the installed version code and isUpdate is 1. For isUpdate 1, isShowDialog
        // always returns true.
        if ("2839".equals(AccountApiImpl.getInstance().getGameId())) {

            InitResult initResult = AccountApiImpl.getInstance().getInitResult();
            if (initResult != null) {
                int versionCode = LdUtils.AppCode(activity, activity.getPackageName());
                if (initResult.appCode > versionCode) {

                    if (initResult.isUpdate == 1) {
                        if (isShowDialog(initResult.isUpdate, initResult.appCode)) {
                            Log.d(TAG, "need update");
                            jumpPage(activity, "", LoginActivityImpl.OPERATE_GAME_UPDATE);
                        }
                    }
                }
            }

        }

    }


    private void getNotice() {
        // Does nothing while a system notice dialog is showing. Otherwise it fetches the notice
        // and, when data is non-null, builds a new SystemNoticeDialog on the activity supplied by
        // getLoginActivity.
        if (mSystemNoticeDialog != null && mSystemNoticeDialog.isShowing()) {
            return;
        }
        AccountApiImpl.getInstance().getNotice(new RequestCallback<NoticeBean>() {
            @Override
            public void callback(NoticeBean data) {
                if (data != null) {
                    UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                        @Override
                        public void listener(Activity activity) {
                            mSystemNoticeDialog = new SystemNoticeDialog(activity);
                            mSystemNoticeDialog.showDialog(data);
                        }
                    });
                }
            }
        });
    }

    public void showVpnDialog(Context context) {
        // Accepts only a live Activity. An application context or a finishing activity means no
        // dialog. show() is wrapped so a window that has gone away only logs a warning.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (!isActivityUsable(activity)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(0);
        builder.setTitle("连接服务器失败");//提示框标题
        builder.setMessage("\n\t" + "检测到当前设备开启了VPN，请关闭VPN后重试" + "\n\n");
        builder.setPositiveButton("关闭提示", null);//提示框按钮
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Throwable e) {
            Log.w(TAG, "show vpn dialog failed", e);
        }
    }

    /**
     * Runs after every successful init, whether it came from init or showLoginView. It prepares
     * the user web view and fills in message and user-center hosts from the init result.
     */
    private void initSuccess(Application application) {
        LdReportDataMgr.getInstance().init(application);
        UserAccountMgr.getInstance().initUserWebView();
        setHost();
    }

    /**
     * Each host is overridden only when the test value is non-null and non-empty, so a partially
     * filled TestHostInfo changes only those hosts.
     */
    private void setTestHost(TestHostInfo testHostInfo) {
        if (testHostInfo != null) {
            if (testHostInfo.userCenterUrl != null && !testHostInfo.userCenterUrl.equals(""))
                ApiConfig.getInstance().setUserCenterUrl(testHostInfo.userCenterUrl);
            if (testHostInfo.chargeH5Host != null && !testHostInfo.chargeH5Host.equals(""))
                ApiConfig.getInstance().setPayH5Host(testHostInfo.chargeH5Host);
            if (testHostInfo.loginHost != null && !testHostInfo.loginHost.isEmpty())
                ApiConfig.getInstance().setHostUrl(testHostInfo.loginHost);
            if (testHostInfo.activityHost != null && !testHostInfo.activityHost.isEmpty())
                ApiConfig.getInstance().setWelfareUrl(testHostInfo.activityHost);
            if (testHostInfo.chargeHost != null && !testHostInfo.chargeHost.isEmpty())
                ApiConfig.getInstance().setPayHost(testHostInfo.chargeHost);
        }
    }

    /**
     * Copies h5MsgUrl and h5UserCenterUrl from the init result only into hosts that are still
     * empty. A user-center URL set by setTestHost is therefore kept.
     */
    private void setHost() {
        InitResult initResult = AccountApiImpl.getInstance().getInitResult();
        if (initResult != null && LdUtils.isEmptyString(ApiConfig.getInstance().getMsgHost())) {
            ApiConfig.getInstance().setMsgHost(initResult.h5MsgUrl);
        }
        if (initResult != null && LdUtils.isEmptyString(ApiConfig.getInstance().getUserCenterUrl())) {
            ApiConfig.getInstance().setUserCenterUrl(initResult.h5UserCenterUrl);
        }
    }
    /* --------------------------------------end---------------------------------------- */

    /* --------------------------------------登录---------------------------------------- */
    public void showLoginView(final Activity activity, boolean isRegister, final LoginCallBack loginCallBack) {
        // Rejects an unusable activity with loginFail. If the SDK is not initialized, it first
        // runs an init with only mAppSecret and continues to loginRequest on code 1000.
        Log.d(TAG, "调用 showLoginView()");

        if (!isActivityUsable(activity)) {
            safeLoginFail(loginCallBack, "activity is unavailable");
            return;
        }

        // Lifecycle tracking starts here, before init or login, so the idle timer and
        // current-activity tracking also cover activities opened during login.
        registerActivityLifecycle(activity);

        // This fallback init reuses mAppSecret from an earlier init call. If init never ran, that
        // field is still null.
        if (!AccountApiImpl.getInstance().isInit()) {
            mContext = activity.getApplicationContext();
            Toast.makeText(activity, "正在初始化...", Toast.LENGTH_SHORT).show();
            InitInfo initInfo = new InitInfo();
            initInfo.appSecret = mAppSecret;
            AccountApiImpl.getInstance().init(mContext, initInfo, new RequestListener() {
                @Override
                public void callback(int code, String desc) {
                    if (code == 1000) {
                        initSuccess(activity.getApplication());
                        loginRequest(activity, loginCallBack);
                    } else {
                        safeLoginFail(loginCallBack, "初始化异常, 无法登陆");
                    }
                }
            });
        } else {
            loginRequest(activity, loginCallBack);
        }
    }

    /**
     * Registers the shared callbacks on the activity's Application. If a different Application was
     * registered before, its registration is removed first so callbacks never fire twice.
     */
    private void registerActivityLifecycle(Activity activity) {
        if (activity == null) {
            return;
        }
        Application application = activity.getApplication();
        if (application == null) {
            return;
        }
        if (application == mLifecycleApplication) {
            return;
        }
        if (mLifecycleApplication != null) {
            try {
                mLifecycleApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        mLifecycleApplication = application;
    }

    private void startTiming(final Activity activity) {
        // Runs on every tracked resume, but the work happens once. isLoadedTiming becomes true
        // when the idle prompt is skipped, disabled or shown; until then, each new activity class
        // gets a touch overlay.
        if (isLoadedTiming) {
            return;
        }

        // The idle prompt applies only when neither LdUtils.isLdPlayer() nor LdUtils.isYunPhone()
        // is true and the init result sets cphOnHookLead to 1. This dereferences getInitResult(),
        // so it relies on init having succeeded.
        if (!LdUtils.isLdPlayer() && !LdUtils.isYunPhone() && AccountApiImpl.getInstance().getInitResult().cphOnHookLead == 1) {

            long lastTime = UserPreference.getUserPreference().getPrefLong(activity, "on_hook_dialog_show_time", 0L);
            //距上次显示不足24小时
            boolean shownWithinDay = System.currentTimeMillis() - lastTime < DateUtils.DAY_IN_MILLIS;
            //仅显示1次且当前显示频率为2(仅提示一次),没满足时跳出
            if (lastTime != 0 && AccountApiImpl.getInstance().getInitResult().cphOnHookFrequency == 2 ||
                    //超过24小时显示一次，并且当前显示频率为1(超过24小时提示一次)，没满足，跳出
                    (AccountApiImpl.getInstance().getInitResult().cphOnHookFrequency == 1 && shownWithinDay)||
                            //挂机时长时间为0,即时间设为0关闭该功能
                    AccountApiImpl.getInstance().getInitResult().cphOnHookTime==0) {
                // Skips for good when frequency 2 was already shown once, when frequency 1 was
                // shown less than a day ago, or when cphOnHookTime is 0.
                isLoadedTiming = true;
                return;
            }
            if (mActivityList == null) {
                mActivityList = new ArrayList<>();
            }

            // Adds one transparent overlay per activity class so touches anywhere reset the idle
            // count.
            if (!mActivityList.contains(activity.getClass().getName())) {
                addTransparentView(activity);
            }

            if (mTimingHandler == null) {
                //20秒检测一次
                int showTime =  AccountApiImpl.getInstance().getInitResult().cphOnHookTime;
                // The timer's Handler binds to the calling thread's looper. requireNonNull throws
                // if that thread has no looper.
                mTimingHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                mTimingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick adds 20 seconds of idle time. With cphOnHookTime 60, the
                        // prompt is due on the third untouched tick; a touch at 50 s resets the
                        // count and restarts the wait.
                        mTimeCount += 1;
                        //20秒一次,累计时长达到挂机时间时弹窗
                        if ((mTimeCount * 20) >= showTime) {
                            // The prompt needs a live current activity. If there is none, the tick
                            // is undone and retried in 20 s, so the prompt waits for a usable
                            // activity instead of being lost.
                            Activity currentActivity = UserAccountMgr.getInstance().getActivity();
                            if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
                                new LdqYunPhoneDialog(UserAccountMgr.getInstance().getActivity());
                                // 设置标志为 true，表示已经加载过一次
                                isLoadedTiming = true;
                                UserPreference.getUserPreference().setPrefLong(mContext, "on_hook_dialog_show_time", System.currentTimeMillis());
                            } else {
                                mTimeCount -= 1;
                                mTimingHandler.postDelayed(this, 20_000L);
                            }
                        } else {
                            mTimingHandler.postDelayed(this, 20_000L);
                        }
                    }
                }, 20_000L);
            }
        } else {
            // Devices or configurations outside the idle-prompt conditions also set the one-time
            // flag, so later resumes return immediately.
            isLoadedTiming = true;
        }
    }

    /**
     * Covers the whole decor view with a fully transparent view whose only job is to observe
     * touches.
     */
    private void addTransparentView(final Activity activity) {
        mActivityList.add(activity.getClass().getName());

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View transparentView = new View(activity);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        transparentView.setLayoutParams(layoutParams);
        transparentView.setBackgroundColor(Color.parseColor("#00000000"));

        decorView.addView(transparentView);

        // Returning false leaves the event unconsumed, so the game's own views still get the touch
        // after the idle count is reset.
        transparentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 有触摸即重置挂机计时
                mTimeCount = 0;
                // 在处理完触摸事件后，将事件传递给下层的View处理
                return false;
            }
        });
    }

    /**
     * Tracks every activity except those whose names contain the login constant or
     * "com.ld.sdk.ChargeActivity". Each tracked resume may start the idle timer, and status 1
     * makes the activity the current one for this class and UserAccountMgr.
     */
    private void addActivityStatus(Activity activity, int status) {
        String activityName = activity.getClass().getName();
        if (activityName.contains(LOGIN_ACTIVITY) || activityName.contains("com.ld.sdk.ChargeActivity")) {
            return;
        }
        startTiming(activity);
        activityStatusMap.put(activity.getClass().getName(), 1);

        if (status == 1) {
            mActivity = activity;
            UserAccountMgr.getInstance().replaceActivity(mActivity);
        } else if (status == 3) {
            for (Integer value : activityStatusMap.values()) {
                if (value == 1) {
                    break;
                }
            }
        }
    }

    /**
     * Builds the login result listener, registers it with UserAccountMgr, and then either opens
     * the update page or starts LoginActivity. The listener runs later, when the login UI reports
     * a result.
     */
    private void loginRequest(final Activity activity, final LoginCallBack loginCallBack) {
        final LoginListener listener = new LoginListener() {
            @Override
            public void callback(int code, String desc, Session session) {

                // Any new login result first stops the previous session's play-time polling.
                // Success paths restart it for the new session.
                removePlayTime();

                // Codes 3, 2 and 4 are forwarded as exit, logout and account-cancellation
                // callbacks; logout also hides the floating ball. Codes 1001 to 1004 are login
                // failures.
                if (code == 3) {
                    safeExitGame(loginCallBack);
                    return;
                }

                if (code == 2) {
                    FlyingBall.getInstance().disappear();
                    safeLoginLogout(loginCallBack);
                    return;
                }

                if (code == 4) {
                    safeAccountCancellation(loginCallBack);
                    return;
                }

                if (code == 1001 || code == 1002 ||
                        code == 1003 || code == 1004) {
                    safeLoginFail(loginCallBack, desc);
                    return;
                }

                if (session != null) {
                    UserAccountMgr.getInstance().isFirstLogin = false;
                    // The session code is reduced to a login kind. 1000 or 3002 becomes 0 and goes
                    // through the real-name check; 1005 becomes 1; codes up to 1000 other than
                    // those keep their value. Every non-zero kind completes only when
                    // session.isLogin is true.
                    int tempCode = (code == 3002 || code == 1000) ? 0 : code;
                    tempCode = tempCode > 1000 ? 1 : tempCode;

                    if (code == 1000) {
                        UserAccountMgr.getInstance().saveUserEmpowerStatus(activity, true);
                    }

                    UserAccountMgr.getInstance().setSwitchAccountsUserName(null);
                    if (tempCode == 0) {
                        LdReportDataMgr.getInstance().onLogin();
                        // On a fresh login, verification codes 2 and 4 fail the login and hide the
                        // ball. Any other code continues with play-time checks, the success
                        // callback, the floating ball and message dialogs.
                        checkRealNameAuth(activity, new VerifyIdCardListener() {
                            @Override
                            public void callback(int code, String desc, boolean isAdult) {
                                if (code == 4 || code == 2) {
                                    FlyingBall.getInstance().disappear();
                                    safeLoginFail(loginCallBack, desc);
                                } else {
                                    checkPlayTime(isAdult, session.sessionId);
                                    safeLoginSuccess(loginCallBack, session.sessionId, session.timestamp, session.sign);

                                    showFloatWindow(activity, true);
                                    showUserData(session.sessionId);

                                }
                            }
                        });
                    } else {
                        if (session.isLogin) {
                            checkPlayTime(session.isAdult, session.sessionId);
                            safeLoginSuccess(loginCallBack, session.sessionId, session.timestamp, session.sign);
                            showUserData(session.sessionId);
                        }
                    }

                    // Keep-alive is started for any non-null session, even before the asynchronous
                    // real-name check finishes. Its listeners deliver notices and forced-offline
                    // events to this object.
                    AccountApiImpl.getInstance().startKeepAlive(pushMsgEventListener, onlineEventListener);

                } else {
                    safeLoginFail(loginCallBack, desc);
                }
            }
        };

        // The listener is registered before LoginActivity starts, so the activity can report its
        // result through UserAccountMgr.
        UserAccountMgr.getInstance().setLoginListener(listener);
        UserAccountMgr.getInstance().unInitMsgWebView();
        LdReportDataMgr.getInstance().activityResume(activity);

        // A newer server appCode redirects to the update page instead of the login page when
        // isShowDialog allows it. The login listener stays registered.
        InitResult initResult = AccountApiImpl.getInstance().getInitResult();
        //检查是否需要更新
        if (initResult != null) {
            int versionCode = LdUtils.AppCode(activity, activity.getPackageName());
            //版本更新
            if (initResult.appCode > versionCode) {
                if (isShowDialog(initResult.isUpdate, initResult.appCode)) {
                    Log.d(TAG, "need update");
                    jumpPage(activity, "", LoginActivityImpl.OPERATE_GAME_UPDATE);
                    return;
                }
            }
        }

        try {
            Log.d(TAG, "start LoginActivity");
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, LoginActivity.class);
            // An application context is used to start the activity, which needs
            // FLAG_ACTIVITY_NEW_TASK. A failure to start is only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the user-center web view, bubble and message web view for the session id, then
     * starts the chain of message popups.
     */
    private void showUserData(String id) {
        UserAccountMgr.getInstance().loadWebView();
        UserAccountMgr.getInstance().showBubble();
        UserAccountMgr.getInstance().initMsgWebView(id);
        showMsg();
    }

    /**
     * Message types are tried in order 3, 2, 1. Each lower type is fetched only when the one
     * before it returns null or an empty list.
     */
    private void showMsg() {
        AccountApiImpl.getInstance().getMsgData(3, new RequestCallback<List<MsgDataBean>>() {
            @Override
            public void callback(List<MsgDataBean> result) {
                if (result == null || result.isEmpty()) {
                    quickImageMsg();
                } else {
                    showMsgDialog(result, 3);
                }
            }
        });
    }

    private void quickImageMsg() {
        AccountApiImpl.getInstance().getMsgData(2, new RequestCallback<List<MsgDataBean>>() {
            @Override
            public void callback(List<MsgDataBean> result) {
                if (result == null || result.isEmpty()) {
                    quickTextMsg();
                } else {
                    showMsgDialog(result, 2);
                }
            }
        });
    }

    /**
     * The last type in the chain. An empty result ends the chain with no dialog.
     */
    private void quickTextMsg() {
        AccountApiImpl.getInstance().getMsgData(1, new RequestCallback<List<MsgDataBean>>() {
            @Override
            public void callback(List<MsgDataBean> result) {
                if (result != null && !result.isEmpty()) {
                    showMsgDialog(result, 1);
                }
            }
        });
    }

    private void showMsgDialog(final List<MsgDataBean> result, int type) {
        // The dialog is built on UserAccountMgr's handler because the message callbacks may arrive
        // on another thread.
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                    @Override
                    public void listener(Activity activity) {
                        MsgDialog msgDialog = new MsgDialog(activity, result, type);
                        msgDialog.setUserCenterCloseListener(new Runnable() {
                            @Override
                            public void run() {
                                // When the user-center page closes, type 2 moves on to type 1
                                // messages. Other types show the same list again.
                                if (type == 2) {
                                    quickTextMsg();
                                } else {
                                    showMsgDialog(result, type);
                                }
                            }
                        });
                        msgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // A type-2 dismiss continues to type 1 only when the dismissal was
                                // not for opening the user center. In that case the close listener
                                // above continues instead, so type 1 starts once.
                                if (type == 2 && !msgDialog.isDismissForUserCenter()) {
                                    quickTextMsg();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * isUpdate 1 always prompts. Otherwise the prompt is suppressed only when the stored
     * "appCancelUpdateCode" equals appCode: stored 120 with appCode 120 returns false, but appCode
     * 121 returns true.
     */
    private boolean isShowDialog(int isUpdate, int appCode) {
        int cancelledAppCode = UserPreference.getUserPreference().getPrefInt(mContext, "appCancelUpdateCode", 0);
        //强制弹出更新
        if (isUpdate == 1) {
            return true;
        }
        //不强制
        if (cancelledAppCode != appCode) {
            return true;
        }
        return false;
    }


    private void checkRealNameAuth(final Activity activity, VerifyIdCardListener verifyIdCardListener) {
        String gameId = AccountApiImpl.getInstance().getGameId();
        // A null game id and the ids "58" and "8888" skip real-name checks and report code 1 with
        // isAdult false.
        if (gameId == null || gameId.equals("58") || gameId.equals("8888")) {
            verifyIdCardListener.callback(1, "", false);
            return;
        }
        mActivity = activity;
        int realAuth = AccountApiImpl.getInstance().getRealAuth();
        // realAuth 1 or 2 shows VerifyRealNameDialog when the session has no real name and the
        // tracked activity is alive, with 2 making the dialog forced. 1200 is passed through to
        // getLoginActivity. All other cases report code 1 at once, with the session's isAdult when
        // a session exists.
        if (realAuth == 2 || realAuth == 1) {
            Session session = AccountApiImpl.getInstance().getCurSession();
            if (session != null && (session.realName == null || session.realName.equals("")) && isActivityAvailable()) {
                UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                    @Override
                    public void listener(Activity activity) {
                        mVerifyRealNameDialog = new VerifyRealNameDialog(activity, verifyIdCardListener, realAuth == 2);
                    }
                }, 1200);
            } else if (session != null) {
                verifyIdCardListener.callback(1, "", session.isAdult);
            } else {
                verifyIdCardListener.callback(1, "", false);
            }
        } else {
            verifyIdCardListener.callback(1, "", false);
        }
    }

    /**
     * Always cancels earlier polling. Only non-adult sessions re-arm it, with the first poll 10 s
     * later. Adults leave mPlayTimeSessionId null, which also disables the foreground checks.
     */
    private void checkPlayTime(boolean isAdult, String sessionId) {
        removePlayTime();
        if (!isAdult) {
            mPlayTimeSessionId = sessionId;
            mPlayTimeHandler.postDelayed(mPlayTimeCheckRunnable, PLAY_TIME_CHECK_INTERVAL_MS);
        }
    }

    /**
     * On resume, a non-adult session that is being polled gets an immediate poll instead of
     * waiting for the next 10 s tick, at most once per 3 s.
     */
    private void maybeCheckPlayTimeOnForeground(Activity activity) {
        if (activity == null || mPlayTimeSessionId == null) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - mLastPlayTimeForegroundCheckAt < PLAY_TIME_FOREGROUND_CHECK_DEBOUNCE_MS) {
            return;
        }
        mLastPlayTimeForegroundCheckAt = nowMs;
        removePlayTime();
        // The tracked id is replaced with AccountApiImpl's current user id. isPlayTimeSessionValid
        // compares against that same getter, so the immediate poll runs for whoever is logged in
        // now.
        mPlayTimeSessionId = AccountApiImpl.getInstance().getUserId();
        mPlayTimeHandler.post(mPlayTimeCheckRunnable);
    }

    /**
     * Clearing the id as well as removing callbacks means a poll callback already in flight also
     * stops at its next validity check.
     */
    private void removePlayTime() {
        mPlayTimeSessionId = null;
        mPlayTimeHandler.removeCallbacks(mPlayTimeCheckRunnable);
    }

    /**
     * Null-safe comparison. It is false after removePlayTime, and also false whenever the
     * logged-in user id no longer equals the tracked id.
     */
    private boolean isPlayTimeSessionValid() {
        return null != mPlayTimeSessionId && mPlayTimeSessionId.equals(AccountApiImpl.getInstance().getUserId());
    }

    private void scheduleNextPlayTimeCheck() {
        if (isPlayTimeSessionValid()) {
            mPlayTimeHandler.postDelayed(mPlayTimeCheckRunnable, PLAY_TIME_CHECK_INTERVAL_MS);
        } else {
            removePlayTime();
        }
    }

    /**
     * Only one time-out dialog at a time. Polling stops, and the user center, logout page and
     * floating view are cleared on UserAccountMgr's handler. isModifyPwd is true for
     * forced-offline events and false for play-time expiry.
     */
    private void showTimeOutDialog(final boolean isModifyPwd, final String hint) {
        if (null != mTimeOutDialog && mTimeOutDialog.isShowing()) {
            return;
        }
        removePlayTime();
        //关闭用户中心和隐藏悬浮球
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().closeUserCenterDialog();
                AccountApiImpl.getInstance().logoutPage(2);
                LdSdkManger.getInstance().hideFlowView(mActivity);
            }
        });
        // The dialog itself is posted 2 s later, and only if the tracked activity is alive and the
        // user is logged in when this check runs.
        if (isActivityAvailable() && AccountApiImpl.getInstance().isLogin()) {
            UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                        @Override
                        public void listener(Activity activity) {
                            mTimeOutDialog = new TimeOutDialog(activity, isModifyPwd, hint);
                        }
                    });
                }
            }, 2000);
        }
    }


    /**
     * All three overloads end in setShowVerifyIdCard. The first two use UserAccountMgr's current
     * activity, which is used only for the not-logged-in toast.
     */
    public void showVerifyDialog(VerifyIdCardListener verifyIdCardListener) {
        final Activity activity = UserAccountMgr.getInstance().getActivity();
        setShowVerifyIdCard(verifyIdCardListener, false,activity);
    }

    public void showVerifyDialog(VerifyIdCardListener verifyIdCardListener, boolean isForce) {
        final Activity activity = UserAccountMgr.getInstance().getActivity();
        setShowVerifyIdCard(verifyIdCardListener, isForce, activity);
    }

    public void showVerifyDialog(Activity activity,boolean isForce,VerifyIdCardListener verifyIdCardListener) {
        setShowVerifyIdCard(verifyIdCardListener, isForce,activity);
    }


    /**
     * An already-authenticated user gets callback code 1 with the birthday taken from the ID card
     * and isAdult, with no dialog. Logged-out callers get only a toast, and their listener is
     * never called.
     */
    private void setShowVerifyIdCard(final VerifyIdCardListener listener, final boolean isForce, final Activity activity) {
        if (AccountApiImpl.getInstance().isLogin()) {
            LdUserInfo userInfo = getUserInfo();
            if (userInfo != null && userInfo.isAuthenticated) {
                listener.callback(1, userInfo.birthday, userInfo.isAdult);
            } else {
                // A forced dialog that is showing is left alone, and this request's listener is
                // never called. A non-forced one is closed and replaced so the newest listener
                // receives the result.
                if (mVerifyRealNameDialog != null && mVerifyRealNameDialog.isShow() && mVerifyRealNameDialog.isForce()) {
                    return;
                }
                if (mVerifyRealNameDialog != null && mVerifyRealNameDialog.isShow()) {
                    //如果展示，且可取消，则关闭
                    mVerifyRealNameDialog.close();
                }
                UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                    @Override
                    public void listener(Activity activity) {
                        mVerifyRealNameDialog = new VerifyRealNameDialog(activity, listener, isForce);
                    }
                });
            }
        } else {
            if (activity != null && !activity.isFinishing()) {
                LdToastUitl.ToastMessage(activity, "未登录");
            }
        }
    }

    //退出释放
    public void DoRelease(Activity activity) {

        // Stops play-time polling, dismisses the time-out dialog, unregisters the receivers and
        // hides the floating ball. Each step is independent, so a failure in one does not skip the
        // others.
        removePlayTime();
        //关闭超时提示
        if (mTimeOutDialog != null && mTimeOutDialog.isShowing()) {
            mTimeOutDialog.dismiss();
        }

        unregisterSdkReceivers();

        try {
            FlyingBall.getInstance().disappear();
        } catch (Exception e) {
            Log.w(TAG, "hide floating ball failed", e);
        }
        if (isActivityUsable(activity)) {
            showFloatWindow(activity, false);
            LdReportDataMgr.getInstance().activityPause(activity);
        }


        // ---------------------退出后置空listener防止再次出现----------------------------
        mPayListener = null;

    }

    /* --------------------------------------支付---------------------------------------- */
    public void showChargeView(final Activity activity, final LdPayInfo payInfo, final PayCallback payCallback) {
        // Checks run in a fixed order: a usable activity, a logged-in session, valid pay info,
        // then an integer amount. Rejections after the first show an error dialog and report
        // payFail when it is dismissed.
        Log.i(TAG, "pay entry: activityUsable=" + isActivityUsable(activity)
                + ", callbackSet=" + (payCallback != null)
                + ", payInfo=" + buildPayInfoLogSummary(payInfo)
                + ", sdkVersion=" + "2540");
        if (!isActivityUsable(activity)) {
            Log.w(TAG, "pay entry rejected: activity unavailable");
            if (payCallback != null) {
                payCallback.payFail("activity is unavailable");
            }
            return;
        }
        final Session session = AccountApiImpl.getInstance().getCurSession();
        if (session == null || !AccountApiImpl.getInstance().isLogin()) {
            Log.w(TAG, "pay entry rejected: not login, sessionSet=" + (session != null));
            payErrorCallback(activity, "请先登录", payCallback);
            return;
        }
        if (payInfo == null || payInfo.checkError()) {
            Log.w(TAG, "pay entry rejected: invalid pay info, " + buildPayInfoLogSummary(payInfo));
            payErrorCallback(activity, "支付参数错误！", payCallback);
            return;
        }
        if (!LdUtils.isInteger(payInfo.amount)) {
            Log.w(TAG, "pay entry rejected: invalid amount");
            payErrorCallback(activity, "支付金额错误", payCallback);
            return;
        }

        // When pay requires a verified ID and the session has no card id, payment waits for the
        // verify dialog. Code 1 continues to doPay, code 2 only shows a toast, and anything else
        // fails the payment.
        if (AccountApiImpl.getInstance().isPayVerifyCard() && (session.cardId == null || session.cardId.equals(""))) {
            Log.i(TAG, "pay entry need real name verify");
            showVerifyDialog(new VerifyIdCardListener() {
                @Override
                public void callback(int code, String message, boolean isAdult) {
                    if (code == 1) {
                        doPay(activity, AccountApiImpl.getInstance().getGameId(), AccountApiImpl.getInstance().getChannelId(), AccountApiImpl.getInstance().getSunChannelId(), mAppSecret, session.userName, session.sessionId, payInfo, payCallback);
                    } else if (code == 2) {
                        LdToastUitl.ToastMessage(activity, "实名信息验证中，请稍后再试!");
                    } else {
                        payCallback.payFail("用户未实名认证");
                    }
                }
            });
        } else {
            doPay(activity, AccountApiImpl.getInstance().getGameId(), AccountApiImpl.getInstance().getChannelId(), AccountApiImpl.getInstance().getSunChannelId(), mAppSecret, session.userName, session.sessionId, payInfo, payCallback);
        }
    }

    /**
     * Without a usable activity, payFail is called immediately. Otherwise it is called only when
     * the error dialog is dismissed.
     */
    private static void payErrorCallback(final Activity activity, final String msg, final PayCallback payCallback) {
        if (!isActivityUsable(activity)) {
            Log.w(TAG, "pay error callback without dialog: activity unavailable"
                    + ", msgDigest=" + buildTextDigest(msg));
            if (payCallback != null) {
                payCallback.payFail(msg);
            }
            return;
        }
        BaseHintDialog dialogErr = BaseHintDialog.getDialogErr(activity, msg, new BaseHintDialog.HintDialogCallback() {
            @Override
            public void dismiss() {
                if (payCallback != null)
                    payCallback.payFail(msg);
            }
        });
        dialogErr.show();
    }


    /**
     * Builds ChargeInfo from the session, init settings and payInfo, wraps the game's callback in
     * a PayListener that maps result codes, and sends the charge down one of three routes.
     */
    private void doPay(Activity activity, String gameId, String channel, String sunChannel, String appSecret, String uname, String uid, LdPayInfo payInfo, PayCallback payCallback) {
        // When LdUtils.isFastClick() returns false, the request is dropped with only a log line,
        // and the game's callback is not called.
        if (!LdUtils.isFastClick()) {
            Log.w(TAG, "pay request ignored: fast click, " + buildPayInfoLogSummary(payInfo));
            return;
        }

        DataReportMgr.getInstance().payReport("sdk_pay_request", uid, "game_pay", "");

        final ChargeInfo chargeInfo = new ChargeInfo();
        chargeInfo.username = uname;
        chargeInfo.uid = uid;

        chargeInfo.gameId = gameId;
        chargeInfo.channel = channel;
        chargeInfo.sunChannel = sunChannel;
        chargeInfo.appSecret = appSecret;

        chargeInfo.orderId = payInfo.orderId;
        chargeInfo.amount = payInfo.amount;
        chargeInfo.productId = payInfo.productId;
        chargeInfo.productDesc = payInfo.productDesc;
        chargeInfo.productName = payInfo.productName;

        chargeInfo.roleId = payInfo.roleId;
        chargeInfo.roleName = payInfo.roleName;
        chargeInfo.serverId = payInfo.serverId;
        chargeInfo.serverName = payInfo.serverName;

        // Hosts come from ApiConfig at pay time, so test hosts or init-result hosts set earlier
        // are the ones used.
        chargeInfo.payHost = ApiConfig.getInstance().getPayHost();
        chargeInfo.payH5Host = ApiConfig.getInstance().getPayH5Host();
        chargeInfo.isHideCoupon = LdReportDataMgr.getInstance().isHideCoupon();

        chargeInfo.isHideLdBitPay = LdReportDataMgr.getInstance().isHideLdbit();

        chargeInfo.token = AccountApiImpl.getInstance().getUserToken();
        chargeInfo.deviceId = AccountApiImpl.getInstance().getNewDeviceId();
        // uid and username are assigned again from the current session here, so these session
        // values, not the uname and uid arguments, reach the charge request.
        chargeInfo.uid = AccountApiImpl.getInstance().getCurSession().sessionId;
        chargeInfo.username = AccountApiImpl.getInstance().getCurSession().userName;

        chargeInfo.isYunGame = UserAccountMgr.getInstance().isYunGame();
        chargeInfo.device_id = AccountApiImpl.getInstance().getDeviceId();
        // Parsed from the same version literal that showChargeView logs.
        chargeInfo.app_sdk_version = Integer.parseInt("2540");
        chargeInfo.originalGameId = AccountApiImpl.getInstance().getGameId();

        chargeInfo.mobile = AccountApiImpl.getInstance().getCurSession().mobile;
        chargeInfo.realName = AccountApiImpl.getInstance().getCurSession().realName;
        chargeInfo.idCard = AccountApiImpl.getInstance().getCurSession().cardId;

        // The report task opened here is closed at the end of the PayListener for every result
        // code.
        int id = DataReportMgr.getInstance().beginTask("ldsdk_pay", "支付");

        // Shared by the normal pay screen and the terminal broadcast receiver, so one mapping
        // serves both routes. Codes outside -4, 0, 1, 1003, 2 and 3 only close the report task
        // with desc as the error.
        PayListener payListener = new PayListener() {
            @Override
            public void callback(int code, String payUid, String billNo, String timestamp, String desc) {
                desc = desc != null ? desc : "";
                Log.i(TAG, "pay callback: code=" + code
                        + ", descDigest=" + buildTextDigest(desc)
                        + ", billNoSet=" + (billNo != null && !billNo.isEmpty())
                        + ", timestampSet=" + (timestamp != null && !timestamp.isEmpty()));
                // Code -4 asks for ID verification and, on success, reruns doPay with the original
                // arguments. That rerun builds a new ChargeInfo and passes the fast-click gate
                // again.
                if (code == -4) {
                    LdSdkManger.getInstance().verifyIdCard(activity, false, new VerifyIdCardListener() {
                        @Override
                        public void callback(int code, String message, boolean isAdult) {
                            if (code == 1) {
                                doPay(activity, gameId, channel, sunChannel, appSecret, uname, uid, payInfo, payCallback);
                            } else if (code == 2) {
                                LdToastUitl.ToastMessage(activity, "实名信息验证中，请稍后再试!");
                                payCallback.payFail("未实名认证");
                            } else {
                                LdToastUitl.ToastMessage(activity, "验证未通过!");
                                payCallback.payFail("未实名认证");
                            }
                        }
                    });
                } else if (code == 0) {
                    //刷新余额
                    String refreshJs = "refreshLdWallet(" + timestamp + ")";

                    UserAccountMgr.getInstance().callWebViewMethod(refreshJs);
                    payCallback.paySuccess(payUid, billNo, timestamp);
                    UserAccountMgr.getInstance().showBubble();
                } else if (code == 1 || code == 1003) {
                    // Codes 1 and 1003 send a failure report with order, amount, product and
                    // pay-way details before calling payFail.
                    DataReportMgr.getInstance().payReport("sdk_pay_request", uid, "game_pay", "fail", buildPayFailReportExtra(chargeInfo, code, desc));
                    payCallback.payFail(desc);
                } else if (code == 2) {
                    payCallback.payCancel();
                } else if (code == 3) {
                    // Code 3 opens the pop window with the timestamp after 1 s and reports a
                    // cancel to the game right away.
                    UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UserAccountMgr.getInstance().createPopWindow(timestamp);
                        }
                    }, 1000);

                    payCallback.payCancel();
                }
                // Only the first line of desc is reported: "timeout\nretry" closes the task with
                // "timeout".
                int newLinePosition = desc.indexOf("\n");
                String errorMsg = (newLinePosition != -1) ? desc.substring(0, newLinePosition) : desc;

                DataReportMgr.getInstance().endTask(activity, id, code == 0 ? null : errorMsg);
            }
        };

        //************************************终端支付*************************************
        // 如果支持新终端支付直接调用起支付，失败显示常规支付
        if (!LdUtils.isLdPlayer() && PhoneInfoReader.isPoolValue10004() && LdUtils.isYunPhone() && LdUtils.isLeiDianQuan()) {
            // Route one sends the order straight to the terminal without confirmation. Route two
            // first queries terminal capability through checkYunPhone. Any other device uses the
            // normal pay screen. Every terminal route falls back to the normal pay screen on
            // failure.
            Log.i(TAG, "pay route: yun phone direct terminal pay");
            yunPhoneInvokeLdqPay(activity, chargeInfo, payListener, false);
        } else if (!LdUtils.isLdPlayer() && LdUtils.isYunPhone()) {
            // 查询终端能力，支持则起终端支付，否则常规支付
            Log.i(TAG, "pay route: yun phone query terminal capability");
            checkYunPhone(activity, chargeInfo, payListener);
        } else {
            Log.i(TAG, "pay route: normal sdk pay");
            showNormalPay(activity, chargeInfo, payListener);
        }
        //************************************END*************************************
    }

    /**
     * Every route ends here when the terminal is not used. The notice is fetched again after the
     * pay screen opens.
     */
    private void showNormalPay(Activity activity, ChargeInfo info, PayListener payListener) {
        Log.i(TAG, "pay show normal: activityUsable=" + isActivityUsable(activity)
                + ", " + buildChargeInfoLogSummary(info));
        PayApiImpl.getInstance().showPay(activity, info, payListener);
        getNotice();
    }

    /**
     * One-shot guard shared with the confirmation poll. Whichever of the timeout, a failed confirm
     * request or a confirm exception comes first opens the pay screen, and the others are ignored.
     */
    private void fallbackNormalPay(Activity activity, ChargeInfo info, PayListener payListener) {
        if (isTerminalPayHandled) {
            Log.i(TAG, "pay fallback ignored: terminal flow already handled");
            return;
        }
        isTerminalPayHandled = true;
        Log.i(TAG, "pay fallback: normal sdk pay");
        showNormalPay(activity, info, payListener);
    }

    /**
     * Adds only non-empty fields, so the report extra always has callback_code and may have
     * nothing else. A JSON error leaves whatever was added before it.
     */
    private JSONObject buildPayFailReportExtra(ChargeInfo info, int code, String desc) {
        JSONObject extraReport = new JSONObject();
        try {
            extraReport.put("callback_code", code);
            if (desc != null && !desc.isEmpty()) {
                extraReport.put("fail_reason", desc);
            }
            if (info != null) {
                if (info.orderId != null && !info.orderId.isEmpty()) {
                    extraReport.put("app_order_id", info.orderId);
                }
                if (info.amount != null && !info.amount.isEmpty()) {
                    extraReport.put("amount", info.amount);
                }
                if (info.productId != null && !info.productId.isEmpty()) {
                    extraReport.put("product_id", info.productId);
                }
                if (info.payWay != null && !info.payWay.isEmpty()) {
                    extraReport.put("pay_way", info.payWay);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraReport;
    }

    /**
     * Logs order and product ids only as digests, and other fields only as set or unset flags, so
     * raw pay data never reaches the log.
     */
    private static String buildPayInfoLogSummary(LdPayInfo payInfo) {
        if (payInfo == null) {
            return "null";
        }
        return "orderId=" + buildValueDigest(payInfo.orderId)
                + ", productId=" + buildValueDigest(payInfo.productId)
                + ", amountSet=" + !LdUtils.isEmptyString(payInfo.amount)
                + ", productNameSet=" + !LdUtils.isEmptyString(payInfo.productName)
                + ", roleIdSet=" + !LdUtils.isEmptyString(payInfo.roleId)
                + ", serverIdSet=" + !LdUtils.isEmptyString(payInfo.serverId);
    }

    private static String buildChargeInfoLogSummary(ChargeInfo chargeInfo) {
        if (chargeInfo == null) {
            return "chargeInfo=null";
        }
        return "orderId=" + buildValueDigest(chargeInfo.orderId)
                + ", productId=" + buildValueDigest(chargeInfo.productId)
                + ", amountSet=" + !LdUtils.isEmptyString(chargeInfo.amount)
                + ", payWaySet=" + !LdUtils.isEmptyString(chargeInfo.payWay)
                + ", payHostSet=" + !LdUtils.isEmptyString(chargeInfo.payHost)
                + ", payH5HostSet=" + !LdUtils.isEmptyString(chargeInfo.payH5Host)
                + ", gameIdSet=" + !LdUtils.isEmptyString(chargeInfo.gameId)
                + ", channelSet=" + !LdUtils.isEmptyString(chargeInfo.channel)
                + ", sunChannelSet=" + !LdUtils.isEmptyString(chargeInfo.sunChannel)
                + ", yunGame=" + chargeInfo.isYunGame;
    }

    /**
     * Replaces a value with its length and hex String.hashCode: "abc" becomes "len3_hash17862". A
     * null or empty value becomes "empty".
     */
    private static String buildValueDigest(String value) {
        if (LdUtils.isEmptyString(value)) {
            return "empty";
        }
        return "len" + value.length() + "_hash" + Integer.toHexString(value.hashCode());
    }

    private static String buildTextDigest(String value) {
        return buildValueDigest(value);
    }

    /**
     * With isCheck true, it sends the confirmation message and polls for the broadcast that sets
     * isConfirmTerminalPay, then calls itself with isCheck false to send the serialized
     * ChargeInfo. With isCheck false, it sends the order directly.
     */
    private void yunPhoneInvokeLdqPay(final Activity activity, final ChargeInfo info, final PayListener payListener, boolean isCheck) {
        try {
            Log.i(TAG, "terminal pay invoke: confirm=" + isCheck
                    + ", receiverRegistered=" + mLdqPayReceiverRegistered
                    + ", " + buildChargeInfoLogSummary(info));
            YunPhoneSendMessageInfo sendPayMessageInfo = new YunPhoneSendMessageInfo();
            sendPayMessageInfo.action = PUSH_MSG_ACTION;
            // The order travels as a JSON string inside the outer message JSON, so the ChargeInfo
            // is serialized twice.
            sendPayMessageInfo.data = isCheck ? TERMINAL_PAY_CONFIRM_DATA : new Gson().toJson(info);
            String postJsonSend = new Gson().toJson(sendPayMessageInfo);
            // 确认请求时重置标志
            if (isCheck) {
                // Both flags reset only for a new confirmation round, so a confirmation or
                // fallback left over from an earlier payment cannot decide this one.
                isConfirmTerminalPay = false;
                isTerminalPayHandled = false;
            }
            // Set before the receiver is registered and before the request is sent, so a broadcast
            // arriving at any point finds the current listener.
            this.mPayListener = payListener;
            if (!mLdqPayReceiverRegistered) {
                // 注册广播
                mLdqPayResultBroadcastReceiver = new LdqPayResultBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(EXTERNAL_PAY_ACTION);
                try {
                    // On Android 14 and later, a runtime-registered receiver must declare an
                    // export flag; RECEIVER_NOT_EXPORTED is used there. mContext is set by init or
                    // showLoginView.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        mContext.registerReceiver(mLdqPayResultBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        mContext.registerReceiver(mLdqPayResultBroadcastReceiver, filter);
                    }
                    mLdqPayReceiverRegistered = true;
                    Log.i(TAG, "terminal pay receiver registered");
                } catch (Throwable t) {
                    Log.w(TAG, "register pay receiver failed", t);
                    // A failed registration leaves the flag false, so the next payment tries to
                    // register again.
                    mLdqPayResultBroadcastReceiver = null;
                    mLdqPayReceiverRegistered = false;
                }
            }
            if (isCheck) {
                // 每100毫秒检查终端确认结果，超过1.5秒未确认则走常规支付
                final long startTime = System.currentTimeMillis();
                // Polls every 100 ms on UserAccountMgr's handler. A confirmation seen by the third
                // poll (about 300 ms) sends the order. Without one, the first poll at or after
                // 1500 ms falls back to the normal pay screen.
                final Runnable waitPayOrJumpCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isTerminalPayHandled) {
                            return;
                        }
                        if (isConfirmTerminalPay) {
                            isTerminalPayHandled = true;
                            yunPhoneInvokeLdqPay(activity, info, payListener, false);
                        } else {
                            if (System.currentTimeMillis() - startTime >= 1500) {
                                Log.w(TAG, "terminal pay confirm timeout, fallback normal pay");
                                fallbackNormalPay(activity, info, payListener);
                            } else {
                                UserAccountMgr.getInstance().getHandler().postDelayed(this, 100);
                            }
                        }
                    }
                };
                UserAccountMgr.getInstance().getHandler().postDelayed(waitPayOrJumpCheckRunnable, 100);
            }
            // Only a non-200 response triggers a fallback. A 200 response does nothing here, and
            // the pay result is expected later through the broadcast.
            LocalHttpClientExample.postAsync(YUN_PHONE_LOCAL_HTTP_URL, postJsonSend, new LocalHttpClientExample.Callback() {
                @Override
                public void onResponse(int code) {
                    Log.i(TAG, "terminal pay local response: confirm=" + isCheck + ", code=" + code);
                    if (code != 200) {
                        if (isCheck) {
                            Log.w(TAG, "terminal pay confirm request failed, fallback normal pay");
                            fallbackNormalPay(activity, info, payListener);
                        } else {
                            Log.w(TAG, "terminal pay request failed, fallback normal pay");
                            showNormalPay(activity, info, payListener);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A serialization or registration exception falls back the same way as a failed HTTP
            // response.
            Log.e(TAG, "terminal pay invoke failed: confirm=" + isCheck, e);
            if (isCheck) {
                fallbackNormalPay(activity, info, payListener);
            } else {
                showNormalPay(activity, info, payListener);
            }
        }
    }

    /**
     * Asks the local endpoint for user info. Terminal pay with confirmation is used only when the
     * response parses to exactly one entry whose clientType is 1. No response, a parse error or
     * any other list opens the normal pay screen.
     */
    private void checkYunPhone(final Activity activity, final ChargeInfo info, final PayListener payListener) {
        try {
            Log.i(TAG, "yun phone pay capability query start");
            YunPhoneSendMessageInfo sendMsgInfo = new YunPhoneSendMessageInfo();
            sendMsgInfo.action = "query_user";
            String postJsonSend = new Gson().toJson(sendMsgInfo);
            LocalHttpClientExample.postForBodyAsync(YUN_PHONE_LOCAL_HTTP_URL, postJsonSend, new LocalHttpClientExample.BodyCallback() {
                @Override
                public void onResponse(LocalHttpClientExample.BodyResponse response) {
                    Log.i(TAG, "yun phone pay capability response: success=" + (response != null && response.isSuccess())
                            + ", bodyDigest=" + buildTextDigest(response == null ? null : response.body));
                    if (response != null && response.isSuccess()) {
                        try {
                            Type listType = new TypeToken<List<YunPhoneUserInfo>>() {
                            }.getType();
                            List<YunPhoneUserInfo> yunPhoneUserInfoList = new Gson().fromJson(response.body, listType);
                            Log.i(TAG, "yun phone pay capability parsed: count=" + (yunPhoneUserInfoList == null ? 0 : yunPhoneUserInfoList.size())
                                    + ", clientType=" + (yunPhoneUserInfoList != null && yunPhoneUserInfoList.size() == 1 ? yunPhoneUserInfoList.get(0).clientType : -1));
                            if (yunPhoneUserInfoList != null && yunPhoneUserInfoList.size() == 1 && (yunPhoneUserInfoList.get(0).clientType == 1) ) {
                                yunPhoneInvokeLdqPay(activity, info, payListener, true);
                            } else {
                                Log.i(TAG, "yun phone pay capability unsupported, use normal pay");
                                showNormalPay(activity, info, payListener);
                            }
                        } catch (Throwable t) {
                            Log.w(TAG, "yun phone pay capability parse failed, use normal pay", t);
                            showNormalPay(activity, info, payListener);
                        }
                    } else {
                        Log.w(TAG, "yun phone pay capability query failed, use normal pay");
                        showNormalPay(activity, info, payListener);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "yun phone pay capability query exception, use normal pay", e);
            showNormalPay(activity, info, payListener);
        }
    }


    /**
     * Hides the ball when it is flagged hidden, isShow is false, nobody is logged in, there is no
     * session, or the game is a yun game. Otherwise it shows the full ball only when
     * UserAccountMgr allows the pop window. Hiding also fetches the notice.
     */
    public void showFloatWindow(Activity activity, boolean isShow) {

        boolean isHideFloat = UserAccountMgr.getInstance().isHideFloat();
        Log.d(TAG, "isHideFloat = " + isHideFloat);

        if (isHideFloat || !isShow || !AccountApiImpl.getInstance().isLogin() || (AccountApiImpl.getInstance().getCurSession()) == null || UserAccountMgr.getInstance().isYunGame()) {

            FlyingBall.getInstance().disappear();
        } else {

            if (UserAccountMgr.getInstance().isShowPopWindow()) {
                FlyingBall.getInstance().displayFull(activity);
            }

        }
        if (!isShow) {
            getNotice();
        }
    }

    /**
     * Returns null when not logged in. Most fields are empty strings, and realName, birthday and
     * isAdult are filled only when the session has a non-empty card id. The birthday comes from
     * LdUtils.getIdCordDate.
     */
    public LdUserInfo getUserInfo() {
        Session session = AccountApiImpl.getInstance().getCurSession();
        if (session == null || !AccountApiImpl.getInstance().isLogin()) {
            return null;
        }
        try {
            LdUserInfo info = new LdUserInfo();
            info.username = "";
            info.uid = session.sessionId;
            info.phoneNumber = "";
            info.avatar = session.avatarUrl;
            info.password = "";
            info.email = "";
            info.nickName = "";
            info.realName = "";
            info.birthday = "";
            info.isAdult = false;
            info.isAuthenticated = !(session.cardId == null || session.cardId.equals(""));
            if (info.isAuthenticated) {
                info.realName = session.realName;
                info.birthday = LdUtils.getIdCordDate(session.cardId);
                info.isAdult = session.isAdult;
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 是否登录
     */
    public boolean isLogin() {
        return AccountApiImpl.getInstance().isLogin();
    }

    /**
     * 是否初始化过
     */
    public boolean isInit() {
        return AccountApiImpl.getInstance().isInit();
    }
    /* --------------------------------------end---------------------------------------- */

    /* ---------------------------------------退出--------------------------------------- */
    public void showExitView(final Activity context, final ExitCallBack back) {
        // Prefers posting to UserAccountMgr's handler. Without one, it shows the dialog directly
        // on the main thread; on any other thread it finishes at once with action 0 and no dialog.
        Handler handler = UserAccountMgr.getInstance().getHandler();
        if (handler != null) {
            //避免线程问题
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showTipsDialog(context, back);
                }
            });
        } else if (Looper.getMainLooper() == Looper.myLooper()) {
            showTipsDialog(context, back);
        } else {
            safeExitFinish(back, 0, "退出游戏");
        }
    }

    /**
     * An unusable activity finishes with action 1 ("继续游戏"), the same as closing the dialog. While
     * a tips dialog is showing, repeated calls return without ever calling back.
     */
    private void showTipsDialog(final Activity context, final ExitCallBack back) {
        if (!isActivityUsable(context)) {
            safeExitFinish(back, 1, "继续游戏");
            return;
        }
        if (null != mTipsDialog && mTipsDialog.isShowing()) {
            return;
        }
        UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
            @Override
            public void listener(Activity activity) {
                mTipsDialog = LdDialogHelper.showTipsOnlyNoClose(activity);
                if (mTipsDialog == null) {
                    safeExitFinish(back, 1, "继续游戏");
                    return;
                }
                mTipsDialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming releases the SDK against UserAccountMgr's current activity,
                        // clears the legacy code cache, then reports action 0.
                        SdkApiImpl.this.DoRelease(UserAccountMgr.getInstance().getActivity());

                        LdUtils.clearLegacyCodeCacheIfNeed(context != null ? context : mContext);

                        safeExitFinish(back, 0, "退出游戏");
                    }
                });

                mTipsDialog.setOnCloseListener(new TipsDialog.TipsCloseListener() {
                    @Override
                    public void onClose() {
                        safeExitFinish(back, 1, "继续游戏");
                    }
                });
            }
        });
    }

    /**
     * Each safe* helper skips a null callback and catches Throwable, so an exception in the game's
     * callback is logged and never reaches the SDK flow that called it.
     */
    private void safeExitGame(LoginCallBack back) {
        if (back == null) {
            return;
        }
        try {
            back.exitGame();
        } catch (Throwable t) {
            Log.w(TAG, "login callback exitGame failed", t);
        }
    }

    private void safeLoginLogout(LoginCallBack back) {
        if (back == null) {
            return;
        }
        try {
            back.loginLogout();
        } catch (Throwable t) {
            Log.w(TAG, "login callback logout failed", t);
        }
    }

    private void safeAccountCancellation(LoginCallBack back) {
        if (back == null) {
            return;
        }
        try {
            back.accountCancellation();
        } catch (Throwable t) {
            Log.w(TAG, "login callback accountCancellation failed", t);
        }
    }

    private void safeLoginFail(LoginCallBack back, String desc) {
        if (back == null) {
            return;
        }
        try {
            back.loginFail(desc);
        } catch (Throwable t) {
            Log.w(TAG, "login callback fail failed", t);
        }
    }

    /**
     * Callers pass session.sessionId, session.timestamp and session.sign as uid, token and
     * extData.
     */
    private void safeLoginSuccess(LoginCallBack back, String uid, String token, String extData) {
        if (back == null) {
            return;
        }
        try {
            back.loginSuccess(uid, token, extData);
        } catch (Throwable t) {
            Log.w(TAG, "login callback success failed", t);
        }
    }

    private void safeExitFinish(ExitCallBack back, int actionCode, String message) {
        if (back == null) {
            return;
        }
        try {
            back.onFinish(actionCode, message);
        } catch (Throwable t) {
            Log.w(TAG, "exit callback failed", t);
        }
    }

    /**
     * Each receiver is unregistered in its own try. IllegalArgumentException, which Android throws
     * for a receiver that is not registered, is logged as already unregistered.
     */
    private void unregisterSdkReceivers() {
        try {
            WXQQLoginMgr.getInstance().unRegisterReceiver();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "WXQQ receiver already unregistered", e);
        } catch (Throwable t) {
            Log.w(TAG, "WXQQ receiver unregister failed", t);
        }
        try {
            UserAccountMgr.getInstance().unRegisterReceiver();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "UserAccount receiver already unregistered", e);
        } catch (Throwable t) {
            Log.w(TAG, "UserAccount receiver unregister failed", t);
        }
        unregisterLdqPayReceiver();
    }

    private void unregisterLdqPayReceiver() {
        try {
            // Returns early when nothing was registered. The finally block still runs, so the flag
            // and receiver reference are cleared on every path.
            if (!mLdqPayReceiverRegistered || mContext == null || mLdqPayResultBroadcastReceiver == null) {
                return;
            }
            try {
                mContext.unregisterReceiver(mLdqPayResultBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "pay receiver already unregistered", e);
            } catch (Throwable t) {
                Log.w(TAG, "pay receiver unregister failed", t);
            }
        } finally {
            mLdqPayReceiverRegistered = false;
            mLdqPayResultBroadcastReceiver = null;
        }
    }

    /**
     * Static check used wherever a caller-supplied activity is about to host a dialog, a toast or
     * a callback decision.
     */
    private static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /* --------------------------------------end---------------------------------------- */

    public void enterGame(final Context context, LdGameInfo info, final EntryCallback callback) {
        // Needs a logged-in session with a sessionId. Otherwise the callback gets code 1 and a
        // login-required message, and nothing is reported.
        Session session = AccountApiImpl.getInstance().getCurSession();
        if (session != null && AccountApiImpl.getInstance().isLogin() && session.sessionId != null) {
            GameInfo gameInfo = new GameInfo();
            gameInfo.uid = info.uid;
            gameInfo.serverId = info.serverId;
            gameInfo.serverName = info.serverName;
            gameInfo.roleId = info.roleId;
            gameInfo.level = info.level;
            gameInfo.roleName = info.roleName;
            gameInfo.roleType = info.roleType;
            gameInfo.money = info.money;
            gameInfo.partyName = info.partyName;
            gameInfo.vipLevel = info.vipLevel;
            gameInfo.powerNum = info.powerNum;
            Log.d(TAG, "调用 enterGame()");
            // The entry_game result is passed to the callback unchanged.
            AccountApiImpl.getInstance().entry_game(gameInfo, new RequestListener() {
                @Override
                public void callback(int code, String desc) {
                    if (callback != null) {
                        callback.callback(code, desc);
                    }
                }
            });

            // The same GameInfo object is changed after being handed to entry_game. Its uid
            // becomes the session id, and the token is replaced by a placeholder.
            gameInfo.uid = session.sessionId;
            gameInfo.token = "token_info";
            // The whole JSON is lowercased before the placeholder is replaced with
            // session.loginInfo, so loginInfo keeps its case while every other key and value is
            // lowercased.
            String roleInfo = new Gson().toJson(gameInfo).toLowerCase();
            roleInfo = roleInfo.replace("token_info", session.loginInfo);
            LdReportDataMgr.getInstance().onReportRoleInfo(roleInfo, mAppSecret);

        } else if (callback != null) {
            Log.d("ldsdk", "enterGame, 请先登录游戏！！");
            callback.callback(1, "请先登录游戏！！");
        }
    }

    public void quickVipInfo(final VipInfoCallback callback) {
        AccountApiImpl.getInstance().quickVipInfo(new UserVipInfoCallback() {
            @Override
            public void callback(String data) {
                callback.callback(data);
            }
        });
    }

    /**
     * Closes the real-name dialog last created by checkRealNameAuth or setShowVerifyIdCard, if
     * there is one.
     */
    public void closeDialog() {
        if (mVerifyRealNameDialog != null) {
            mVerifyRealNameDialog.close();
        }
    }

    /* --------------------------------------notice---------------------------------------- */
    private final PushMsgEventListener pushMsgEventListener = new PushMsgEventListener() {
        // Notices are dropped when the event or its body is null, or when the tracked activity is
        // gone. Otherwise a NoticeDialog is shown on UserAccountMgr's handler.
        @Override
        public void pushmsgEvent(final PushMsgEvent event) {
            if (event == null || !isActivityAvailable()) {
                return;
            }
            if (event.getMsgbody() == null || !isActivityAvailable()) {
                return;
            }
            UserAccountMgr.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    UserAccountMgr.getInstance().getLoginActivity(new LoginActivityListener() {
                        @Override
                        public void listener(Activity activity) {
                            new NoticeDialog(activity).showDialog(event);
                        }
                    });
                }
            });
        }
    };

    /**
     * A forced-offline event opens the time-out dialog with isModifyPwd true and the event's
     * offline description.
     */
    private OnlineEventListener onlineEventListener = new OnlineEventListener() {
        @Override
        public void outlineEvent(final OnlineEvent event) {
            UserAccountMgr.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showTimeOutDialog(true, event.getOfflineDesc());
                }
            });
        }

        // The online event only prints to standard output.
        @Override

        public void onlineEvent(OnlineEvent event) {
            System.out.print("连接成功");
        }
    };

    /**
     * Unlike isActivityUsable, this checks the tracked mActivity that resume callbacks and
     * checkRealNameAuth set, not a caller-supplied one.
     */
    private boolean isActivityAvailable() {
        return mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed();
    }

    /* --------------------------------------end---------------------------------------- */

    /* --------------------------------------跳转H5界面---------------------------------------- */
    public void jumpPage(Context context, String url, int pageId) {
        // Opens LoginActivity on a given page id and url. NEW_TASK allows a non-activity context,
        // and a launch failure is only printed.
        try {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("pageId", pageId);
            intent.putExtra("url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* --------------------------------------end---------------------------------------- */

    public void openCloudPhone() {
    }

    /**
     * Registered on mContext only by yunPhoneInvokeLdqPay and unregistered by
     * unregisterLdqPayReceiver. It works through the outer object's mPayListener and
     * isConfirmTerminalPay.
     */
    class LdqPayResultBroadcastReceiver extends BroadcastReceiver {
        public LdqPayResultBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || mPayListener == null) {
                Log.w(TAG, "terminal pay broadcast ignored: intentSet=" + (intent != null)
                        + ", listenerSet=" + (mPayListener != null));
                return;
            }
            // A missing code reads as -1, which goes to the listener and only closes the report
            // task. Code 1123 only sets the confirmation flag that the 100 ms poll reads.
            int code = intent.getIntExtra("code", -1);
            Log.i(TAG, "terminal pay broadcast received: code=" + code);
            // 终端已确认收到支付请求
            if (code == 1123) {
                isConfirmTerminalPay = true;
            } else {
                // 回调支付结果
                String uid = intent.getStringExtra("uid");
                String billNo = intent.getStringExtra("billNo");
                String timeStamp = intent.getStringExtra("timestamp");
                // The description is read from the extra key "decs", and null becomes an empty
                // string before the listener splits off its first line.
                String desc = intent.getStringExtra("decs");
                mPayListener.callback(code, uid, billNo, timeStamp, desc == null ? "" : desc);
            }
        }
    }
}
