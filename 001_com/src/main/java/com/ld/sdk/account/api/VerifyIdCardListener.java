/*
 * Callback with a result code, message, and whether the card holder is adult.
 */
package com.ld.sdk.account.api;

public interface VerifyIdCardListener {
    void callback(int code, String msg, boolean isAdult);
}
