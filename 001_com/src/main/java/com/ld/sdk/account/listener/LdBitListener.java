/*
 * Callback with a result code, description, and five further values.
 */
package com.ld.sdk.account.listener;

public interface LdBitListener {
    void ldBit(int code, String desc, String discountDesc, String ldBit, String ldPay, int ldTask, String jump);
}
