/*
 * Callback receiving the remaining play time as one int.
 */
package com.ld.sdk.account.listener;

public interface PlayTimeListener {
    void callback(int remainTime);
}
