/*
 * Shows a modal dialog that collects a real name and an ID card number and submits them through
 * AccountApiImpl.verifyIdCard. Each outcome is reported once to the caller's VerifyIdCardListener.
 * Codes 1, 2 and 4 from the request close the dialog with that code, and any other code only shows
 * a toast and leaves it open for another attempt. If the dialog is dismissed without such a
 * result, the dismiss listener reports code 3. isResult is the shared flag that keeps these two
 * paths apart.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ld.sdk.LdSdkManger;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.VerifyIdCardListener;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.stackview.weight.MyEditText;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

public class VerifyRealNameDialog {

    /**
     * Null when the constructor returned early or after close(), which makes isShow() false and
     * repeated close() calls do nothing.
     */
    private Dialog mVerifyIdCardDialog;
    /**
     * isForce keeps the constructor flag. isResult becomes true once the request has delivered a
     * final code, so the dismiss listener does not also report 3.
     */
    private boolean isForce, isResult;

    public VerifyRealNameDialog(final Activity activity, final VerifyIdCardListener verifyCardListener, boolean force) {
        // On early return no dialog exists and the listener is never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        isForce = force;
        LdSdkManger.getInstance().closeDialog();
        final View view = LayoutInflater.from(activity).inflate(ResIdManger.getResId(activity, "layout",
                "ld_login_verify_id_card"), null);
        FocusHighlightHelper.disableDefaultFocusHighlight(view);
        FocusHighlightHelper.keepTabFocusOnEditTexts(view);
        FocusHighlightHelper.enableEditTextTabCycle(view);

        final MyEditText verify_name = ResIdManger.getResViewId(activity, "ld_login_account_verify_name", view);
        final MyEditText verify_id_card = ResIdManger.getResViewId(activity, "ld_login_account_verify_id_card", view);
        final Button submit_verify_btn = ResIdManger.getResViewId(activity, "ld_login_account_verify_submit", view);
        // One watcher serves both fields, so a change in either rechecks both lengths. For
        // example, a 2-character name with an 18-character ID enables the button, while a
        // 14-character ID keeps it disabled.
        MyEditText.TextWatcherListener textWatcherListener = new MyEditText.TextWatcherListener() {
            @Override
            public void afterTextChanged(final EditText selfText, String textVal, int currLen) {
                //验证
                submit_verify_btn.setEnabled(verify_name.getTextLength() >= 2 && verify_id_card.getTextLength() >= 15);
            }
        };
        verify_name.setTextWatcherListener(textWatcherListener);
        verify_id_card.setTextWatcherListener(textWatcherListener);
        submit_verify_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AccountInfo accountInfo = new AccountInfo();
                accountInfo.realName = verify_name.getTextContent();
                accountInfo.card = verify_id_card.getTextContent();
                // The button is disabled until the reply, then its label is reset to 确定, so a
                // failed attempt can be resubmitted.
                submit_verify_btn.setText("验证中..");
                submit_verify_btn.setEnabled(false);
                AccountApiImpl.getInstance().verifyIdCard(accountInfo, new RequestListener() {
                    @Override
                    public void callback(final int stateCode, String msg) {
                        // The birthday is derived from the submitted card number, and the adult
                        // flag is false when no session exists.
                        if (stateCode == 1) {
                            submit_verify_btn.setText("成功");
                            final String birthday = LdUtils.getIdCordDate(accountInfo.card);
                            Session session = AccountApiImpl.getInstance().getCurSession();
                            verifyCardListener.callback(stateCode, birthday,
                                    session != null && session.isAdult);
                            LdToastUitl.ToastMessage(activity, "实名认证成功");
                            // The flag must be set before close(), because close() dismisses the
                            // dialog and the dismiss listener would otherwise also report code 3.
                            isResult = true;
                            close();
                        } else if (stateCode == 2) {
                            verifyCardListener.callback(stateCode, msg, false);
                            isResult = true;
                            close();
                        } else if (stateCode == 4) {
                            isResult = true;
                            verifyCardListener.callback(stateCode, msg, false);
                            close();
                        } else {
                            // Any other code keeps the dialog open with the request's message, so
                            // the user can correct the input and resubmit.
                            LdToastUitl.ToastMessage(activity, msg);
                        }
                        // This runs on every branch, including those that have just closed the
                        // dialog.
                        submit_verify_btn.setText("确定");
                        submit_verify_btn.setEnabled(true);
                    }
                });
            }
        });

        mVerifyIdCardDialog = new Dialog(activity, ResIdManger.getResId(activity, "style",
                "package_code_dialog_shadow"));
        mVerifyIdCardDialog.setCanceledOnTouchOutside(false);
        mVerifyIdCardDialog.setCancelable(false);
        // Back and Escape are consumed, and together with setCancelable(false) the dialog can only
        // end through a result or the close icon.
        mVerifyIdCardDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    return true;
                }
                return false;
            }
        });
        mVerifyIdCardDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        FocusHighlightHelper.requestFirstEditTextFocus(view);
        ImageView closeDialogImg = ResIdManger.getResViewId(activity, "close_dialog_img", view);
        // In forced mode the close icon is hidden, so only codes 1, 2 or 4 can close the dialog.
        if (force) {
            closeDialogImg.setVisibility(View.GONE);
        } else {
            closeDialogImg.setVisibility(View.VISIBLE);
        }
        closeDialogImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        mVerifyIdCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reached for the close icon or any dismissal before a final result, and it
                // reports code 3 with an empty message.
                if (!isResult) {
                    verifyCardListener.callback(3, "", false);
                }
                // This runs on every dismissal, whatever the outcome.
                UserAccountMgr.getInstance().closeLoginActivity();
            }
        });
        mVerifyIdCardDialog.show();
        FocusHighlightHelper.requestFirstEditTextFocus(view);
    }

    public boolean isForce() {
        return isForce;
    }

    public void close() {
        // A failure in dismiss() is only printed, and the field is still cleared afterwards.
        try {
            if (mVerifyIdCardDialog != null) {
                if (mVerifyIdCardDialog.isShowing()) {
                    mVerifyIdCardDialog.dismiss();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        mVerifyIdCardDialog = null;
    }

    public boolean isShow() {
        return mVerifyIdCardDialog != null && mVerifyIdCardDialog.isShowing();
    }
}
