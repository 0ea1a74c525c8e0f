/*
 * Shows a screen that verifies the current session's phone number with an SMS code. The session is
 * read once at construction and its mobile number fills the phone field. Requesting a code goes
 * through UserAccountMgr.waitCode behind a progress dialog. Submitting sends the shown number and
 * the typed code to AccountApiImpl.phoneLogin, and the base class's dealLogin handles the result.
 * The back button forwards its click, tagged by resetView, to the listener supplied by the caller.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.VerifyUtils;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.ResIdManger;

public class VerifyPhoneView extends BaseStackView implements View.OnClickListener {
    private LinearLayout accountBack;
    private Button bindPhone;
    private EditText code;
    private TextView getCode;
    private boolean isFromOutActivity;
    private TextView phoneNumber;
    /**
     * Only an ENTER key-down event triggers verification, so editor actions that arrive without a
     * KeyEvent (event null) do nothing; both branches return false, leaving the event unconsumed.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter key pressed down
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                VerifyPhoneView.this.verifyPhone();
                return false;
            }
            return false;
        }
    };
    private View.OnClickListener clickListener;
    private Activity activity;
    /**
     * Captured once in the constructor, so a later session change is not seen; when null, the
     * phone field is left unset and waitCode does nothing.
     */
    private Session session;

    public VerifyPhoneView(Activity activity, View.OnClickListener clickListener) {
        super(activity, "ld_verify_phone");
        this.activity = activity;
        this.session = AccountApiImpl.getInstance().getCurSession();
        this.clickListener = clickListener;
        initView();
    }

    private void initView() {
        this.phoneNumber = (TextView) this.contentView.findViewById(ResIdManger.getResId(this.activity, "id", "verify_phone_number"));
        this.code = (EditText) this.contentView.findViewById(ResIdManger.getResId(this.activity, "id", "verify_phone_code"));
        this.bindPhone = (Button) this.contentView.findViewById(ResIdManger.getResId(this.activity, "id", "account_verify_phone"));
        this.getCode = (TextView) this.contentView.findViewById(ResIdManger.getResId(this.activity, "id", "verify_phone_get_code"));
        this.getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyPhoneView.this.waitCode();
            }
        });
        this.bindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyPhoneView.this.verifyPhone();
            }
        });
        this.accountBack = (LinearLayout) this.contentView.findViewById(ResIdManger.getResId(this.activity, "id", "account_back"));
        // Default tag, matching the non-outside state that resetView also sets; the caller's
        // listener receives this view and can read the tag.
        this.accountBack.setTag(31);
        this.accountBack.setOnClickListener(this);
        if (this.session != null) {
            this.phoneNumber.setText(this.session.mobile);
        }
        this.code.setOnEditorActionListener(this.onEditorActionListener);
    }

    /**
     * The fromOutActivity flag picks the back button's tag, 40 when true and 31 otherwise; isReset
     * only controls its visibility.
     */
    public void resetView(boolean fromOutActivity, boolean isReset) {
        this.isFromOutActivity = fromOutActivity;
        if (isReset) {
            // INVISIBLE keeps the button's layout space; VISIBLE shows it again.
            this.accountBack.setVisibility(View.INVISIBLE);
        } else {
            this.accountBack.setVisibility(View.VISIBLE);
        }
        if (this.isFromOutActivity) {
            this.accountBack.setTag(40);
        } else {
            this.accountBack.setTag(31);
        }
    }

    private void waitCode() {
        if (this.session != null) {
            // The dialog is dismissed in the callback whatever the result, so a callback that
            // never arrives leaves it showing.
            final Dialog dialog = LdDialogHelper.showProgress(this.activity, "", false);
            UserAccountMgr.getInstance().waitCode(this.session.mobile, VerifyCodeType.TYPE_USER_GET_VERIFY_SMS_PHONE, new RequestListener() {
                @Override
                public void callback(int result, String msg) {
                    dialog.dismiss();
                    // Result 1000 hands the message and the get-code view to
                    // VerifyUtils.dealGetCode; any other code only shows the message as a toast.
                    if (result == 1000) {
                        VerifyUtils.dealGetCode(VerifyPhoneView.this.activity, msg, VerifyPhoneView.this.getCode);
                    } else {
                        LdToastUitl.ToastMessage(VerifyPhoneView.this.activity, msg);
                    }
                }
            });
        }
    }

    private void verifyPhone() {
        // Ignore while a verification request is still running
        if (this.bindPhone.getText().toString().contains("验证中")) {
            return;
        }
        // The button text itself acts as the busy flag, set before the request so a second tap or
        // ENTER returns early.
        this.bindPhone.setText("验证中...");
        // The number comes from the displayed TextView rather than the session, so it is whatever
        // initView put there.
        AccountApiImpl.getInstance().phoneLogin(this.phoneNumber.getText().toString(), this.code.getText().toString(), new LoginListener() {
            @Override
            public void callback(int resultCode, String msg, Session session) {
                // The label is restored before dealLogin on every result, so a failed attempt can
                // be retried.
                VerifyPhoneView.this.bindPhone.setText("验证");
                dealLogin(VerifyPhoneView.this.activity, "iphone", resultCode, msg, session, VerifyPhoneView.this.clickListener);
            }
        });
    }

    /**
     * Within this class, only the back button is registered with this listener; the get-code and
     * verify views use their own anonymous listeners, so their branches run only if something else
     * calls onClick.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResIdManger.getResId(this.activity, "id", "verify_phone_get_code")) {
            waitCode();
        } else if (v.getId() == ResIdManger.getResId(this.activity, "id", "account_back")) {
            // The caller's listener sees the view with its current tag before resetView hides the
            // button and sets the tag back to 31.
            this.clickListener.onClick(v);
            resetView(false, true);
        } else if (v.getId() == ResIdManger.getResId(this.activity, "id", "account_verify_phone")) {
            verifyPhone();
        }
    }
}
