/*
 * Host for the pay page; each activity instance gets a new ChargeActivityImpl.
 */
package com.ld.sdk;

import com.ld.sdk.charge.ChargeActivityImpl;

/**
 * The SDK's pay activity: the pay page is run by ChargeActivityImpl.
 */
public class ChargeActivity extends ImplActivity {

    public ChargeActivity() {
        super(new ChargeActivityImpl());
    }
}
