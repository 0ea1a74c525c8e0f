/*
 * Writes debug messages to logcat under the fixed tag "AccountMgr".
 */
package com.ld.sdk.account.utils;

import android.util.Log;

public class LogUtils {
  private static final String TAG = "AccountMgr";

  public static void log(String s) {
    Log.d(TAG, s);
  }
}
