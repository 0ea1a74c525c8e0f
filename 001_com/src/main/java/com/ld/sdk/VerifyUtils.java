/*
 * Shared helpers for the verification-code, password and phone-binding screens: they toast a
 * message when one is given, run a 60-second countdown on the get-code button, and turn result
 * codes into true or false, with 1000 counting as success. The countdown keeps its remaining
 * seconds in one static field shared by all buttons.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.common.util.LdToastUitl;

public class VerifyUtils {

    /**
     * resetTime sets this to 0, so a running countdown ends on its next tick, because the tick
     * decrements it to -1 and takes the <= 0 branch.
     */
    private static int waitTime = 60;

    /**
     * 错误信息提示
     *
     */
    public static void toastFailedResult(Context context, String msg) {
        if (msg != null) {
            LdToastUitl.ToastMessage(context, msg);
        }
    }

    /**
     * 错误信息提示以及重置时间
     *
     */
    public static void dealGetCode(Context context, String msg, TextView getCode) {
        toastFailedResult(context, msg);
        setWaitTime(getCode);
    }


    public static void resetTime() {
        waitTime = 0;
    }

    /**
     * 设置获取验证码后需要等待60S才能再次获取验证码
     */
    public static void setWaitTime(final TextView getCode) {
        // Each tick decrements the count and reposts itself one second later until the count
        // reaches 0, then restores the label, colour and clickability and sets the count back to
        // 60.
        waitTime = 60;
        getCode.setTextColor(Color.parseColor("#a9aba9"));
        getCode.setClickable(false);
        getCode.setText("已发送 (" + waitTime + "s)");
        getCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                waitTime--;
                if (waitTime <= 0) {
                    waitTime = 60;
                    getCode.setText("获取验证码");
                    getCode.setClickable(true);
                    getCode.setTextColor(Color.parseColor("#499DFF"));
                } else {
                    getCode.setText("已发送 (" + waitTime + "s)");
                    getCode.postDelayed(this, 1000);
                    // The tag holds the remaining seconds and is updated only while the count is
                    // still running.
                    getCode.setTag(waitTime);
                }
            }
        }, 1000);
    }

    /**
     * 处理手机登录成功
     *
     */
    public static void notifyLoginSuccess(Activity activity, String msg) {
        // msg is not used; success only finishes the activity.
        activity.finish();
    }


    /**
     * 处理忘记密码登录成功
     *
     */
    public static boolean dealForgetPassword(Activity activity, int code, String msg) {
        if (code != 1000) {
            toastFailedResult(activity, msg);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 处理绑定手机成功
     *
     */
    public static void dealBindPhone(Activity activity, String msg) {
        toastFailedResult(activity, msg);
    }

    /**
     * 绑定手机需要跳绑定成功 走到activity 的回调
     *
     */
    public static boolean dealBindPhoneToActivity(Activity activity, int code, String msg) {
        toastFailedResult(activity, msg);
        // Returns true whatever code is, after toasting and passing the result on.
        LoginActivityImpl.resultToActivity(activity, code, msg);
        return true;
    }

    /**
     * 解绑手机
     */
    public static boolean dealUnbindPhone(Activity activity, int code, String msg, View.OnClickListener listener) {
        if (code != 1000) {
            toastFailedResult(activity, msg);
            return false;
        } else {
            // A throwaway View carries the jump constant as its tag, and performClick hands it to
            // listener synchronously, so the caller's click handler can branch on that tag.
            View view = new View(activity);
            view.setTag(LoginActivityImpl.OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_OUTSIDE);
            view.setOnClickListener(listener);
            view.performClick();
            return true;
        }
    }
}
