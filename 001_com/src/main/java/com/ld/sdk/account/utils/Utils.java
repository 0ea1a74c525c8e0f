/*
 * Two helpers: a system-property reader that reaches android.os.SystemProperties by reflection,
 * and a click debouncer whose state is one static timestamp shared by all callers.
 */
package com.ld.sdk.account.utils;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.Method;

public class Utils {
    private static long lastClickTime;

    /**
     * 读取系统属性，不存在返回空字符串
     */
    public static String getProperty(Context context, String key) {
        try {
            Class<?> clazz = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            return (String) get.invoke(clazz, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 是否为500毫秒内的重复点击
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        // Example: clicks at 1000, 1300 and 1600 ms give false, true, false. A rejected click does
        // not move lastClickTime, so the window counts from the last accepted click, and the first
        // call always passes.
        if (lastClickTime != 0 && time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
