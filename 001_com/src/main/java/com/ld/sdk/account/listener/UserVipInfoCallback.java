/*
 * Callback receiving user VIP information as one string.
 */
package com.ld.sdk.account.listener;

public interface UserVipInfoCallback {
    void callback(String data);
}
