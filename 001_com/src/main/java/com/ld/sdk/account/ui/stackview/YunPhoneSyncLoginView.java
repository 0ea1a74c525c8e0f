/*
 * Runs a one-tap authorized login for the SDK from a cloud phone's local agent. A button click
 * first asks the agent at localhost which users control the device. It then registers a broadcast
 * receiver, asks the agent to push login data, and starts a short timeout. The first broadcast
 * carrying a uid and token becomes an SDK login, whose result goes back to the agent and on to
 * dealLogin. The waiting and handling flags, the receiver and the timeout are shared by every
 * path, and each path that ends a wait resets the wait, unregisters the receiver and notifies the
 * agent.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ld.sdk.YunPhoneSendMessageInfo;
import com.ld.sdk.YunPhoneUserInfo;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.info.LoginInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.LocalHttpClientExample;
import com.ld.sdk.common.util.ResIdManger;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class YunPhoneSyncLoginView extends BaseStackView {
    private static final String TAG = "YunPhoneSyncLoginView";
    /**
     * The receiver is registered for this action only, and handleLoginBroadcast also drops intents
     * whose non-empty action differs from it.
     */
    private static final String EXTERNAL_LOGIN_ACTION = "com.ld.sdk.login.action";
    /**
     * The same agent action both asks for login data (with TERMINAL_LOGIN_OPEN_DATA) and reports
     * the result (with a JSON payload tagged TERMINAL_LOGIN_RESULT_EVENT).
     */
    private static final String PUSH_MSG_ACTION = "push_msg";
    private static final String TERMINAL_LOGIN_OPEN_DATA = "get_login_info";
    private static final String TERMINAL_LOGIN_RESULT_EVENT = "sync_login_result";
    /**
     * Every request in this view, query_user and push_msg alike, goes to this single local
     * endpoint.
     */
    private static final String YUN_PHONE_LOCAL_HTTP_URL = "http://localhost:20201";
    /**
     * How long a wait may last with no broadcast before mSyncLoginTimeoutRunnable treats it as a
     * failure; a broadcast that arrives later is ignored.
     */
    private static final long SYNC_LOGIN_TIMEOUT_MS = 1500L;
    private static final long PLAIN_TOAST_DISPLAY_MS = 3000L;
    /**
     * Shifts the overlay toast downward from the centre of its host; converted to pixels through
     * LdUtils.dip2px.
     */
    private static final int PLAIN_TOAST_Y_OFFSET_DP = 150;

    private Button mSyncLoginBtn;
    private TextView mPlainToastView;
    private FrameLayout mPlainToastParent;
    private Runnable mPlainToastHideRunnable;
    private CharSequence mSyncLoginBtnText;
    /**
     * True from startSyncLoginWaiting until finishSyncLoginWaiting; it blocks repeat clicks and
     * gates broadcasts, the timeout and HTTP failure handling.
     */
    private boolean mWaitingSyncLoginResult;
    /**
     * Set by the first accepted broadcast so that a second one in the same wait is ignored;
     * cleared at the start and end of every wait.
     */
    private boolean mSyncLoginBroadcastHandled;
    private BroadcastReceiver mLoginBroadcastReceiver;
    /**
     * Makes registerLoginReceiver idempotent and tells unregisterLoginReceiver whether there is
     * anything to remove.
     */
    private boolean mLoginReceiverRegistered;
    /**
     * True while the SDK login call is in flight; cleared in its callback, in its catch block and
     * in activityOnDestroy.
     */
    private boolean mHandlingLoginResult;

    private final Activity mActivity;
    /**
     * Posted on contentView by startSyncLoginWaiting; if a result has already ended the wait, the
     * guard makes a late run do nothing.
     */
    private final Runnable mSyncLoginTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mWaitingSyncLoginResult) {
                return;
            }
            Log.w(TAG, "sync login timeout");
            finishSyncLoginWaiting();
            unregisterLoginReceiver();
            // 超时未等到SDK广播，按失败处理并提示用户
            notifyTerminalLoginStatus(false, "授权登录超时");
            showToastOnUiThread("当前客户端版本不支持授权登录，请升级后重试");
        }
    };

    public YunPhoneSyncLoginView(Activity activity, View.OnClickListener onClickListener, int terminalType) {
        // The superclass is given the layout name, and contentView, which the lookups below use,
        // comes from it.
        super(activity, "ld_yun_phone_sync_login");
        mActivity = activity;
        mOnClickListener = onClickListener;
        initView(activity, terminalType);
    }

    private void initView(Activity activity, int terminalType) {
        mSyncLoginBtn = (Button) ResIdManger.getResViewId(activity, "yun_phone_sync_login_btn", contentView);
        ImageView terminalIcon = (ImageView) ResIdManger.getResViewId(activity, "yun_phone_sync_login_icon", contentView);
        TextView terminalName = (TextView) ResIdManger.getResViewId(activity, "yun_phone_sync_login_device_name", contentView);
        // A terminalType of 0 selects the first name and icon; any other value selects the second.
        if (terminalType == 0) {
            terminalName.setText("雷电云手机");
            terminalIcon.setImageResource(ResIdManger.getResDrawable(activity, "ld_yunphone_icon_ldy"));
        } else {
            terminalName.setText("小滴云手机");
            terminalIcon.setImageResource(ResIdManger.getResDrawable(activity, "ld_yunphone_icon_xdy"));
        }

        if (mSyncLoginBtn != null) {
            // Saves the button's original label so finishSyncLoginWaiting can restore it after the
            // in-progress text.
            mSyncLoginBtnText = mSyncLoginBtn.getText();
            mSyncLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click proceeds only when no wait or login is active and
                    // LdUtils.isFastClick returns true.
                    if (mWaitingSyncLoginResult || mHandlingLoginResult || !LdUtils.isFastClick()) {
                        return;
                    }
                    checkYunPhone();
                }
            });
        }
    }

    /**
     * 检查是否是云机
     */
    private void checkYunPhone() {
        // Posts query_user and reads the response body as a list of users. More than one user
        // stops the flow with a toast; a null, empty or single-entry list goes on to
        // syncYunPhoneLogin on the UI thread. A null or unsuccessful response also goes on to the
        // login request.
        try {
            YunPhoneSendMessageInfo info = new YunPhoneSendMessageInfo();
            info.action = "query_user";
            LocalHttpClientExample.postForBodyAsync(YUN_PHONE_LOCAL_HTTP_URL, new Gson().toJson(info), new LocalHttpClientExample.BodyCallback() {
                @Override
                public void onResponse(LocalHttpClientExample.BodyResponse response) {
                    if (response != null && response.isSuccess()) {
                        try {
                            // A TypeToken is used because the element type of a generic List is
                            // erased at runtime, and Gson needs it to build YunPhoneUserInfo
                            // objects.
                            Type type = new TypeToken<List<YunPhoneUserInfo>>() {
                            }.getType();
                            List<YunPhoneUserInfo> userInfo = new Gson().fromJson(response.body, type);
                            // Example: a body with two user entries gives size 2 and blocks the
                            // login; a body with one entry proceeds.
                            if (userInfo != null && userInfo.size() > 1) {
                                showToastOnUiThread("多个账号正在控制云机，暂不支持授权登录。请退出其他账号后重试。");
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        syncYunPhoneLogin();
                                    }
                                });

                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            showToastOnUiThread("授权登录初始化失败，请稍后重试。");
                        }
                    } else {
                        // Here the login request is started directly from the HTTP callback
                        // instead of through runOnUiThread.
                        syncYunPhoneLogin();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showToastOnUiThread("授权登录初始化失败，请稍后重试。");
        }
    }

    /**
     * Ends early when the activity is finishing or the SDK is already logged in; neither case
     * registers a receiver or notifies the agent.
     */
    private void syncYunPhoneLogin() {
        if (!isActivityUsable(mActivity)) {
            return;
        }
        if (AccountApiImpl.getInstance().isLogin()) {
            Log.d(TAG, "skip sync login, already login");
            return;
        }
        // 先注册接收授权登录结果的广播
        if (!registerLoginReceiver()) {
            showPlainToast("授权登录初始化失败，请稍后重试");
            return;
        }
        // The wait starts before the request is sent, so the flags and timeout exist before any
        // HTTP callback or broadcast can check them.
        startSyncLoginWaiting();
        try {
            YunPhoneSendMessageInfo info = new YunPhoneSendMessageInfo();
            info.action = PUSH_MSG_ACTION;
            info.data = TERMINAL_LOGIN_OPEN_DATA;
            // Status 200 only means the agent took the request, and the real result still arrives
            // by broadcast. A non-200 status ends the wait only if it is still active and no login
            // has begun.
            LocalHttpClientExample.postAsync(YUN_PHONE_LOCAL_HTTP_URL, new Gson().toJson(info), new LocalHttpClientExample.Callback() {
                @Override
                public void onResponse(int responseCode) {
                    if (responseCode == 200 || mHandlingLoginResult || !mWaitingSyncLoginResult) {
                        return;
                    }
                    Log.w(TAG, "sync yun phone login failed, responseCode=" + responseCode);
                    // onResponse may run off the UI thread, so the button reset is posted there,
                    // while the receiver and agent calls run in place.
                    finishSyncLoginWaitingOnUiThread();
                    unregisterLoginReceiver();
                    notifyTerminalLoginStatus(false, "授权登录请求失败");
                    showToastOnUiThread("授权登录请求失败，请稍后重试");
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "sync yun phone login failed", e);
            finishSyncLoginWaiting();
            unregisterLoginReceiver();
            notifyTerminalLoginStatus(false, "授权登录请求异常");
            showToastOnUiThread("授权登录请求失败，请稍后重试");
        }
    }

    /**
     * Prefers the application context and falls back to the activity; unregisterLoginReceiver
     * picks its context the same way so the two calls match. It returns false only when no context
     * exists or registration throws.
     */
    private boolean registerLoginReceiver() {
        if (mLoginReceiverRegistered) {
            return true;
        }
        Context context = mActivity != null ? mActivity.getApplicationContext() : null;
        if (context == null) {
            context = mActivity;
        }
        if (context == null) {
            return false;
        }
        mLoginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleLoginBroadcast(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter(EXTERNAL_LOGIN_ACTION);
        try {
            // From API 33 the flagged overload is used; RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps from reaching this receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(mLoginBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mLoginBroadcastReceiver, intentFilter);
            }
            mLoginReceiverRegistered = true;
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "register sync login receiver failed", throwable);
            // Clears the partial state so the next click attempts a fresh registration.
            mLoginBroadcastReceiver = null;
            mLoginReceiverRegistered = false;
            return false;
        }
    }

    /**
     * Checks run in order: action, active wait, duplicate, params, existing login. Only a
     * broadcast that passes all of them starts an SDK login, and every rejection after the
     * duplicate check ends the wait.
     */
    private void handleLoginBroadcast(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // A null or empty action is accepted; only a different non-empty action is dropped.
        if (!LdUtils.isEmptyString(action) && !EXTERNAL_LOGIN_ACTION.equals(action)) {
            Log.d(TAG, "ignore sync login broadcast, action=" + action);
            return;
        }
        // A broadcast that arrives after a timeout or failure finds both flags false and is
        // ignored.
        if (!mWaitingSyncLoginResult && !mHandlingLoginResult) {
            Log.d(TAG, "ignore sync login broadcast, not waiting sync login");
            return;
        }
        if (mSyncLoginBroadcastHandled || mHandlingLoginResult) {
            Log.d(TAG, "ignore sync login broadcast, already handling first broadcast");
            return;
        }
        // Marked before the params are parsed, so even an invalid broadcast uses up the wait and
        // any later ones are ignored.
        mSyncLoginBroadcastHandled = true;
        SyncLoginParams params = getSyncLoginParams(intent);
        if (params == null) {
            Log.w(TAG, "ignore sync login broadcast, no login params");
            finishSyncLoginWaiting();
            unregisterLoginReceiver();
            notifyTerminalLoginStatus(false, "授权登录参数无效");
            showToastOnUiThread("授权登录参数无效");
            return;
        }
        if (AccountApiImpl.getInstance().isLogin()) {
            Log.d(TAG, "ignore sync login broadcast, already login");
            finishSyncLoginWaiting();
            unregisterLoginReceiver();
            notifyTerminalLoginStatus(false, "SDK已登录，忽略外部账号");
            return;
        }
        // The flag is set and the timeout cleared before login starts, so the timeout cannot
        // report a failure while the SDK call is running.
        mHandlingLoginResult = true;
        clearSyncLoginTimeout();
        try {
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.uid = params.uid;
            loginInfo.auth = params.token;
            loginInfo.loginmode = "login_by_other_business";
            loginInfo.gameId = AccountApiImpl.getInstance().getGameId();
            loginInfo.channelId = AccountApiImpl.getInstance().getChannelId();
            loginInfo.sunChannelId = AccountApiImpl.getInstance().getSunChannelId();
            AccountApiImpl.getInstance().login(loginInfo, new LoginListener() {
                @Override
                public void callback(final int code, final String msg, final Session session) {
                    // The SDK callback may arrive on another thread, so all state changes and UI
                    // work are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandlingLoginResult = false;
                            finishSyncLoginWaiting();
                            unregisterLoginReceiver();
                            boolean success = isSyncLoginSuccess(code, session);
                            notifyTerminalLoginStatus(success, msg);
                            // Success with a null session, for example code 1000, is reported to
                            // the agent, but dealLogin is skipped.
                            if (success && session == null) {
                                return;
                            }
                            dealLogin(mActivity, "ldq", code, msg, session, mOnClickListener);
                        }
                    });
                }
            });
        } catch (Throwable e) {
            mHandlingLoginResult = false;
            finishSyncLoginWaiting();
            unregisterLoginReceiver();
            Log.w(TAG, "handle sync login result failed", e);
            notifyTerminalLoginStatus(false, "授权登录异常");
            showToastOnUiThread("授权登录失败");
        }
    }

    /**
     * Any earlier timeout is removed before a new one is posted, so only one is ever pending.
     */
    private void startSyncLoginWaiting() {
        mWaitingSyncLoginResult = true;
        mSyncLoginBroadcastHandled = false;
        if (mSyncLoginBtn != null) {
            mSyncLoginBtn.setText("授权登录中...");
        }
        clearSyncLoginTimeout();
        contentView.postDelayed(mSyncLoginTimeoutRunnable, SYNC_LOGIN_TIMEOUT_MS);
    }

    private void finishSyncLoginWaitingOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishSyncLoginWaiting();
            }
        });
    }

    /**
     * Each call just resets the flags, removes the timeout and restores the label, so it can run
     * on several paths in one flow with no extra effect.
     */
    private void finishSyncLoginWaiting() {
        mWaitingSyncLoginResult = false;
        mSyncLoginBroadcastHandled = false;
        clearSyncLoginTimeout();
        if (mSyncLoginBtn != null && mSyncLoginBtnText != null) {
            mSyncLoginBtn.setText(mSyncLoginBtnText);
        }
    }

    private void clearSyncLoginTimeout() {
        contentView.removeCallbacks(mSyncLoginTimeoutRunnable);
    }

    /**
     * Each value falls back through alternative extra keys: uid is read from uid, then user_id,
     * then userId, and token from token, then loginInfo, then auth. If either ends up empty, the
     * result is null.
     */
    private SyncLoginParams getSyncLoginParams(Intent intent) {
        String uid = getStringExtra(intent, "uid", "user_id", "userId");
        String token = getStringExtra(intent, "token", "loginInfo", "auth");
        if (LdUtils.isEmptyString(uid) || LdUtils.isEmptyString(token)) {
            return null;
        }
        return new SyncLoginParams(uid, token);
    }

    /**
     * Any one condition counts as success. For example, code 3002 with a null session succeeds,
     * while any other code with a null session fails unless the SDK reports it is logged in.
     */
    private boolean isSyncLoginSuccess(int code, Session session) {
        return (session != null && session.isLogin) || AccountApiImpl.getInstance().isLogin() || code == 1000 || code == 3002;
    }

    /**
     * The result JSON is sent as a string inside the data field of a push_msg request, with no
     * callback, and errors are only logged. is_logged_in is read when the message is sent, so it
     * can differ from success.
     */
    private void notifyTerminalLoginStatus(boolean success, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("event", TERMINAL_LOGIN_RESULT_EVENT);
            json.put("success", success);
            json.put("message", message == null ? "" : message);
            json.put("is_logged_in", AccountApiImpl.getInstance().isLogin());
            YunPhoneSendMessageInfo info = new YunPhoneSendMessageInfo();
            info.action = PUSH_MSG_ACTION;
            info.data = json.toString();
            LocalHttpClientExample.postAsync(YUN_PHONE_LOCAL_HTTP_URL, new Gson().toJson(info), null);
        } catch (Throwable e) {
            Log.w(TAG, "notify terminal sync login status failed", e);
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed, both when posting and when
     * running.
     */
    private void showToastOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityUsable(mActivity)) {
                    showPlainToast(message);
                }
            }
        });
    }

    /**
     * Shows one overlay text view at a time: any current toast is removed first, and the new one
     * removes itself after PLAIN_TOAST_DISPLAY_MS. Empty messages and unusable activities are
     * skipped.
     */
    private void showPlainToast(String message) {
        if (LdUtils.isEmptyString(message) || !isActivityUsable(mActivity)) {
            return;
        }
        final Activity activity = mActivity;
        clearPlainToast();
        FrameLayout hostView = getPlainToastParent();
        if (hostView == null) {
            Log.w(TAG, "show plain toast failed, parent is null");
            return;
        }
        TextView toastView = new TextView(activity);
        toastView.setText(message);
        toastView.setTextColor(Color.WHITE);
        toastView.setTextSize(14);
        toastView.setGravity(Gravity.CENTER);
        toastView.setMaxWidth(LdUtils.dip2px(activity, 300));
        int horizontalPadding = LdUtils.dip2px(activity, 18);
        int verticalPadding = LdUtils.dip2px(activity, 10);
        toastView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(LdUtils.dip2px(activity, 8));
        toastView.setBackground(background);
        toastView.setTranslationY(LdUtils.dip2px(activity, PLAIN_TOAST_Y_OFFSET_DP));
        toastView.setClickable(false);
        toastView.setFocusable(false);
        toastView.setLineSpacing(6, 1.2f);
        toastView.setElevation(LdUtils.dip2px(activity, 20));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        // The fields are set before addView so that clearPlainToast in the catch block can undo a
        // partial add.
        mPlainToastView = toastView;
        mPlainToastParent = hostView;
        try {
            hostView.addView(toastView, layoutParams);
            mPlainToastView.bringToFront();
        } catch (Throwable e) {
            Log.w(TAG, "show plain toast failed", e);
            clearPlainToast();
            return;
        }
        // The hide runnable is kept so that a later toast or activityOnDestroy can cancel it
        // before it fires.
        mPlainToastHideRunnable = new Runnable() {
            @Override
            public void run() {
                clearPlainToast();
            }
        };
        hostView.postDelayed(mPlainToastHideRunnable, PLAIN_TOAST_DISPLAY_MS);
    }

    /**
     * Returns null when the activity is unusable or none of the candidates is a FrameLayout;
     * showPlainToast then drops the toast with a log line.
     */
    private FrameLayout getPlainToastParent() {
        if (!isActivityUsable(mActivity)) {
            return null;
        }
        View decorView = null;
        try {
            if (mActivity.getWindow() != null) {
                decorView = mActivity.getWindow().getDecorView();
            }
        } catch (Throwable e) {
            Log.w(TAG, "get decor view failed", e);
        }
        // 优先附加到Activity的DecorView上，其次是android.R.id.content，最后才是contentView
        if (decorView instanceof FrameLayout) {
            return (FrameLayout) decorView;
        }
        View activityContentView = mActivity.findViewById(android.R.id.content);
        if (activityContentView instanceof FrameLayout) {
            return (FrameLayout) activityContentView;
        }
        if (contentView instanceof FrameLayout) {
            return (FrameLayout) contentView;
        }
        return null;
    }

    /**
     * Removes the hide runnable from the view it was posted on, falling back to contentView, then
     * detaches the toast view from whatever parent it has.
     */
    private void clearPlainToast() {
        if (mPlainToastParent != null && mPlainToastHideRunnable != null) {
            mPlainToastParent.removeCallbacks(mPlainToastHideRunnable);
        } else if (contentView != null && mPlainToastHideRunnable != null) {
            contentView.removeCallbacks(mPlainToastHideRunnable);
        }
        mPlainToastHideRunnable = null;
        if (mPlainToastView != null && mPlainToastView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPlainToastView.getParent()).removeView(mPlainToastView);
        }
        mPlainToastView = null;
        mPlainToastParent = null;
    }

    /**
     * Drops the runnable without running it once the activity is finishing or destroyed, so
     * callbacks that arrive late make no UI changes.
     */
    private void runOnUiThread(Runnable runnable) {
        if (runnable == null || !isActivityUsable(mActivity)) {
            return;
        }
        mActivity.runOnUiThread(runnable);
    }

    /**
     * Used as the gate for every UI action and thread hop in this view.
     */
    private boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The finally block resets both fields even when unregistering fails, so the next
     * registerLoginReceiver call registers afresh. Android throws IllegalArgumentException when
     * the receiver is not registered.
     */
    private void unregisterLoginReceiver() {
        try {
            if (!mLoginReceiverRegistered || mLoginBroadcastReceiver == null) {
                return;
            }
            Context context = mActivity != null ? mActivity.getApplicationContext() : null;
            if (context == null) {
                context = mActivity;
            }
            if (context != null) {
                try {
                    context.unregisterReceiver(mLoginBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "sync login receiver already unregistered", e);
                } catch (Throwable throwable) {
                    Log.w(TAG, "unregister sync login receiver failed", throwable);
                }
            }
        } finally {
            mLoginReceiverRegistered = false;
            mLoginBroadcastReceiver = null;
        }
    }

    /**
     * Stops the timeout, clears both flags, removes any toast and unregisters the receiver; it
     * sends nothing to the agent.
     */
    @Override
    public void activityOnDestroy() {
        finishSyncLoginWaiting();
        mHandlingLoginResult = false;
        clearPlainToast();
        unregisterLoginReceiver();
    }

    /**
     * Returns the first non-empty value among the keys in order; non-String values go through
     * String.valueOf, so a Long 12345 becomes "12345". If no key gives a value, it returns "".
     */
    private String getStringExtra(Intent intent, String... keys) {
        if (intent == null || intent.getExtras() == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key != null && intent.getExtras().containsKey(key)) {
                Object value = intent.getExtras().get(key);
                if (value != null) {
                    String textValue = value instanceof String ? (String) value : String.valueOf(value);
                    if (!LdUtils.isEmptyString(textValue)) {
                        return textValue;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Holds the uid and token that getSyncLoginParams has already checked as non-empty, for
     * copying into LoginInfo.
     */
    private static class SyncLoginParams {
        final String uid;
        final String token;

        SyncLoginParams(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }
    }
}
