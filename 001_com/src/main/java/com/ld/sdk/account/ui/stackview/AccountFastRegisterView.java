/*
 * Builds the quick-registration stack page. On construction it inflates the layout, fills the user
 * name and password inputs with generated values, and tags the register and back controls for the
 * caller's click listener. When accountRegister runs, the current field values go to the account
 * API behind a progress dialog. The reply is then passed to dealRegister from the base class,
 * together with the same listener. That one listener therefore routes both the page's buttons and
 * the step after registration.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

/**
 * Screen that offers a ready-made account: both fields start with random values and clicks are
 * handed to the listener passed in, which tells the buttons apart by tag.
 */
public class AccountFastRegisterView extends BaseStackView {

    /**
     * Supplied by the creator and shared by the register button, the back row and dealRegister, so
     * one handler has to understand every tag set here.
     */
    private View.OnClickListener clickListener;
    private EditText usernameInput;
    private EditText passwordInput;

    public AccountFastRegisterView(Activity activity, View.OnClickListener listener) {
        super(activity, "ld_fast_register_account");
        this.clickListener = listener;
        initViews(activity);
    }

    private void initViews(Context context) {
        usernameInput = (EditText) contentView.findViewById(ResIdManger.getResId(context, "id", "register_account_username"));
        passwordInput = (EditText) contentView.findViewById(ResIdManger.getResId(context, "id", "register_account_password"));
        // Username and password are drawn separately, so the two values are independent of each
        // other. The user can still edit either field before registering.
        String username = LdUtils.getRandomUserNameOrPassword();
        usernameInput.setText(username);
        String password = LdUtils.getRandomUserNameOrPassword();
        passwordInput.setText(password);
        TextView agreementText = (TextView) contentView.findViewById(ResIdManger.getResId(context, "id", "register_account_agreement"));
        Button registerButton = (Button) contentView.findViewById(ResIdManger.getResId(context, "id", "register_account_register"));
        // Tag 25 marks the register action and tag 11 marks back. The shared listener branches on
        // these tags, so they must match its cases.
        registerButton.setTag(25);
        registerButton.setOnClickListener(clickListener);
        LinearLayout backButton = (LinearLayout) contentView.findViewById(ResIdManger.getResId(context, "id", "account_back"));
        backButton.setTag(11);
        backButton.setOnClickListener(clickListener);
    }

    /**
     * Nothing in this class calls it; the register button only hands its click to the listener.
     */
    public void accountRegister(final Activity activity) {
        final AccountInfo account = new AccountInfo();
        // Reads whatever the fields hold at this moment, including any edits the user made to the
        // random defaults.
        account.userName = usernameInput.getText().toString();
        account.password = passwordInput.getText().toString();
        // No confirm field here: the request confirms the password shown.
        account.confirmNewPwd = account.password;
        // Shown before the request and dismissed first thing in the callback, whatever the code.
        final Dialog dialog = LdDialogHelper.showProgress(activity, "账号注册中", false);
        AccountApiImpl.getInstance().accountReg(account, new RequestListener() {
            @Override
            public void callback(int code, String msg) {
                dialog.dismiss();
                // Stored before dealRegister, which opens the auto-login page at once to log in
                // with it.
                if (code == 1000) {
                    UserAccountMgr.getInstance().setAccountInfo(account);
                }
                // Runs for every code, so failures are also handled through dealRegister.
                dealRegister(activity, account.userName, OPERATE_USER_FAST_REGISTER, code, msg, clickListener);
            }
        });
    }
}
