/*
 * Shows a server notice with its title and centered description and no close image. When
 * isCannotClose is set the confirm label is empty and the back key cannot cancel; outside taps
 * never close it in either case.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;

import com.ld.sdk.account.api.result.NoticeBean;

public class SystemNoticeDialog extends BaseDialog {

    public SystemNoticeDialog(Context context) {
        super(context);
    }

    public void showDialog(NoticeBean result) {
        hideCloseImg();
        if (result.isCannotClose){//不能关闭
            setText(result.title, "", "");
            setCancelable(false);
        }else {
            setText(result.title, "确定", "");
        }

        setCanceledOnTouchOutside(false);
        setDescText(result.desc);
        setDescCenter();

        show();
    }
}
