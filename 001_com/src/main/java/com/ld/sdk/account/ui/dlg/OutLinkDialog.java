/*
 * Asks the user to act on an external link: showDialog fills fixed labels and the given text, and
 * the confirm button opens the URL through LdUtils.intentBrowser with type "2".
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.view.View;

import com.ld.sdk.common.util.LdUtils;

public class OutLinkDialog extends BaseDialog{

    public OutLinkDialog(Context context) {
        super(context);
    }

    public void showDialog(String title, final String url) {
        setText("提示", "去处理", "取消");
        setDescText(title);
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
