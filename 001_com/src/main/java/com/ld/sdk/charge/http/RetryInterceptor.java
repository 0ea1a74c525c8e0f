/*
 * An OkHttp interceptor that passes each request down the chain unchanged and returns its
 * response.
 */
package com.ld.sdk.charge.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
