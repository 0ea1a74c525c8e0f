/*
 * One call opens the payment flow for chargeInfo and reports the outcome to listener.
 */
package com.ld.sdk.charge;

import android.app.Activity;

import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.listener.PayListener;

public interface IPayApi {
    void showPay(Activity context, ChargeInfo chargeInfo, PayListener listener);
}
