/*
 * Callback for an initialisation outcome: success, or failure with a message.
 */
package com.ld.sdk.account.api;

public interface InitCallBack {
    void onSuccess();

    void onFail(String msg);
}
