/*
 * Runs a one-at-a-time authorized login that takes account credentials from a local service and
 * passes them to AccountMgr. start runs on the main looper, checks preconditions and records an
 * Attempt as mCurrent. It then queries the local service for controlling users, and if at most one
 * is found it registers a broadcast receiver, arms a timeout and asks the service to push login
 * info. The broadcast's uid and token feed AccountMgr.login. Every outcome funnels through finish,
 * which clears mCurrent, removes the receiver and timeout, reports back to the local service once
 * a request was sent, and calls the listener once; callbacks compare their attempt with mCurrent
 * so stale ones are ignored.
 */
package com.ld.sdk.account.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ld.sdk.account.entry.info.LoginInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.common.util.LocalHttpClientExample;

import org.json.JSONObject;

/**
 * 云手机端内授权登录。
 */
public final class YunPhoneSyncLogin {
    private static final String TAG = "YunPhoneSyncLogin";
    private static final String LOCAL_URL = "http://localhost:20201";
    private static final String ACTION = "com.ld.sdk.login.action";
    /**
     * Milliseconds to wait for the login broadcast after the push request; if no broadcast arrives
     * by then, the attempt fails.
     */
    private static final long TIMEOUT_MS = 1500;
    private static final YunPhoneSyncLogin INSTANCE = new YunPhoneSyncLogin();

    /**
     * Main-looper handler; start, cancel, the timeout and the login result all run through it, so
     * those paths change mCurrent on one thread.
     */
    private final Handler mHandler;
    /**
     * The attempt in flight, or null when idle; only finish resets it, and later callbacks use its
     * identity to decide whether they still apply.
     */
    private Attempt mCurrent;

    private YunPhoneSyncLogin() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取单例对象。
     *
     * @return 授权登录对象
     */
    public static YunPhoneSyncLogin getInstance() {
        return INSTANCE;
    }

    /**
     * A null listener returns silently; a null context, a running attempt, an uninitialised
     * AccountMgr or an existing login are reported through the listener without starting anything.
     * Only the application context is stored in the attempt.
     */
    public void start(final Context context, final LoginListener listener) {
        if (listener == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Context appContext = context == null ? null : context.getApplicationContext();
                if (appContext == null) {
                    listener.callback(1004, "Context不能为空", null);
                } else if (mCurrent != null) {
                    listener.callback(1001, "授权登录正在进行中", null);
                } else if (!AccountMgr.getInstance().isInit()) {
                    listener.callback(2002, "用户未初始化！", null);
                } else if (AccountMgr.getInstance().isLogin()) {
                    listener.callback(1001, "SDK已登录", null);
                } else {
                    final Attempt attempt = new Attempt(appContext, listener);
                    mCurrent = attempt;
                    queryControlUsers(attempt);
                }
            }
        });
    }

    /**
     * Drops the listener so the caller receives no further callback. Before AccountMgr.login is
     * reached the attempt finishes at once with 1007; once login is under way it is left to
     * complete, and its finish still cleans up and notifies the local service but calls nobody.
     */
    public void cancel() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Attempt attempt = mCurrent;
                if (attempt == null) {
                    return;
                }

                attempt.listener = null;
                if (!attempt.loggingIn) {
                    finish(attempt, 1007, "授权登录已取消", null);
                }
            }
        });
    }

    private void queryControlUsers(final Attempt attempt) {
        try {
            LocalHttpClientExample.postForBodyAsync(LOCAL_URL, "{\"action\":\"query_user\"}", new LocalHttpClientExample.BodyCallback() {
                @Override
                public void onResponse(LocalHttpClientExample.BodyResponse body) {
                    // A reply for an attempt that was already finished or replaced is dropped.
                    if (mCurrent != attempt) {
                        return;
                    }

                    // A failed or null reply is not treated as an error; the flow goes straight on
                    // to the login request.
                    if (body != null && body.isSuccess()) {
                        int count;
                        try {
                            JsonElement root = new JsonParser().parse(body.body);
                            // A JSON null counts as zero users, and a non-array body makes
                            // getAsJsonArray throw, ending with 1001. For example, [{},{}] gives
                            // count 2 and rejects the attempt, while [{}] or null continues.
                            count = root.isJsonNull() ? 0 : root.getAsJsonArray().size();
                            if (!root.isJsonNull()) {
                                for (JsonElement item : root.getAsJsonArray()) {
                                    // Each entry must be an object or null; a string or number
                                    // inside the array counts as a malformed reply.
                                    if (!item.isJsonObject() && !item.isJsonNull()) {
                                        throw new IllegalArgumentException("Invalid query_user item");
                                    }
                                }
                            }
                        } catch (RuntimeException e) {
                            finish(attempt, 1001, "授权登录初始化失败，请稍后重试", null);
                            return;
                        }

                        if (count > 1) {
                            finish(attempt, 1001,
                                    "多个账号正在控制云机，暂不支持授权登录。请退出其他账号后重试。", null);
                            return;
                        }
                    }

                    requestTerminalLogin(attempt);
                }
            });
        } catch (RuntimeException e) {
            // Reached only when posting the query itself throws.
            finish(attempt, 1003, "授权登录初始化失败，请稍后重试", null);
        }
    }

    private void requestTerminalLogin(final Attempt attempt) {
        // Checked again because a login may have completed while the query was pending.
        if (AccountMgr.getInstance().isLogin()) {
            finish(attempt, 1001, "SDK已登录，忽略外部账号", null);
            return;
        }

        attempt.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(attempt, intent);
            }
        };
        try {
            IntentFilter filter = new IntentFilter(ACTION);
            // From API 33 a receiver registered for non-system broadcasts must declare whether it
            // is exported.
            if (Build.VERSION.SDK_INT >= 33) {
                attempt.context.registerReceiver(attempt.receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                attempt.context.registerReceiver(attempt.receiver, filter);
            }
            // Set only after registration succeeds, so clearReceiver never unregisters a receiver
            // that was not registered.
            attempt.registered = true;

            // The timeout and the push reply both check waiting, so neither can fail an attempt
            // whose broadcast has already been accepted.
            attempt.waiting = true;
            attempt.timeout = new Runnable() {
                @Override
                public void run() {
                    if (mCurrent == attempt && attempt.waiting) {
                        finish(attempt, 1001,
                                "当前客户端版本不支持授权登录，请升级后重试", null);
                    }
                }
            };
            mHandler.postDelayed(attempt.timeout, TIMEOUT_MS);
            // From here on finish reports the outcome to the local service, failures included,
            // because the service has now been asked for login info.
            attempt.requested = true;
            LocalHttpClientExample.postAsync(LOCAL_URL, "{\"action\":\"push_msg\",\"data\":\"get_login_info\"}", new LocalHttpClientExample.Callback() {
                @Override
                public void onResponse(int code) {
                    // Only a non-200 status fails early; a 200 leaves the attempt waiting for the
                    // broadcast or the timeout.
                    if (mCurrent == attempt && attempt.waiting && code != 200) {
                        finish(attempt, 1001, "授权登录请求失败，请稍后重试", null);
                    }
                }
            });
        } catch (RuntimeException e) {
            finish(attempt, 1003, "授权登录初始化失败，请稍后重试", null);
        }
    }

    private void handleBroadcast(Attempt attempt, Intent intent) {
        // After the first accepted broadcast waiting is false, so duplicates and late ones are
        // ignored.
        if (mCurrent != attempt || !attempt.waiting || intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        attempt.waiting = false;
        // Receiver and timeout are removed before parsing, so neither a second broadcast nor the
        // timeout can interfere with the login.
        clearReceiver(attempt);

        String uid;
        String auth;
        try {
            // Each value is the first non-blank string or number among the listed keys, so a
            // numeric extra such as 12345 becomes "12345".
            uid = getStringExtra(intent, "uid", "user_id", "userId");
            auth = getStringExtra(intent, "token", "loginInfo", "auth");
        } catch (RuntimeException e) {
            finish(attempt, 1004, "授权登录参数无效", null);
            return;
        }
        if (uid.isEmpty() || auth.isEmpty()) {
            finish(attempt, 1004, "授权登录参数无效", null);
            return;
        }

        // Checked again because a login may have completed while the broadcast was awaited.
        if (AccountMgr.getInstance().isLogin()) {
            finish(attempt, 1001, "SDK已登录，忽略外部账号", null);
            return;
        }

        LoginInfo loginInfo = new LoginInfo();
        loginInfo.uid = uid;
        loginInfo.auth = auth;
        loginInfo.loginmode = "login_by_other_business";
        loginInfo.gameId = AccountMgr.getInstance().getGameId();
        loginInfo.channelId = AccountMgr.getInstance().getChannelId();
        loginInfo.sunChannelId = AccountMgr.getInstance().getSunChannelId();

        // Marks that AccountMgr.login was reached; cancel then no longer finishes the attempt
        // itself, and notifyTerminalLoginStatus may report success.
        attempt.loggingIn = true;
        try {
            AccountMgr.getInstance().login(loginInfo, new LoginListener() {
                @Override
                public void callback(final int code, final String desc, final Session session) {
                    // The result is posted to the handler so finish runs on the main looper like
                    // the other paths.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(attempt, code, desc, session);
                        }
                    });
                }
            });
        } catch (RuntimeException e) {
            finish(attempt, 1003, "授权登录异常", null);
        }
    }

    private String getStringExtra(Intent intent, String... keys) {
        if (intent.getExtras() == null) {
            return "";
        }

        // First non-blank String or Number value among the candidate keys
        for (String key : keys) {
            // Values of other types, such as booleans, are skipped; if every key is missing or
            // blank the empty string comes back, which the caller rejects.
            Object value = intent.getExtras().get(key);
            if (value instanceof String || value instanceof Number) {
                String result = String.valueOf(value);
                if (!result.trim().isEmpty()) {
                    return result;
                }
            }
        }
        return "";
    }

    /**
     * The mCurrent check turns every call after the first into a no-op, so the listener is called
     * at most once. mCurrent is cleared before the listener runs, so the listener may call start
     * again.
     */
    private void finish(Attempt attempt, int code, String desc, Session session) {
        if (mCurrent != attempt) {
            return;
        }

        clearReceiver(attempt);
        mCurrent = null;
        LoginListener listener = attempt.listener;
        attempt.listener = null;
        if (attempt.requested) {
            notifyTerminalLoginStatus(attempt.loggingIn, code, desc, session);
        }
        if (listener != null) {
            listener.callback(code, desc, session);
        }
    }

    /**
     * Can be called repeatedly: registered is reset before unregistering, and an unregister
     * failure is only logged.
     */
    private void clearReceiver(Attempt attempt) {
        if (attempt.timeout != null) {
            mHandler.removeCallbacks(attempt.timeout);
        }
        if (attempt.registered) {
            attempt.registered = false;
            try {
                attempt.context.unregisterReceiver(attempt.receiver);
            } catch (RuntimeException e) {
                Log.w(TAG, "unregister sync login receiver failed");
            }
        }
        attempt.receiver = null;
    }

    private void notifyTerminalLoginStatus(boolean loggingIn, int code, String desc, Session session) {
        try {
            boolean loggedIn = AccountMgr.getInstance().isLogin();
            // Success needs login to have been attempted plus some sign it worked. For example, a
            // timeout leaves loggingIn false and gives false, while a result of code 1000 with a
            // null session gives true.
            boolean success = loggingIn && ((session != null && session.isLogin) || loggedIn
                    || code == 1000 || code == 3002);

            JSONObject payload = new JSONObject();
            payload.put("event", "sync_login_result");
            payload.put("success", success);
            payload.put("message", desc == null ? "" : desc);
            payload.put("is_logged_in", loggedIn);

            JSONObject request = new JSONObject();
            request.put("action", "push_msg");
            // The payload travels as a JSON string inside data, the same shape as the
            // get_login_info push.
            request.put("data", payload.toString());
            LocalHttpClientExample.postAsync(LOCAL_URL, request.toString(), null);
        } catch (Exception e) {
            Log.w(TAG, "notify terminal sync login status failed");
        }
    }

    /**
     * Per-attempt state used by the main-looper paths; loggingIn and requested only go from false
     * to true, while registered is reset by clearReceiver and waiting by handleBroadcast.
     */
    private static final class Attempt {
        final Context context;
        LoginListener listener;
        BroadcastReceiver receiver;
        Runnable timeout;
        boolean registered;
        boolean waiting;
        boolean loggingIn;
        boolean requested;

        Attempt(Context context, LoginListener listener) {
            this.context = context;
            this.listener = listener;
        }
    }
}
