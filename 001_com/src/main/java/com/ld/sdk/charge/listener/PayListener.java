/*
 * A single callback carrying the result code, the payment identifiers, a timestamp and a
 * description.
 */
package com.ld.sdk.charge.listener;

/**
 * Result of a payment: code 0 success, 1 failure, 2 cancel, 3 cancel with a jump to the user
 * centre, -4 real-name verification needed.
 */
public interface PayListener {
    void callback(int code, String payUid, String billNo, String timestamp, String desc);
}
