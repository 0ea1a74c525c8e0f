/*
 * Callback receiving VIP information as one raw string.
 */
package com.ld.sdk.account.api;

public interface VipInfoCallback {
    void callback(String data);
}
