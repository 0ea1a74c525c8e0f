/*
 * Typed boolean and long access to the shared preference store returned by
 * UserPreference.getPreferenceSpUtils, with the caller's context passed through on every call.
 */
package com.ld.sdk.common.util;

import android.content.Context;

import com.ld.sdk.common.tools.pref.UserPreference;

/**
 * Flags and times kept in the SDK's sputil preference file (UserPreference.getPreferenceSpUtils).
 * Absent keys read as false and 0.
 */
public class SpUtils {

    public static boolean getBooleanValue(Context context, String key) {
        return UserPreference.getPreferenceSpUtils().getPrefBoolean(context, key, false);
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        UserPreference.getPreferenceSpUtils().setPrefBoolean(context, key, value);
    }

    public static long getLongValue(Context context, String key) {
        // A stored 0 and a missing key read the same, so callers cannot tell the two apart.
        return UserPreference.getPreferenceSpUtils().getPrefLong(context, key, 0);
    }

    public static void setLongValue(Context context, String key, long value) {
        UserPreference.getPreferenceSpUtils().setPrefLong(context, key, value);
    }
}
