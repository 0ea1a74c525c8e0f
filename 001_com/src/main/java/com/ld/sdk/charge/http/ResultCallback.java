/*
 * Receives one asynchronous request outcome; PayApiClient passes null on failure.
 */
package com.ld.sdk.charge.http;

public interface ResultCallback<T> {
    void onResult(T result);
}
