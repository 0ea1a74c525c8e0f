/*
 * Receives a payment's outcome: success with an order id, failure with a reason, or cancellation.
 */
package com.ld.sdk.charge.api;

public interface IPayResultCallBack {
    void paySuccess(String orderId);

    void payFail(String reason);

    void payCancel();
}
