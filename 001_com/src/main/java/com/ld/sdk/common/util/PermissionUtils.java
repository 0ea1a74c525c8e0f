/*
 * Checks and requests Android runtime permissions by calling ContextCompat.checkSelfPermission and
 * ActivityCompat.requestPermissions through reflection, so it runs whether the host app bundles
 * AndroidX, the older support library, or neither. Each public method tries AndroidX first and
 * falls back to support v4. When neither class loads, checks report false and requests do nothing.
 * Request results come back through the activity's onRequestPermissionsResult under the request
 * codes defined here.
 */
package com.ld.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * Request codes passed to requestPermissions; the activity's result callback receives them
     * back to tell the phone-state request from the storage request.
     */
    public static final int PHONE_PERMISSION_REQUEST=88;
    public static final int SDCARD_PERMISSION_REQUEST=90;

    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Both storage permissions are requested together, but checkStoragePermission only tests the
     * write permission.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Fully qualified names looked up by reflection: the ContextCompat pair supply the check and
     * the ActivityCompat pair supply the request.
     */
    private static final String ANDROID_X = "androidx.core.content.ContextCompat";
    private static final String REQUEST_PERMISSIONS_ANDROID_X = "androidx.core.app.ActivityCompat";
    private static final String SUPPORT_V4 = "android.support.v4.content.ContextCompat";
    private static final String REQUEST_PERMISSIONS_SUPPORT_V4 = "android.support.v4.app.ActivityCompat";

    public static boolean checkPermission(Context context, String permission){
        return checkSelfPermission(context, permission);
    }

    /**
     * 主动申请读取手机状态权限
     */
    public static void getPhoneStatusPermission(Activity context) {
        String[] perm = {READ_PHONE_STATE};
        // AndroidX is used when both libraries are present; with neither, the method returns
        // without asking and without logging.
        if (isClassExists(REQUEST_PERMISSIONS_ANDROID_X)) {
            request(context, REQUEST_PERMISSIONS_ANDROID_X, perm, PHONE_PERMISSION_REQUEST);
        } else if (isClassExists(REQUEST_PERMISSIONS_SUPPORT_V4)) {
            request(context, REQUEST_PERMISSIONS_SUPPORT_V4, perm, PHONE_PERMISSION_REQUEST);
        }
    }

    /**
     * 主动申请存储权限
     */
    public static void getSDCardPermission(Activity context) {
        if (isClassExists(REQUEST_PERMISSIONS_ANDROID_X)) {
            request(context, REQUEST_PERMISSIONS_ANDROID_X, PERMISSIONS_STORAGE, SDCARD_PERMISSION_REQUEST);
        } else if (isClassExists(REQUEST_PERMISSIONS_SUPPORT_V4)) {
            request(context, REQUEST_PERMISSIONS_SUPPORT_V4, PERMISSIONS_STORAGE, SDCARD_PERMISSION_REQUEST);
        }
    }

    public static boolean checkStoragePermission(Context context){
        return checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns false, not an error, when neither compat class is on the classpath, so callers
     * cannot tell a denied permission from a missing library.
     */
    private static boolean checkSelfPermission(Context context, String permission) {
        if (isClassExists(ANDROID_X)) {
            return check(context, ANDROID_X, permission);
        } else if (isClassExists(SUPPORT_V4)) {
            return check(context, SUPPORT_V4, permission);
        }
        return false;
    }

    private static boolean check(Context context, String className, String permission) {
        try {
            Class clazz = Class.forName(className);
            // invoke gets the Class as receiver, which reflection ignores for a static method. The
            // boxed Integer is compared with PERMISSION_GRANTED, and any reflection or cast
            // failure is caught below and counts as not granted.
            int result = (Integer) clazz.getMethod("checkSelfPermission", Context.class, String.class).invoke(clazz, context, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    private static void request(Activity context, String className, String[] permission, int requestCode) {
        try {
            Class clazz = Class.forName(className);
            // The lookup must match requestPermissions(Activity, String[], int) exactly, with
            // int.class for the primitive code; any failure only prints a stack trace and the
            // request is skipped.
            clazz.getMethod("requestPermissions", Activity.class, String[].class, int.class)
                    .invoke(clazz, context, permission, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only ClassNotFoundException is caught; Class.forName also initializes the class, so an error
     * thrown during initialization is not turned into false.
     */
    private static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }


}
