/*
 * A prompt dialog whose confirm action opens the given url through LdUtils.intentBrowser with type
 * "2"; it shows itself at once.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.view.View;

import com.ld.sdk.common.util.LdUtils;

public class GoHandleDialog extends BaseDialog{

    public GoHandleDialog(Context context) {
        super(context);
    }

    public void showDialog(String desc, String url) {
        setText("提示","去处理", "取消");
        setDescText(desc);
        setDescCenter();
        setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LdUtils.intentBrowser(getContext(), "2", url);
            }
        });
        show();
    }

}
