/*
 * Thin wrappers over Log.d; the one-argument form logs under the AccountMgr tag.
 */
package com.ld.sdk.account.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "AccountMgr";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
