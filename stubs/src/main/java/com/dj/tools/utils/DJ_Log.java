package com.dj.tools.utils;

import android.util.Log;

/**
 * Stand-in for the host framework, not part of the SDK: its log.
 */
public class DJ_Log {
    private static final String TAG = "DJ_Log";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
