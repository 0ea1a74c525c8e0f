/*
 * Asks the user to confirm removing one account's saved login record. The answer reaches the
 * callback from the dismiss listener, so it is reported however the dialog closes.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.content.DialogInterface;

import com.ld.sdk.common.util.LdUtils;

/**
 * 确认删除某个帐号登录记录的弹窗
 **/
public class DeleteAccountDialog extends BaseDialog {
    /**
     * Only the confirm button sets this, so any other way of closing the dialog reports false.
     */
    private boolean confirmed = false;

    public DeleteAccountDialog(Context context) {
        super(context);
    }

    public void showDialog(final String account, final DeleteAccountCallback callback) {
        final String message = "确定删除帐号 " + account + " 的登录记录？";
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callback.callback(confirmed);
            }
        });
        setText("", "确定", "取消");
        hideCloseImg();
        LdUtils.stringColorStyle(mDescTv, account, message);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void confirmClick() {
        super.confirmClick();
        confirmed = true;
    }

    public interface DeleteAccountCallback {
        void callback(boolean confirm);
    }
}
