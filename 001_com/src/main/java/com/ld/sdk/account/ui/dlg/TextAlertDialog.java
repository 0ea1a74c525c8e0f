/*
 * Fills in a title, text and OK button but does not call show, so the caller must.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;

public class TextAlertDialog extends BaseDialog{

    public TextAlertDialog(Context context) {
        super(context);
    }

    public void showDialog(String title, String desc) {
        setText(title, "确定", "");
        setDescText(desc);
        setDescCenter();
    }
}
