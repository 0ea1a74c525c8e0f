/*
 * Process-wide payment coordinator. showPay and showPayJson validate a charge request and admit at
 * most one payment at a time through a synchronized in-progress flag. They then store the charge
 * info, application context and listener, and hand the work to an SdkWxAliPay helper,
 * ChargeActivity or a PayDialog. getChargeInfo and getContext expose the stored state, and
 * wxPayResult forwards a BaseResp to the active helper. callBack ends a payment: it clears the
 * listener, helper, dialog and in-progress flag, then notifies the saved listener.
 */
package com.ld.sdk.charge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ld.sdk.ChargeActivity;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.entry.JsonPayRequest;
import com.ld.sdk.charge.listener.PayListener;
import com.ld.sdk.charge.ui.PayDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayApiImpl implements IPayApi {
    private static final String TAG = "PayApiImpl";

    /**
     * Lazily created singleton. All callers share the payment state fields below, so only one
     * payment can be tracked at a time.
     */
    private static PayApiImpl instance;

    private Context mContext;
    private SdkWxAliPay mSdkWxAliPay;
    private ChargeInfo mChargeInfo;
    private PayDialog mPayDialog;
    private PayListener mListener;

    /**
     * Set by markPayRequest and cleared by clearPayRequestState. While it is true, every new
     * request is refused.
     */
    private boolean mPayInProgress;
    private String mPayRequestKey = "";
    private long mPayRequestTime;

    /**
     * Synchronized so that two threads calling for the first time cannot create two instances with
     * separate payment state.
     */
    public static synchronized PayApiImpl getInstance() {
        if (instance == null) {
            instance = new PayApiImpl();
        }
        return instance;
    }

    /**
     * The listener is copied to a local and the field is cleared first, so a second callBack for
     * the same payment finds no listener and notifies nobody. The helper, dialog and in-progress
     * flag are reset before the listener runs, so the listener may start another payment at once
     * without being wiped out.
     */
    public void callBack(int resultCode, String uid, String orderId, String payTime, String message, String productInfo) {
        PayListener listener = mListener;
        mListener = null;
        if (mSdkWxAliPay != null) {
            mSdkWxAliPay = null;
        }
        mPayDialog = null;
        clearPayRequestState();
        if (listener != null) {
            listener.callback(resultCode, uid, orderId, payTime, message);
        }
    }

    /**
     * Does nothing when no helper is active, for example after callBack has already ended the
     * payment.
     */
    public void wxPayResult(BaseResp resp) {
        if (mSdkWxAliPay != null) {
            mSdkWxAliPay.wxPayResult(resp);
        }
    }

    public ChargeInfo getChargeInfo() {
        return mChargeInfo;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Only dismisses the dialog; mPayDialog itself stays set until callBack clears it.
     */
    public void destroyPayDialog() {
        if (mPayDialog != null && mPayDialog.isShowing()) {
            mPayDialog.dismiss();
        }
    }

    /**
     * Returns silently when listener is null, since every outcome is reported through it. The work
     * is posted to the main looper, so parsing, the duplicate check and helper setup run on the UI
     * thread whatever thread calls this.
     */
    public void showPayJson(final Activity context, final String json, final PayListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A finishing or destroyed activity cannot host the payment, so the request fails
                // with code 1 before any state is taken.
                if (context == null || context.isFinishing() || context.isDestroyed()) {
                    listener.callback(1, "", "", "", "支付页面已关闭");
                    return;
                }
                JsonPayRequest payRequest;
                ChargeInfo chargeInfo;
                try {
                    // The test-mode flag passed to the parser is true only when the app's
                    // FLAG_DEBUGGABLE bit is set.
                    boolean isTestMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    payRequest = JsonPayRequest.parse(json, isTestMode);
                    chargeInfo = payRequest.newChargeInfo();
                } catch (RuntimeException e) {
                    listener.callback(1, "", "", "", "JSON支付参数错误");
                    return;
                }
                // Checked after parsing, so malformed JSON never claims the single payment slot.
                // The refusal reports the rejected request's uid and orderId.
                if (!markPayRequest(chargeInfo)) {
                    listener.callback(1, chargeInfo.uid, chargeInfo.orderId, "", "已有支付正在进行，请勿重复支付");
                    return;
                }
                // The application context is kept rather than the activity, so the singleton does
                // not hold on to an activity.
                mChargeInfo = chargeInfo;
                mContext = context.getApplicationContext();
                mListener = listener;
                SdkWxAliPay sdkWxAliPay = new SdkWxAliPay();
                mSdkWxAliPay = sdkWxAliPay;
                try {
                    // If setup throws, failJsonPay is called only when the helper has not already
                    // finished, so the payment is not failed twice.
                    sdkWxAliPay.setJsonPayInfo(context, chargeInfo, payRequest);
                } catch (Exception e) {
                    if (!sdkWxAliPay.isFinished()) {
                        sdkWxAliPay.failJsonPay();
                    }
                }
            }
        });
    }

    /**
     * Validates synchronously, then posts the UI work. Each rejection before markPayRequest
     * reports code 1 to the listener if one is given. A duplicate request is only logged, and the
     * listener is not called.
     */
    @Override
    public void showPay(final Activity context, final ChargeInfo chargeInfo, final PayListener listener) {
        Log.i(TAG, "showPay entry: activitySet=" + (context != null)
                + ", listenerSet=" + (listener != null)
                + ", chargeInfo=" + buildPayLogSummary(chargeInfo));
        if (context == null) {
            Log.w(TAG, "showPay rejected: activity is null");
            if (listener != null) {
                listener.callback(1, "", "", "", "参数错误！ (activity is null)");
            }
            return;
        }
        if (chargeInfo == null) {
            Log.w(TAG, "showPay rejected: chargeInfo is null");
            if (listener != null) {
                listener.callback(1, "", "", "", "参数错误！ (chargeInfo is null)");
            }
            return;
        }

        // 当不是定制地址时，传入默认值
        if (chargeInfo.payHost == null || chargeInfo.payHost.isEmpty()) {
            // A null or empty payHost falls back to the default service address. The caller's
            // ChargeInfo object is changed in place.
            chargeInfo.payHost = "https://pay-service.example/";
        }

        // checkParam has already reported the missing field to the listener, so only logging is
        // left here.
        if(!checkParam(chargeInfo,listener)) {
            Log.w(TAG, "showPay rejected: param invalid, " + buildPayLogSummary(chargeInfo));
            return;
        }
        if (!markPayRequest(chargeInfo)) {
            Log.w(TAG, "ignore duplicate pay request: "
                    + buildPayLogSummary(chargeInfo) + ", previousDurationMs=" + (System.currentTimeMillis() - mPayRequestTime));
            return;
        }
        Log.i(TAG, "showPay accepted: package=" + context.getPackageName()
                + ", " + buildPayLogSummary(chargeInfo));
        // Stored before posting, so getChargeInfo and getContext return this request once the
        // runnable runs. mListener is set inside the runnable.
        this.mChargeInfo = chargeInfo;
        mContext = context.getApplicationContext();
        // 强制在主线程打开页面
        try {
            // runOnUiThread runs the block at once when already on the UI thread, and otherwise
            // posts it.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mListener = listener;
                        String packageName = context.getPackageName();
                        // A non-empty payWay goes to the SdkWxAliPay helper. Otherwise, the three
                        // listed package names open ChargeActivity in a new task, and every other
                        // app gets a PayDialog.
                        if (!TextUtils.isEmpty(mChargeInfo.payWay)) {
                            Log.i(TAG, "showPay route: sdk wx/ali pay");
                            mSdkWxAliPay = new SdkWxAliPay();
                            mSdkWxAliPay.setPayInfo(context, mChargeInfo);
                        } else if (packageName.equals("com.q1.ld") || packageName.equals("com.q1.YZTWO.android.ld") || packageName.equals("com.q1.LWSY.android.ld")) {
                            Log.i(TAG, "showPay route: charge activity");
                            Intent intent = new Intent(context, ChargeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            Log.i(TAG, "showPay route: pay dialog");
                            mPayDialog = new PayDialog(context);
                            mPayDialog.setPayData(context, mChargeInfo);
                        }
                    } catch (Throwable exception) {
                        // A failure while building the UI releases the slot so a later request can
                        // proceed. It then reports ErrorCode's exception code with the request's
                        // uid and orderId.
                        clearPayRequestState();
                        Log.e(TAG, "showPay failed", exception);
                        if (listener != null) {
                            listener.callback(ErrorCode.Code_Error_Exception, chargeInfo.uid, chargeInfo.orderId, "", ErrorCode.Error_Desc_Exception);
                        }
                    }
                }
            });
        } catch (Throwable exception) {
            // If posting itself fails, the slot is released and the failure is logged, with no
            // listener call.
            clearPayRequestState();
            Log.e(TAG, "showPay post to ui thread failed", exception);
        }
    }

    /**
     * Checks uid, gameId, sunChannel, channel, appSecret and amount in that order. The first null
     * or empty one is reported and stops the check, so at most one error reaches the listener.
     */
    private boolean checkParam(ChargeInfo chargeInfo, PayListener listener) {
        if(android.text.TextUtils.isEmpty(chargeInfo.uid)){
            notifyParamError(listener, "uid");
            return false;
        }
        if(android.text.TextUtils.isEmpty(chargeInfo.gameId)){
            notifyParamError(listener, "gameId");
            return false;
        }
        if(android.text.TextUtils.isEmpty(chargeInfo.sunChannel)){
            notifyParamError(listener, "sunChannel");
            return false;
        }
        if(android.text.TextUtils.isEmpty(chargeInfo.channel)){
            notifyParamError(listener, "channel");
            return false;
        }
        if(android.text.TextUtils.isEmpty(chargeInfo.appSecret)){
            notifyParamError(listener, "appSecret");
            return false;
        }
        if(android.text.TextUtils.isEmpty(chargeInfo.amount)){
            notifyParamError(listener, "amount");
            return false;
        }
        // 预警信息不拦截，只输出
        if(android.text.TextUtils.isEmpty(chargeInfo.productId)
                || android.text.TextUtils.isEmpty(chargeInfo.productDesc)
                || android.text.TextUtils.isEmpty(chargeInfo.productName)
                || android.text.TextUtils.isEmpty(chargeInfo.roleId)
                || android.text.TextUtils.isEmpty(chargeInfo.roleName)
                || android.text.TextUtils.isEmpty(chargeInfo.serverId)
                || android.text.TextUtils.isEmpty(chargeInfo.serverName)
                || android.text.TextUtils.isEmpty(chargeInfo.username)) {
            // Missing product, role, server or user fields do not block the payment; the whole
            // ChargeInfo is dumped instead.
            chargeInfo.dump();
        }
        return true;
    }

    private void notifyParamError(PayListener listener, String fieldName) {
        Log.w(TAG, "pay param missing: " + fieldName);
        if (listener != null) {
            // For fieldName "amount" the message reads 参数错误！ (amount is null), even when the value
            // is an empty string rather than null.
            listener.callback(1, "", "", "", "参数错误！ (" + fieldName + " is null)");
        }
    }

    /**
     * Synchronized together with clearPayRequestState, so two threads cannot both see the flag
     * false and both start payments. Admission depends only on mPayInProgress; the key and time
     * are recorded for the accepted request.
     */
    private synchronized boolean markPayRequest(ChargeInfo chargeInfo) {
        long now = System.currentTimeMillis();
        String requestKey = buildPayRequestKey(chargeInfo);
        if (mPayInProgress) {
            return false;
        }
        mPayInProgress = true;
        mPayRequestKey = requestKey;
        mPayRequestTime = now;
        return true;
    }

    private synchronized void clearPayRequestState() {
        mPayInProgress = false;
        mPayRequestKey = "";
        mPayRequestTime = 0L;
    }

    /**
     * Joins the fields with '|', turning null into empty. For example, uid u1, gameId g2, null
     * orderId, amount 6 and productId p give "u1|g2||6|p".
     */
    private String buildPayRequestKey(ChargeInfo chargeInfo) {
        if (chargeInfo == null) {
            return "";
        }
        return safe(chargeInfo.uid)
                + "|" + safe(chargeInfo.gameId)
                + "|" + safe(chargeInfo.orderId)
                + "|" + safe(chargeInfo.amount)
                + "|" + safe(chargeInfo.productId);
    }

    /**
     * Order and product ids are reduced to a length and hash, and the other fields to set or unset
     * flags, so their raw values are not logged.
     */
    private String buildPayLogSummary(ChargeInfo chargeInfo) {
        if (chargeInfo == null) {
            return "null";
        }
        return "orderId=" + buildValueDigest(chargeInfo.orderId)
                + ", productId=" + buildValueDigest(chargeInfo.productId)
                + ", uidSet=" + !TextUtils.isEmpty(chargeInfo.uid)
                + ", gameIdSet=" + !TextUtils.isEmpty(chargeInfo.gameId)
                + ", channelSet=" + !TextUtils.isEmpty(chargeInfo.channel)
                + ", sunChannelSet=" + !TextUtils.isEmpty(chargeInfo.sunChannel)
                + ", amountSet=" + !TextUtils.isEmpty(chargeInfo.amount)
                + ", payWaySet=" + !TextUtils.isEmpty(chargeInfo.payWay)
                + ", payHostSet=" + !TextUtils.isEmpty(chargeInfo.payHost)
                + ", payH5HostSet=" + !TextUtils.isEmpty(chargeInfo.payH5Host)
                + ", yunGame=" + chargeInfo.isYunGame;
    }

    /**
     * For example, "abc" has length 3 and String hashCode 96354 (0x17862), giving
     * "len3_hash17862". Null and empty both give "empty".
     */
    private String buildValueDigest(String value) {
        if (TextUtils.isEmpty(value)) {
            return "empty";
        }
        return "len" + value.length() + "_hash" + Integer.toHexString(value.hashCode());
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

}
