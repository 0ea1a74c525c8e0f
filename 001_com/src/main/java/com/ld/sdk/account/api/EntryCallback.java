/*
 * Callback receiving an integer result code and description text.
 */
package com.ld.sdk.account.api;

public interface EntryCallback {
    void callback(int code, String desc);
}
