/*
 * Fills a title and a centered message with a single "确定" (OK) label; showDialog never calls
 * show(), so callers must.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;

public class PopupsDialog extends BaseDialog{

    public PopupsDialog(Context context) {
        super(context);
    }

    public void showDialog(String title, String desc) {
        setText(title, "确定", "");
        setDescText(desc);
        setDescCenter();
    }
}
