/*
 * Applies the SDK's common OkHttp settings to a builder, which must happen before the caller calls
 * build(). That is the DNS set up by OkHttpDnsHelper through reflection on the builder.
 */
package com.ld.sdk.report.http;

import android.content.Context;

import com.ld.sdk.common.http.OkHttpDnsHelper;

import okhttp3.OkHttpClient;

/**
 * Shared set-up of the SDK's OkHttp clients: the optional custom DNS.
 */
public class OkHttpConfigurer {

    public static void configure(OkHttpClient.Builder builder, Context context) {
        OkHttpDnsHelper.setDnsByReflection(builder, context);
    }
}
