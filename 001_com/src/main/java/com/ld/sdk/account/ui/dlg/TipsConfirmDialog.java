/*
 * Asks whether to delete an account's saved login record and reports the answer when the dialog
 * closes. isDelete becomes true only through confirmClick, and the dismiss listener passes it to
 * the caller, so any other way of closing reports false. showDialog does not call show().
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.content.DialogInterface;

import com.ld.sdk.common.util.LdUtils;

public class TipsConfirmDialog extends BaseDialog{
    private boolean isDelete = false;
    public TipsConfirmDialog(Context context) {
        super(context);
    }

    public void showDialog(String account, ConfirmListener listener) {
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.callback(isDelete);
            }
        });

        setText("", "确定", "取消");
        hideCloseImg();
        LdUtils.stringColorStyle(mDescTv, account, "确定删除帐号 " + account + " 的登录记录？");
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void confirmClick() {
        super.confirmClick();
        isDelete = true;
    }

    public interface ConfirmListener{
        void callback(boolean isDelete);
    }
}
