/*
 * Callbacks for a payment ending in success with bill number, failure, or cancel.
 */
package com.ld.sdk.account.api;

public interface PayCallback {
    void paySuccess(String uid, String billNo, String timestamp);

    void payFail(String msg);

    void payCancel();
}
