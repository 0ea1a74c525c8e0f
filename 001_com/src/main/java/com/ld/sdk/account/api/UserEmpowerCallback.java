/*
 * Callback receiving whether the user accepted or declined a consent request.
 */
package com.ld.sdk.account.api;

public interface UserEmpowerCallback {
    void callback(boolean isAccept);
}
