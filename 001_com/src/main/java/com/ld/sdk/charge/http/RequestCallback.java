/*
 * Single-method result callback; PayNetApi passes null whenever a request fails.
 */
package com.ld.sdk.charge.http;

/**
 * 接口请求回调
 */
public interface RequestCallback<T> {
    void callback(T response);
}
