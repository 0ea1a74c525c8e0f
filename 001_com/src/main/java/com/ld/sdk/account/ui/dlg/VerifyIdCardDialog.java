/*
 * Shows a modal real-name verification form that collects a name and an ID card number, sends them
 * to the account API and reports the outcome to a VerifyIdCardListener. The constructor builds and
 * shows the dialog at once, and the submit button stays disabled until both fields are long
 * enough. The server result code decides whether the dialog closes. The verified flag is set
 * before close() so the dismiss handler does not also report cancellation code 3, and every
 * dismissal closes the login activity.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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

/**
 * 实名认证对话框
 */
public class VerifyIdCardDialog {

    /**
     * Null when the constructor returned early and again after close(), so isShow() then reports
     * false.
     */
    private Dialog dialog;
    private boolean forceMode;
    /**
     * Set to true for result codes 1, 2 and 4, and read by the dismiss listener.
     */
    private boolean verified;

    public VerifyIdCardDialog(final Activity activity, final VerifyIdCardListener listener, boolean forceCfg) {
        // With no usable activity nothing is built, dialog stays null and the listener is never
        // called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        this.forceMode = forceCfg;
        // Closes any dialog the SDK manager currently tracks before this one is shown.
        LdSdkManger.getInstance().closeDialog();

        LayoutInflater inflater;
        inflater = LayoutInflater.from(activity);
        // 1.得到contentView
        View contentView = inflater.inflate(ResIdManger.getResId(activity, "layout", "ld_login_verify_id_card"), null);
        FocusHighlightHelper.disableDefaultFocusHighlight(contentView);
        FocusHighlightHelper.keepTabFocusOnEditTexts(contentView);
        FocusHighlightHelper.enableEditTextTabCycle(contentView);

        final MyEditText nameEdit = (MyEditText) ResIdManger.getResViewId(activity, "ld_login_account_verify_name", contentView);
        final MyEditText idCardEdit = (MyEditText) ResIdManger.getResViewId(activity, "ld_login_account_verify_id_card", contentView);
        final Button submitButton = (Button) ResIdManger.getResViewId(activity, "ld_login_account_verify_submit", contentView);

        MyEditText.TextWatcherListener textWatcherListener;
        textWatcherListener = new MyEditText.TextWatcherListener() {
            @Override
            public void afterTextChanged(EditText view, String text, int length) {
                // Only lengths are checked: a one-character name with an 18-character ID keeps the
                // button disabled, while two characters with 15 enable it.
                if (nameEdit.getTextLength() >= 2 && idCardEdit.getTextLength() >= 15) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        };

        nameEdit.setTextWatcherListener(textWatcherListener);
        idCardEdit.setTextWatcherListener(textWatcherListener);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AccountInfo info = new AccountInfo();
                info.realName = nameEdit.getTextContent();
                info.card = idCardEdit.getTextContent();
                submitButton.setText("验证中..");

                AccountApiImpl.getInstance().verifyIdCard(info, new RequestListener() {
                    @Override
                    public void callback(int code, String msg) {
                        // Code 1 derives a birthday from the card number and reads the adult flag
                        // from the current session, which is false when there is no session. Codes
                        // 2 and 4 pass the server message on. Any other code only shows the
                        // message and leaves the form open for a retry.
                        if (code == 1) {
                            submitButton.setText("成功");
                            String birthday = LdUtils.getIdCordDate(info.card);
                            Session session = AccountApiImpl.getInstance().getCurSession();
                            boolean isAdult = session != null && session.isAdult;
                            listener.callback(code, birthday, isAdult);
                            LdToastUitl.ToastMessage(activity, "实名认证成功");
                            // Must be true before close() so the dismiss listener does not also
                            // report code 3.
                            verified = true;
                            close();
                        } else if (code == 2) {
                            listener.callback(code, msg, false);
                            verified = true;
                            close();
                        } else if (code == 4) {
                            verified = true;
                            listener.callback(code, msg, false);
                            close();
                        } else {
                            LdToastUitl.ToastMessage(activity, msg);
                        }
                        // Runs for every code, including after close(), so the label is restored
                        // for a retry.
                        submitButton.setText("确定");
                    }
                });
            }
        });


        dialog = new Dialog(activity, ResIdManger.getResId(activity, "style", "package_code_dialog_shadow"));
        dialog.setCanceledOnTouchOutside(false);
        // The back key and outside touches cannot dismiss the dialog, so within this class only
        // the close icon or a result code closes it.
        dialog.setCancelable(false);

        // 3.设置显示内容
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FocusHighlightHelper.requestFirstEditTextFocus(contentView);


        // 关闭btn
        ImageView closeBtn = (ImageView) ResIdManger.getResViewId(activity, "close_dialog_img", contentView);
        if (forceCfg) {
            // In force mode the close icon is hidden, so only a code 1, 2 or 4 result closes the
            // dialog from here.
            closeBtn.setVisibility(View.GONE);
        } else {
            closeBtn.setVisibility(View.VISIBLE);
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        // set Listener
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal before a handled result, such as tapping the close icon, reports
                // code 3 with an empty message.
                if (!verified) {
                    listener.callback(3, "", false);
                }

                UserAccountMgr.getInstance().closeLoginActivity();

            }

        });
        dialog.show();
        // Repeated after show() so the first field holds focus in the now-visible window.
        FocusHighlightHelper.requestFirstEditTextFocus(contentView);
    }

    /**
     * Returns the forceCfg value given to the constructor.
     */
    public boolean isForce() {
        return forceMode;
    }

    /**
     * 关闭实名认证对话框
     */
    public void close() {
        // Any Throwable from dismiss is printed and swallowed, and dialog is nulled regardless, so
        // a second call does nothing.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        dialog = null;
    }

    /**
     * False both when the constructor returned early and after close().
     */
    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }
}
