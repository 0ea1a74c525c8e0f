/*
 * Suspends one account request whose reply asks for a captcha, opens VerifyActivity, and later
 * either resends that request or ends it with the captcha reply. hold keeps the request's path,
 * params, reply and message in shared fields, and submit, refresh and cancel then work from those
 * fields. Results go to the single VerifyResultListener. A later hold overwrites the stored
 * request. Both submit's success path and cancel take mReply and clear it before using it, so the
 * held request gets at most one outcome.
 */
package com.ld.sdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ld.sdk.account.bean.ManMachineVerifyBean;
import com.ld.sdk.account.listener.VerifyResultListener;
import com.ld.sdk.account.ui.VerifyActivity;

/**
 * 人机验证：账号服务器对某个请求回复 1004 且 data 为验证码（ManMachineVerifyBean.DataBean）时，该请求先挂起并打开
 * VerifyActivity；验证通过后重发该请求，取消则以服务器的回复（1004 与其提示）结束该请求。
 * 提交、刷新、取消都发往账号服务器（captcha/check、captcha/refresh、captcha/cancel）。
 */
public class VerifyManager {
    /**
     * Reply code that marks a captcha demand; cancel passes the same code back to the held reply.
     */
    static final int CAPTCHA_CODE = 1004;
    private static VerifyManager instance;

    private final Gson mGson = new Gson();
    private VerifyResultListener mListener;
    /**
     * Path and params of the held request, resent unchanged after a passing submit.
     */
    private String mPath;
    private JsonObject mParams;
    /**
     * Reply of the held request; null before any hold and after it has been resent or cancelled.
     */
    private AccountApiImpl.Reply mReply;
    /**
     * Server message from the captcha reply, handed back as is by cancel.
     */
    private String mMsg;

    public static synchronized VerifyManager getInstance() {
        if (instance == null) {
            instance = new VerifyManager();
        }
        return instance;
    }

    public void setVerifyResultListener(VerifyResultListener listener) {
        mListener = listener;
    }

    /**
     * 回复要求验证码时挂起请求并打开验证页，返回 true；否则返回 false，回复照常交给请求方
     */
    boolean hold(final Context context, String path, JsonObject params, AccountApiImpl.Reply reply, JsonObject result) {
        // Parsed before the checks so the same bean can go into the intent; toBean yields null
        // unless data is a JSON object with captchaId.
        final ManMachineVerifyBean.DataBean bean = toBean(result.get("data"));
        // With a null reply nothing waits for an outcome, so the reply is not held.
        if (reply == null || result.get("code").getAsInt() != CAPTCHA_CODE || bean == null) {
            return false;
        }
        mPath = path;
        mParams = params;
        mReply = reply;
        mMsg = result.get("msg").getAsString();
        // Posted to the main looper so the activity starts on the main thread, whatever thread
        // delivered the reply.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, VerifyActivity.class);
                intent.putExtra("bean", bean);
                // NEW_TASK is required when context is not an Activity, for example an application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * Code 1000 means the captcha passed: the listener hears verifySuccess and the held request is
     * sent again with its own reply. On a failure, a fresh captcha in data goes to refreshResult
     * with the server message, and any other failure becomes a toast.
     */
    public void submit(String id, String code) {
        JsonObject params = new JsonObject();
        params.addProperty("captchaId", id);
        params.addProperty("code", code);
        AccountApiImpl.getInstance().request("captcha/check", params, new AccountApiImpl.Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                ManMachineVerifyBean.DataBean bean = toBean(data);
                if (code == 1000) {
                    if (mListener != null) {
                        mListener.verifySuccess();
                    }
                    // Clearing mReply before the resend means a repeated success cannot replay the
                    // request twice. It also means that if the replay asks for a captcha again,
                    // the new hold is not wiped out.
                    AccountApiImpl.Reply reply = mReply;
                    mReply = null;
                    if (reply != null) {
                        AccountApiImpl.getInstance().request(mPath, mParams, reply);
                    }
                } else if (bean != null && mListener != null) {
                    mListener.refreshResult(msg, bean);
                } else if (mListener != null) {
                    mListener.showToast(msg);
                }
            }
        });
    }

    /**
     * Only a 1000 reply with a parseable captcha reaches refreshResult, with empty toast text;
     * anything else shows msg. With no listener the reply is dropped.
     */
    public void refresh(String id, int type) {
        JsonObject params = new JsonObject();
        params.addProperty("captchaId", id);
        params.addProperty("captchaType", type);
        AccountApiImpl.getInstance().request("captcha/refresh", params, new AccountApiImpl.Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                ManMachineVerifyBean.DataBean bean = toBean(data);
                if (mListener == null) {
                    return;
                }
                if (code == 1000 && bean != null) {
                    mListener.refreshResult("", bean);
                } else {
                    mListener.showToast(msg);
                }
            }
        });
    }

    /**
     * 告知服务器放弃该验证码，挂起的请求以要求验证时的回复结束
     */
    public void cancel(String id) {
        JsonObject params = new JsonObject();
        params.addProperty("captchaId", id);
        AccountApiImpl.getInstance().request("captcha/cancel", params, null);
        // The held request ends with code 1004, the stored msg and null data, which is the code
        // and message it would have received without the captcha screen.
        AccountApiImpl.Reply reply = mReply;
        mReply = null;
        if (reply != null) {
            reply.onReply(CAPTCHA_CODE, mMsg, null);
        }
    }

    /**
     * Example: {"captchaId":"a","captchaType":1} becomes a DataBean, while a JSON null, an array,
     * a primitive or an object without captchaId gives null, which callers read as "no captcha".
     */
    private ManMachineVerifyBean.DataBean toBean(JsonElement data) {
        if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("captchaId")) {
            return null;
        }
        return mGson.fromJson(data, ManMachineVerifyBean.DataBean.class);
    }
}
