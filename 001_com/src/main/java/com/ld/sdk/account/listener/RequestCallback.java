/*
 * Generic one-value callback; the type parameter fixes what result carries.
 */
package com.ld.sdk.account.listener;

/**
 * 请求结果，result 为 null 表示没有数据
 */
public interface RequestCallback<T> {
    void callback(T result);
}
