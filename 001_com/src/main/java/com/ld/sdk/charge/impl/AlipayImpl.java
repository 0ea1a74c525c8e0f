/*
 * Runs an Alipay payment without a compile-time dependency on the Alipay SDK. pay() first checks
 * that the PayTask class can be loaded, then calls its payV2 method by reflection on a new
 * background thread. The raw result map goes back to the main thread through mHandler and is
 * parsed by PayResult, and its resultStatus picks which IPayResultCallBack method fires. Every
 * listener call runs on the main looper, whether it comes from a result or from an early failure.
 */
package com.ld.sdk.charge.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ld.sdk.charge.api.IPayResultCallBack;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class AlipayImpl {

    private static final String TAG = "AlipayImpl";
    private static final String ALIPAY_TASK_CLASS = "com.alipay.sdk.app.PayTask";

    /**
     * Tags the result message sent from the worker thread; handleMessage ignores any other what
     * value.
     */
    private static final int SDK_PAY_FLAG = 1;

    private Activity mActivity;
    private String mOrderInfo;
    private final IPayResultCallBack mPayListener;

    /**
     * Bound to the main looper so listener callbacks run on the UI thread even though payV2 runs
     * on the worker thread started by pay().
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String ret = payResult.getResult(); // 同步返回需要验证的信息
                    // The status drives the outcome: 9000 and 8000 both report success and 6001
                    // reports cancel. Every other code ends in payFail, with a message picked by
                    // the inner switch; any code it does not list gets the generic failure text.
                    String resultInfo = payResult.getResultStatus();
                    // 9000 表示订单支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        mPayListener.paySuccess("本次订单已支付成功");
                    } else if (TextUtils.equals(resultInfo, "8000")) {
                        // 支付结果确认中，按成功处理
                        mPayListener.paySuccess("本次订单已支付成功");
                    } else if (TextUtils.equals(resultInfo, "6001")) {
                        // 用户取消
                        mPayListener.payCancel();
                    } else {
                        String msgTips;
                        switch (resultInfo) {
                            case "4000":
                                msgTips = "订单支付失败";
                                break;
                            case "5000":
                                msgTips = "重复下单";
                                break;
                            case "6001":
                                msgTips = "取消支付";
                                break;
                            case "6002":
                                msgTips = "网络连接出错";
                                break;
                            default:
                                msgTips = "订单支付失败";
                                break;
                        }
                        mPayListener.payFail(msgTips);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Nothing runs until pay() is called, and the activity is handed to the PayTask constructor
     * only at that point.
     */
    public AlipayImpl(Activity activity, String orderInfo, IPayResultCallBack listener) {
        mActivity = activity;
        mOrderInfo = orderInfo;
        mPayListener = listener;
    }

    /**
     * 支付宝支付
     */
    public void pay() {
        // Checking for the class first reports a missing SDK through payFail instead of starting a
        // thread that could only fail.
        if (!isAlipayAvailable()) {
            notifyPayFail("支付宝组件未集成");
            return;
        }

        try {
            // payV2 runs on its own thread so pay() returns at once; its result comes back only
            // through mHandler.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    Map<String, String> result = invokeAlipay();
                    // Null covers both a reflective failure and a payV2 return value that is not a
                    // Map.
                    if (result == null) {
                        notifyPayFail("支付宝调用失败");
                        return;
                    }

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Catching Throwable also covers linkage errors raised while loading the class, not only
     * ClassNotFoundException.
     */
    private boolean isAlipayAvailable() {
        try {
            Class.forName(ALIPAY_TASK_CLASS);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Alipay SDK missing", t);
            return false;
        }
    }

    /**
     * Looks up PayTask(Activity) and payV2(String, boolean) by reflection and passes true as the
     * flag. Any exception, including one thrown inside payV2, is logged and turned into null.
     */
    private Map<String, String> invokeAlipay() {
        try {
            Class<?> payTaskClass = Class.forName(ALIPAY_TASK_CLASS);
            Constructor<?> constructor = payTaskClass.getConstructor(Activity.class);
            Object payTask = constructor.newInstance(mActivity);
            Method payV2 = payTaskClass.getMethod("payV2", String.class, boolean.class);
            Object responseMap = payV2.invoke(payTask, mOrderInfo, true);
            if (responseMap instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> typedMap = (Map<String, String>) responseMap;
                return typedMap;
            }
        } catch (Throwable t) {
            Log.w(TAG, "invokeAlipay failed", t);
        }
        return null;
    }

    /**
     * Posting to the main handler keeps failure callbacks on the same thread as result callbacks,
     * even when the call comes from the worker thread.
     */
    private void notifyPayFail(final String msg) {
        if (mPayListener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPayListener.payFail(msg);
            }
        });
    }

    /**
     * Copies only the resultStatus, result and memo entries and ignores all other keys; a null map
     * leaves all three fields null.
     */
    public class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            // For a map holding only resultStatus 9000, this yields
            // resultStatus={9000};memo={null};result={null}.
            return "resultStatus={" + resultStatus + "};memo={" + memo
                    + "};result={" + result + "}";
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getMemo() {
            return memo;
        }

        public String getResult() {
            return result;
        }
    }
}
