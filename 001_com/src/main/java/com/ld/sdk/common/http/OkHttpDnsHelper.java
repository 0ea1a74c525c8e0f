/*
 * Sets a DNS resolver on an OkHttp builder by loading CustomDns through reflection, trying
 * getDefault(Context) before getDefault(). Any failure is logged, and the builder keeps its
 * default DNS.
 */
package com.ld.sdk.common.http;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * If `com.ld.sdk.common.http.CustomDns` is present at runtime,
 * we try to reflectively set it on OkHttpClient.Builder.
 */
public final class OkHttpDnsHelper {
    private OkHttpDnsHelper() {}

    private static final String CUSTOM_DNS_CLASS_NAME = "com.ld.sdk.common.http.CustomDns";
    private static final String GET_DEFAULT_METHOD_NAME = "getDefault";

    private static final String TAG = "DownloaderDnsHelper";

    public static void setDnsByReflection(OkHttpClient.Builder builder, Context context) {
        if (builder == null) return;
        try {
            Class<?> dnsClass = Class.forName(CUSTOM_DNS_CLASS_NAME);
            Object dnsObj;
            try {
                // Prefer CustomDns.getDefault(Context)
                Method m = dnsClass.getMethod(GET_DEFAULT_METHOD_NAME, Context.class);
                // Invoked with a null receiver, so getDefault must be static; an exception it
                // throws reaches the outer catch, not the fallback.
                dnsObj = m.invoke(null, context);
            } catch (NoSuchMethodException e) {
                // Fallback: CustomDns.getDefault()
                Method m = dnsClass.getMethod(GET_DEFAULT_METHOD_NAME);
                dnsObj = m.invoke(null);
            }

            // A result that is not a Dns, including null, leaves the builder unchanged.
            if (dnsObj instanceof Dns) {
                builder.dns((Dns) dnsObj);
            }
        } catch (Throwable t) {
            // CustomDns not available -> keep the default DNS
            Log.w(TAG,"set CustomDns failed", t);
        }
    }
}
