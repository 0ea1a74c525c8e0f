/*
 * Runs a quick sign-up-and-login panel. It sets up the username and password fields, then asks the
 * account API for a generated username and fills it in, together with a password from
 * LdUtils.getPassword. Text watchers enable the login button only while the name has at least 6
 * characters and the password at least 8, unless username generation returned code 2. The button
 * or the Enter key calls accountLogin, which checks the agreement box and the inputs, opens a
 * progress dialog and a report task, and calls the login API. Its listener feeds loginResult,
 * which closes both and passes the outcome to dealLogin, sometimes after a screenshot tips dialog.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.sdk.LdReportDataMgr;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.VerifyDesc;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.entry.info.LoginInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.dlg.ScreenshotTipsDialog;
import com.ld.sdk.account.ui.stackview.weight.MyEditText;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;

public class FastAccountLoginView extends BaseStackView implements View.OnClickListener {
    private Button loginBtn;

    private Activity mContext;

    private MyEditText userName;
    private MyEditText passwordET;

    /**
     * Set when a login request is sent and cleared in loginResult; while it is true, accountLogin
     * returns at once, so only one request runs at a time.
     */
    private boolean isLoginIn;
    /**
     * When true, the next change to either field clears the password and resets this flag.
     */
    private boolean isAutoFillAccount;

    /**
     * Username returned by generateUsername; loginResult compares the entered name with it to
     * decide whether to show the screenshot tips dialog.
     */
    private String mServerAccount;

    private Dialog dialog;

    private RelativeLayout selectChick; //账号列表选择按钮
    private ImageView seePwdImg; //小眼睛

    private ImageView userPortraitImg; //登录头像

    /**
     * Set when username generation returns code 2; after that the text watchers stop changing the
     * login button, which keeps its current enabled state and shows the server message.
     */
    private boolean isRegLimit = false;

    /**
     * True only between beginTask in accountLogin and endTask in loginResult, so endTask runs only
     * for a task this view started.
     */
    private boolean isReportTaskStarted;

    private int initReportTaskId;

    /**
     * The base class receives the layout name and provides contentView, which initView reads.
     */
    public FastAccountLoginView(Activity activity, View.OnClickListener onClickListener) {
        super(activity, "ld_login_account");
        mOnClickListener = onClickListener;
        initView(activity);
    }

    @Override
    public void agreement() {
        super.agreement();
        mAcceptAgreementCheckBox.setChecked(true);
        accountLogin(mContext);
    }

    @Override
    public void onClick(View v) {
        // Only the eye icon is handled here; selectChick also routes its clicks to this method but
        // is hidden in initView and has no branch.
        if (v.getId() == getViewId("see_pwd_img")) {
            passwordET.seePwdClick(seePwdImg, false);
            setPwdSelection();
            return;
        }

    }

    private void initView(Activity context) {
        FunnelUtils.onFunnel(80010, "display");
        mContext = context;

        passwordET = contentView.findViewById(ResIdManger.getResId(context, "id", "login_account_password"));
        userName = contentView.findViewById(ResIdManger.getResId(context, "id", "login_account_username"));
        userName.setOnFocusChangeListener(focusChangeListener);
        loginBtn = (Button) contentView.findViewById(ResIdManger.getResId(context, "id", "login_account_login"));
        // Starts disabled; the text watchers enable it once both length rules are met.
        loginBtn.setEnabled(false);
        loginBtn.setText("进入游戏");

        selectChick = (RelativeLayout) ResIdManger.getResViewId(context, "login_account_select_chick", contentView);
        userPortraitImg = (ImageView) ResIdManger.getResViewId(context, "user_portrait_img", contentView);
        selectChick.setOnClickListener(this);

        seePwdImg = (ImageView) ResIdManger.getResViewId(context, "see_pwd_img", contentView);
        seePwdImg.setOnClickListener(this);

        mAcceptAgreementCheckBox = (CheckBox) ResIdManger.getResViewId(context, "register_accept_agreement", contentView);
        // The saved consent state is restored only when isAdServing is false; otherwise the box
        // keeps its state from the layout.
        if (!LdReportDataMgr.getInstance().isAdServing()) {
            mAcceptAgreementCheckBox.setChecked(UserAccountMgr.getInstance().getUserEmpowerStatus(mContext));
        }

        // Every change is saved at once, so the tick set by agreement() is saved as well.
        mAcceptAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserAccountMgr.getInstance().setUserEmpowerStatus(isChecked);
            }
        });

        // The verification-code button in this layout has no role in this flow.
        View getCodeView = contentView.findViewById(ResIdManger.getResId(context, "id", "login_get_code"));
        getCodeView.setVisibility(View.GONE);

        setThirdPartyLogin();
        setAgreementLayout();

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQQWxLoginFlagView = 0;
                accountLogin(context);
            }
        });

        setView("");

        passwordET.setOnEditorActionListener(onEditorActionListener);
        userName.setOnEditorActionListener(onEditorActionListener);

        // Clears both fields and applies hints, allowed characters and the password length cap
        // before the text watchers are attached.
        setLoginStatus();
        selectChick.setVisibility(View.GONE);

        userName.setTextWatcherListener(textWatcherListener);
        passwordET.setTextWatcherListener(textWatcherListener);

        // Requested last, once the fields and listeners can take the generated values.
        generateUsername();
    }

    private void generateUsername() {
        // On code 0 the message is the new username: it is shown, a generated password fills the
        // other field, seePwdClick toggles password visibility, and the cursor moves to the end of
        // the name. On code 2 the message becomes the button text and isRegLimit stops the
        // watchers from changing the button. Other codes change nothing.
        AccountApiImpl.getInstance().generateUsername(new RequestListener() {
            @Override
            public void callback(final int code, String msg) {
                if (code == 0) {
                    mServerAccount = msg;
                    userName.setText(msg);
                    passwordET.setText(LdUtils.getPassword());
                    passwordET.seePwdClick(seePwdImg, false);
                    setAccountSelection();
                } else if (code == 2) {
                    isRegLimit = true;
                    loginBtn.setText(msg);
                }
            }
        });
    }

    private MyEditText.TextWatcherListener textWatcherListener = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editText, String s, int length) {
            if (editText == userName) {
                // Emptying the username also empties the password.
                if (s.equals("")) {
                    passwordET.setText("");
                }
                if (!isRegLimit) {
                    // The username needs at least 6 characters and the password at least 8, as
                    // the hints say.
                    loginBtn.setEnabled(length >= 6 && !(passwordET.getTextContent().length() < 8));
                }
                if (isAutoFillAccount) {
                    clearAccountContent();
                }
            } else if (editText == passwordET) {
                // An autofilled password is wiped on the first edit instead of keeping the edited
                // text.
                if (isAutoFillAccount) {
                    isAutoFillAccount = false;
                    passwordET.setText("");
                } else {
                    // The eye icon shows only while the password has text.
                    seePwdImg.setVisibility(length == 0 ? View.GONE : View.VISIBLE);
                    if (!isRegLimit) {
                        loginBtn.setEnabled(length >= 8 && !(userName.getTextContent().length() < 6));
                    }
                }
            }
        }
    };


    /**
     * Drops an autofilled account: clears the flag and the password, hides the avatar, and sets
     * the username's left padding to the ld_dp_13 dimension, with top, right and bottom padding
     * set to 0.
     */
    private void clearAccountContent() {
        isAutoFillAccount = false;
        passwordET.setText("");

        userPortraitImg.setVisibility(View.GONE);
        int paddingLeft = (int) mContext.getResources().getDimension(ResIdManger.getResId(mContext, "dimen", "ld_dp_13"));
        userName.setPadding(paddingLeft, 0, 0, 0);
    }

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // 键盘回车键按下时登录
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && mContext != null && !mContext.isFinishing()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    accountLogin(mContext);
                }

            }
            return false;
        }
    };

    /**
     * 登录
     */
    public void accountLogin(Activity activity) {
        if (isLoginIn) {
            return;
        }
        // With the box unchecked, a throwaway view tagged 110 is clicked so the shared click
        // listener receives that tag; no request is sent.
        if (!mAcceptAgreementCheckBox.isChecked()) {
            View view = new View(mContext);
            view.setOnClickListener(mOnClickListener);
            view.setTag(110);
            view.performClick();
            return;
        }
        LoginInfo loginInfo = new LoginInfo();
        // The name is trimmed; the password is sent as typed.
        String userNameStr = userName.getTextContent().trim();
        String password = passwordET.getTextContent();

        if (userNameStr.equals("")) {
            LdToastUitl.ToastMessage(activity, "用户名不能为空");
            return;
        }

        // A name made only of digits, such as 123456, is refused.
        if (VerifyDesc.isNumeric(userNameStr)) {
            LdToastUitl.ToastMessage(activity, "用户名不能为纯数字");
            return;
        }

        if (password.equals("")) {
            LdToastUitl.ToastMessage(activity, "密码不能为空");
            return;
        }

        // The busy flag, dialog and report task are all set before the request, and loginResult
        // undoes each of them.
        isLoginIn = true;
        dialog = LdDialogHelper.showProgress(activity, "账号登录中", false);
        FunnelUtils.onFunnel(80013, "click");
        loginInfo.username = userNameStr;
        loginInfo.password = password;
        loginInfo.loginmode = "quick";
        isReportTaskStarted = true;
        initReportTaskId = DataReportMgr.getInstance().beginTask("ldsdk_account_login", "账号登录");
        AccountApiImpl.getInstance().login(loginInfo, loginListener);
    }

    /**
     * Passes the result to loginResult along with the dialog saved by the latest accountLogin
     * call.
     */
    private LoginListener loginListener = new LoginListener() {
        @Override
        public void callback(int resultCode, String msg, Session session) {
            loginResult(dialog, resultCode, msg, session);
        }
    };

    public void loginResult(Dialog dialog, final int resultCode, String resultMsg, final Session session) {
        // The busy flag and dialog are cleared first, so the user can try again whatever the
        // outcome. The report task ends with a null message for codes 1000 and 3002 and with
        // resultMsg for any other code.
        isLoginIn = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (isReportTaskStarted) {
            DataReportMgr.getInstance().endTask(mContext, initReportTaskId, (resultCode == 1000 || resultCode == 3002) ? null : resultMsg);
        }
        isReportTaskStarted = false;
        InitResult initResult = AccountApiImpl.getInstance().getInitResult();
        // The tips dialog appears only for code 1000, when initResult has screenshotTips == 1 and
        // the name is still the generated one; dealLogin then runs from the dialog's callback
        // instead of right away.
        if (resultCode == 1000 && initResult != null && initResult.screenshotTips == 1
                && userName.getTextContent().equals(mServerAccount)) {
            new ScreenshotTipsDialog(mContext, userName.getTextContent(), passwordET.getTextContent(), mOnClickListener, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dealLogin(mContext, "quick_access", resultCode, resultMsg, session, mOnClickListener);
                }
            });
        } else {
            dealLogin(mContext, "quick_access", resultCode, resultMsg, session, mOnClickListener);
        }
        // For any code other than 1000, focus returns to the username unless one of the two fields
        // already has it.
        if (resultCode != 1000) {
            if (passwordET != null && userName != null) {
                if (!passwordET.hasFocus() && !userName.hasFocus()) {
                    userName.requestFocus();
                }
            }
        }
    }

    public void setView(String name) {
        // A null or empty name is ignored; otherwise it replaces the username and the password is
        // cleared.
        if (name == null || name.equals("")) {
            return;
        }
        isAutoFillAccount = false;
        userName.setText(name);
        passwordET.setText("");
    }

    private void setLoginStatus() {
        userName.setText("");
        passwordET.setText("");

        FunnelUtils.onFunnel(80014, "click");
        userName.setHint("输入用户名，6-20个字符");
        userName.setInputType(InputType.TYPE_CLASS_TEXT);
        // Username input is limited to ASCII letters, digits and underscore.
        userName.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_"));
        passwordET.setHint("设置密码，8-20个字符");
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Only the password gets a 20-character cap.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        passwordET.setFilters(filters);
        setView("");

        // If the username lacks focus it is made focusable and focused, and focusChangeListener
        // then moves the cursor; if it already has focus, the cursor is moved here.
        if (!userName.isFocused()) {
            userName.setFocusable(true);
            userName.setFocusableInTouchMode(true);
            userName.requestFocus();
        } else {
            setAccountSelection();
        }
    }

    private void setAccountSelection() {
        // Puts the cursor at the end of the username when it has more than one character; any
        // exception is printed and ignored.
        try {
            if (userName.getTextContent().length() > 1) {
                userName.setSelection(userName.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPwdSelection() {
        try {
            if (passwordET.getTextContent().length() > 1) {
                passwordET.setSelection(passwordET.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each time the username gains focus, the cursor goes to the end of its text.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setAccountSelection();
            }
        }
    };
}
