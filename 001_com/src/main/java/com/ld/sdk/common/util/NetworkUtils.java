/*
 * Returns the type name of the active network when it is connected, and "NONE" when there is no
 * network, it is not connected, or the lookup throws.
 */
package com.ld.sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The connected network's type name ("WIFI", "MOBILE", ...), or "NONE". Never throws, as it
     * runs inside the reports' failure path.
     */
    public static String getNetWorkTypeName(Context context) {
        try {
            // A null context, or a null service from it, makes one of these calls throw, and the
            // catch below turns that into "NONE".
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // An active network that reports isConnected false counts as no network, so the result
            // is "NONE" rather than its type name.
            if (info != null && info.isConnected()) {
                return info.getTypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "NONE";
    }
}
