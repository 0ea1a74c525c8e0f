/*
 * Shows the outcome of login-related server calls and runs the countdown on the get-code button.
 * Failure messages are toasted only when one is present, and the forget-password and unbind checks
 * treat status 1000 as success. The countdown keeps its seconds in one static field, so resetTime
 * can end a running countdown early.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.common.util.LdToastUitl;

public class LoginResultHelper {

    /**
     * Seconds left in the countdown, shared by every countdown started through setWaitTime.
     */
    private static int waitSeconds = 60;

    public static void toastFailedResult(Context context, String result) {
        if (result != null) {
            LdToastUitl.ToastMessage(context, result);
        }
    }

    /**
     * 获取验证码处理
     */
    public static void dealGetCode(Context context, String result, TextView view) {
        toastFailedResult(context, result);
        setWaitTime(view);
    }

    public static void resetTime() {
        waitSeconds = 0;
    }

    /**
     * Disables the view and restarts the count at 60, then a self-reposting Runnable updates the
     * text once a second until the count runs out, when it sets the get-code label, blue colour
     * and clickability back.
     */
    public static void setWaitTime(TextView view) {
        waitSeconds = 60;
        view.setTextColor(Color.parseColor("#a9aba9"));
        view.setClickable(false);
        view.setText("已发送 (" + waitSeconds + "s)");
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                waitSeconds--;
                // Uses <= rather than == so that a count forced to 0 by resetTime also ends the
                // countdown: it becomes -1 here. The field then goes back to 60 for the next run.
                if (waitSeconds <= 0) {
                    waitSeconds = 60;
                    view.setText("获取验证码");
                    view.setClickable(true);
                    view.setTextColor(Color.parseColor("#499DFF"));
                } else {
                    view.setText("已发送 (" + waitSeconds + "s)");
                    view.postDelayed(this, 1000);
                    // Stores the remaining seconds on the view's tag after each tick.
                    view.setTag(waitSeconds);
                }
            }
        }, 1000);
    }


    /**
     * 登录成功通知
     */
    public static void notifyLoginSuccess(Activity activity, String result) {
        activity.finish();
    }

    public static boolean dealForgetPassword(Activity activity, int status, String result) {
        if (status != 1000) {
            toastFailedResult(activity, result);
            return false;
        } else {
            return true;
        }

    }

    /**
     * 绑定手机号
     */
    public static void dealBindPhone(Activity activity, String result) {
        toastFailedResult(activity, result);
    }

    /**
     * 绑定跳转页面
     */
    public static boolean dealBindPhoneToActivity(Activity activity, int status, String result) {
        toastFailedResult(activity, result);
        // Toasts first, then hands status and result to LoginActivityImpl, and reports true
        // whatever the status.
        LoginActivityImpl.resultToActivity(activity, status, result);
        return true;
    }

    /**
     * 解绑手机号
     */
    public static boolean dealUnbindPhone(Activity activity, int status, String result,View.OnClickListener onClickListener) {
        if (status != 1000) {
            toastFailedResult(activity, result);
            return false;
        } else {
            // Builds a throwaway view tagged with OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_OUTSIDE and
            // clicks it, so the caller's listener runs at once and can branch on that tag.
            View v = new View(activity);
            v.setTag(LoginActivityImpl.OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_OUTSIDE);
            v.setOnClickListener(onClickListener);
            v.performClick();
            return true;
        }
    }
}
