/*
 * Callback carrying only a result code and message, no data.
 */
package com.ld.sdk.account.listener;

public interface RequestListener {
    void callback(int code, String msg);
}
