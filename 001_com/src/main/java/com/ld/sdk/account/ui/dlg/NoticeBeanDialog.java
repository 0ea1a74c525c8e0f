/*
 * Shows a notice with its title and text centred; a notice marked as not closable gets no button
 * text and cannot be cancelled.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;

import com.ld.sdk.account.api.result.NoticeBean;

public class NoticeBeanDialog extends BaseDialog {

    public NoticeBeanDialog(Context context) {
        super(context);
    }

    public void showDialog(NoticeBean noticeBean) {
        hideCloseImg();
        if (noticeBean.isCannotClose) {
            setText(noticeBean.title, "", "");
            setCancelable(false);
        } else {
            setText(noticeBean.title, "确定", "");
        }
        setCanceledOnTouchOutside(false);
        setDescText(noticeBean.desc);
        setDescCenter();
        show();
    }

}
