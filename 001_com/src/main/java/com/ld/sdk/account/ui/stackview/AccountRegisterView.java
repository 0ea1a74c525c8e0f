/*
 * Drives the manual registration page. The user types a name, a password and its confirmation,
 * ticks the agreement box, then submits with the button or the Enter key. Both paths end in
 * register(), which blocks double submits and checks the agreement and the password rules locally.
 * It then sends the request while a progress dialog and a report task are open. The agreement
 * choice is kept in UserAccountMgr, so it carries across pages, and agreement() lets the base
 * class tick it from code. Eye icons beside the two password fields appear and disappear with
 * their text.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.stackview.weight.MyEditText;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;

public class AccountRegisterView extends BaseStackView {

    private MyEditText usernameEdit;
    private MyEditText passwordEdit;
    private MyEditText confirmPasswordEdit;
    private Button registerButton;
    private CheckBox agreementCheckBox;
    private View.OnClickListener backListener;
    private ImageView seePwdImage;
    private ImageView seeConfirmPwdImage;
    /**
     * Saved by initView and used by the button and Enter paths, which pass it to register.
     */
    private Activity mActivity;
    /**
     * Busy flag for register(); it is false whenever no request is in flight.
     */
    private boolean registering;

    /**
     * One watcher serves all three inputs; changes in the user name field match neither branch and
     * are ignored.
     */
    private MyEditText.TextWatcherListener textWatcher = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editText, String str, int len) {
            // The eye icon for each password field is shown only while that field has text.
            if (editText == passwordEdit) {
                seePwdImage.setVisibility(len == 0 ? View.GONE : View.VISIBLE);
            } else if (editText == confirmPasswordEdit) {
                seeConfirmPwdImage.setVisibility(len == 0 ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * Shared by all three inputs, so Enter in any of them submits the form.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Always returns true, so every editor action is consumed. Only an Enter ACTION_DOWN
            // registers, and only while the button is enabled.
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if ((mActivity != null) && !mActivity.isFinishing()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (registerButton.isEnabled()) {
                            accountRegister(mActivity);
                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * Ticking the box here fires the checked-change listener from initView, which writes true to
     * UserAccountMgr and may move focus to the confirm field.
     */
    @Override
    public void agreement() {
        super.agreement();
        agreementCheckBox.setChecked(true);
    }

    public AccountRegisterView(Activity activity, View.OnClickListener backListener) {
        super(activity, "ld_register_account");
        this.backListener = backListener;
        initView(activity);
    }

    private void initView(final Activity activity) {
        mActivity = activity;
        usernameEdit = (MyEditText) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "register_account_username"));
        passwordEdit = (MyEditText) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "register_account_password"));
        confirmPasswordEdit = (MyEditText) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "register_confirm_account_password"));
        // Runs before agreementCheckBox is looked up, so on this first call the null check in
        // setStatus leaves it without effect.
        setStatus();

        View agreementLayout = ResIdManger.getResViewId(activity, "agreement_layout", contentView);
        agreementCheckBox = (CheckBox) ResIdManger.getResViewId(activity, "register_accept_agreement", contentView);
        // Tapping anywhere on the agreement row toggles the box, which runs the listener below.
        agreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheckBox.setChecked(!agreementCheckBox.isChecked());
            }
        });

        setThirdPartyLogin();
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the box gets ticked and no input has focus, focus moves to the confirm
                // field. The choice is stored globally either way, so setStatus can restore it.
                if (isChecked) {
                    if (!usernameEdit.isFocused()
                            && !passwordEdit.isFocused()
                            && !confirmPasswordEdit.isFocused()) {
                        // requestFocus does nothing on a view that is not focusable, so
                        // focusability is switched on first.
                        confirmPasswordEdit.setFocusable(true);
                        confirmPasswordEdit.setFocusableInTouchMode(true);
                        confirmPasswordEdit.requestFocus();
                    }
                }
                UserAccountMgr.getInstance().setIsCheckProtocol(isChecked);
            }
        });

        registerButton = (Button) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "register_account_register"));
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the same register() path as Enter, so the busy flag also stops
                // double taps.
                accountRegister(mActivity);
            }
        });

        TextView backLogin = (TextView) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "back_login"));
        // Tag 11 is the back action for the creator's listener, the same tag the fast-register
        // page uses for its back row.
        backLogin.setTag(11);
        backLogin.setOnClickListener(backListener);
        usernameEdit.setOnEditorActionListener(editorActionListener);
        passwordEdit.setOnEditorActionListener(editorActionListener);
        confirmPasswordEdit.setOnEditorActionListener(editorActionListener);
        usernameEdit.setTextWatcherListener(textWatcher);
        passwordEdit.setTextWatcherListener(textWatcher);
        confirmPasswordEdit.setTextWatcherListener(textWatcher);

        seePwdImage = (ImageView) ResIdManger.getResViewId(activity, "see_pwd_img", contentView);
        seeConfirmPwdImage = (ImageView) ResIdManger.getResViewId(activity, "see_pwd_img1", contentView);
        seePwdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.seePwdClick(seePwdImage, false);
            }
        });
        seeConfirmPwdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPasswordEdit.seePwdClick(seeConfirmPwdImage, false);
            }
        });

        setContactService(activity);
    }

    /**
     * Public entry for the button and the Enter key; it only delegates to register().
     */
    public void accountRegister(Activity activity) {
        register(activity);
    }

    private void register(final Activity activity) {
        // Blocks repeated submits. Every early return below resets the flag, and so does the
        // request callback.
        if (registering) {
            return;
        }
        registering = true;

        // Checked before any report or request, so an unticked box leaves no funnel event behind.
        if (!agreementCheckBox.isChecked()) {
            registering = false;
            LdToastUitl.ToastMessage(mActivity, "请勾选以上协议");
            return;
        }

        // Recorded for every submit that gets past the agreement check, even if the password is
        // then rejected.
        FunnelUtils.onFunnel(80019, "click");

        final AccountInfo info = new AccountInfo();
        // The confirmation is read and sent as typed; only the password itself is checked before
        // the request.
        info.userName = usernameEdit.getTextContent();
        info.password = passwordEdit.getTextContent();
        info.confirmNewPwd = confirmPasswordEdit.getTextContent();

        // Rejected when the password is all digits, lacks a digit, lacks a letter, or is shorter
        // than 8 characters. For example, "abc12345" passes and "12345678" fails.
        if (LdUtils.isInteger(info.password)
                || !LdUtils.containsNumber(info.password)
                || !LdUtils.containsLetter(info.password)
                || info.password.length() < 8) {
            registering = false;
            LdToastUitl.ToastMessage(mActivity, "密码8-20个字符，必须包含数字和字母");
            return;
        }

        // Final so the callback below can pass it to endTask.
        final int originTaskId;
        final Dialog dialog = LdDialogHelper.showProgress(activity, "账号注册中", false);
        originTaskId = DataReportMgr.getInstance().beginTask(
                "ldsdk_account_reg",
                "账号注册");

        // The busy flag, the dialog and the report task are all closed in this callback whatever
        // the code. Code 1000 ends the task with no error text.
        AccountApiImpl.getInstance().accountReg(info, new RequestListener() {
            @Override
            public void callback(int code, String msg) {
                registering = false;
                dialog.dismiss();
                // Closes the task opened above; the captured id ties this reply to the task this
                // submit began.
                DataReportMgr.getInstance().endTask(activity, originTaskId, code == 1000 ? null : msg);
                // The fields are cleared and the account is stored only when dealRegister
                // reports success. On failure the input stays for another try.
                if (dealRegister(activity, info.userName, OPERATE_USER_REGISTER, code, msg, backListener)) {
                    UserAccountMgr.getInstance().setAccountInfo(info);
                    usernameEdit.setText("");
                    passwordEdit.setText("");
                    confirmPasswordEdit.setText("");
                }
            }
        });
    }

    /**
     * Copies the stored agreement choice onto the box. Any change it makes fires the
     * checked-change listener, which stores the same value again.
     */
    public void setStatus() {
        // Mirrors the globally stored agreement choice onto the box. It does nothing while the box
        // is still null.
        if (agreementCheckBox != null) {
            if (UserAccountMgr.getInstance().getIsCheckProtocol()) {
                agreementCheckBox.setChecked(true);
            } else {
                agreementCheckBox.setChecked(false);
            }
        }
    }
}
