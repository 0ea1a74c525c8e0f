/*
 * Callbacks for login success with uid, timestamp and sign, plus fail, logout, cancellation, exit.
 */
package com.ld.sdk.account.api;

public interface LoginCallBack {
    void loginSuccess(String uid, String timestamp, String sign);

    void loginFail(String msg);

    void loginLogout();

    void accountCancellation();

    void exitGame();
}
