/*
 * Callback receiving the finishing code and description of an exit.
 */
package com.ld.sdk.account.api;

public interface ExitCallBack {
    void onFinish(int code, String desc);
}
