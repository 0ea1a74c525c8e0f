/*
 * Plain Dialog subclass exposing the context-only and themed constructors unchanged.
 */
package com.ld.sdk.charge;

import android.app.Dialog;
import android.content.Context;

public class ChargeDialog extends Dialog {
    public ChargeDialog(Context context) {
        super(context);
    }

    public ChargeDialog(Context context, int theme) {
        super(context, theme);
    }
}
