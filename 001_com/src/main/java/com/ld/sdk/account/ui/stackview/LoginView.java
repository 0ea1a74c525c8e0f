/*
 * Runs an account login form with a username field, a password field, a drop-down of saved
 * accounts and a login button. The button sends either a typed-password login or an auto login
 * built from saved credentials. initView wires the views. loadSavedAccounts then fills the
 * drop-down, and restoreSession pre-fills the form from a switched-account name or the current
 * session. Picking a saved account goes through fillAccount, which sets the saved-mode flags and
 * stores the user id and login info in the two fields' tags; the text watcher drops that mode once
 * the user edits. accountLogin is guarded by loginInProgress and the agreement checkbox, and
 * loginResult releases the guard, closes the dialog and ends the report task before delegating to
 * handleLoginResult.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.report.DataReportMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.adapter.SelectItemAdapter;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.api.AccountMgr;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.ui.stackview.weight.MyEditText;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.ResIdManger;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LoginView extends LoginBaseView implements View.OnClickListener {

    private MyEditText usernameEdit;
    private MyEditText passwordEdit;
    private Button loginButton;
    /**
     * True while the fields show an account chosen by fillAccount; together with hasSavedPassword
     * it makes accountLogin call autoLogin with the tags instead of sending the typed text.
     */
    private boolean hasSavedAccount;
    /**
     * True while the password field holds the masked placeholder; the first change to that field
     * clears it and empties the field.
     */
    private boolean hasSavedPassword;
    /**
     * One-shot flags set by fillAccount so the watcher ignores the change caused by its own
     * setText; each is reset when consumed.
     */
    private boolean skipUsernameWatch;
    private boolean skipPasswordWatch;
    private RelativeLayout accountSelectView;
    private ImageView arrowImage;
    private ListView accountListView;
    private View accountListLayout;
    private ImageView seePwdImage;
    private Activity mActivity;
    private Dialog progressDialog;
    /**
     * Blocks repeat logins from the button, the Enter key or agreement() until loginResult runs or
     * input validation fails.
     */
    private boolean loginInProgress;
    private ImageView portraitImage;
    private TextView forgetPwdView;
    /**
     * Marks that beginTask was called for the current attempt, so loginResult ends that task once
     * and a second callback does not end it again.
     */
    private boolean taskStarted;
    private int taskId;

    private MyEditText.TextWatcherListener textWatcher = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editTxt, String s, int len) {
            if (editTxt == usernameEdit) {
                if (skipUsernameWatch) {
                    skipUsernameWatch = false;
                    return;
                }

                // Typing in the username closes an open account list.
                if (accountListLayout.getVisibility() == View.VISIBLE) {
                    accountListLayout.setVisibility(View.GONE);
                    setAccountListStatus(true);
                }

                // Clearing the username also clears the password.
                if (isEmpty(s)) {
                    passwordEdit.setText("");
                }

                // Login is enabled only when both fields hold at least 6 characters; for example,
                // a 5-character username keeps the button disabled whatever the password is.
                loginButton.setEnabled(!((len < 6) || (passwordEdit.getTextContent().length() < 6)));

                // Any edit to a filled saved account leaves saved mode, so the next login sends
                // the typed text instead of the stored id and info.
                if (hasSavedAccount) {
                    resetAccountInput();
                }
            } else if (editTxt == passwordEdit) {
                if (skipPasswordWatch) {
                    skipPasswordWatch = false;
                    return;
                }

                // The first change to the placeholder wipes the whole field instead of editing the
                // mask, so the placeholder is never sent as a password.
                if (hasSavedPassword) {
                    hasSavedPassword = false;
                    passwordEdit.setText("");
                } else {
                    // The show-password icon is visible only while the password is non-empty.
                    seePwdImage.setVisibility(len == 0 ? View.GONE : View.VISIBLE);
                    loginButton.setEnabled(!((len < 6) || (usernameEdit.getTextContent().length() < 6)));
                }
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only an Enter key-down starts a login, and only while the activity is not finishing;
            // key-up, other actions and a null event return false.
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if ((mActivity != null) && !mActivity.isFinishing()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        accountLogin(mActivity);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    };

    private final LoginListener loginCallback = new LoginListener() {
        @Override
        public void callback(int code, String msg, Session sessionInfo) {
            loginResult(code, msg, sessionInfo);
        }
    };

    /**
     * Moves the caret to the end of the username whenever the field gains focus.
     */
    private View.OnFocusChangeListener usernameFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                selectUsernameEnd();
            }
        }
    };

    /**
     * mOnClickListener is stored before initView, because initView hands it to the forgot-password
     * view and the agreement check uses it.
     */
    public LoginView(Activity activity, View.OnClickListener listener) {
        super(activity, "ld_login_account");
        mOnClickListener = listener;
        initView(activity);
    }

    /**
     * After the base handling, ticks the checkbox and retries the login that the unchecked box had
     * blocked.
     */
    @Override
    public void agreement() {
        super.agreement();
        mAcceptAgreementCheckBox.setChecked(true);
        accountLogin(mActivity);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // The selector toggles the list: setAccountListStatus(false) opens it if hidden and closes
        // it if shown.
        if (vid == getViewId("login_account_select_chick")) {
            setAccountListStatus(false);
        } else if (vid == getViewId("see_pwd_img")) {
            // Toggles password visibility, then puts the caret back at the end.
            passwordEdit.seePwdClick(seePwdImage, false);
            selectPasswordEnd();
        }
    }

    private void initView(Activity activity) {
        FunnelUtils.onFunnel(80010, "display");

        mActivity = activity;

        passwordEdit = (MyEditText) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "login_account_password"));
        usernameEdit = (MyEditText) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "login_account_username"));
        usernameEdit.setOnFocusChangeListener(usernameFocusListener);

        forgetPwdView = (TextView) getViewById("login_get_code");
        forgetPwdView.setTag(4);
        forgetPwdView.setText("忘记密码");
        forgetPwdView.setOnClickListener(mOnClickListener);

        loginButton = (Button) contentView.findViewById(
                ResIdManger.getResId(activity, "id", "login_account_login"));
        // Stays disabled until the watcher sees two fields of 6 or more characters, or fillAccount
        // enables it.
        loginButton.setEnabled(false);

        accountListView = (ListView) ResIdManger.getResViewId(activity, "account_list_view", contentView);
        accountListLayout = ResIdManger.getResViewId(activity, "account_list_layout", contentView);

        accountSelectView = (RelativeLayout) ResIdManger.getResViewId(activity, "login_account_select_chick", contentView);
        arrowImage = (ImageView) ResIdManger.getResViewId(activity, "login_account_select", contentView);
        portraitImage = (ImageView) ResIdManger.getResViewId(activity, "user_portrait_img", contentView);

        accountSelectView.setOnClickListener(this);

        seePwdImage = (ImageView) ResIdManger.getResViewId(activity, "see_pwd_img", contentView);
        seePwdImage.setOnClickListener(this);

        setAgreementLayout();
        setTestViewAntiAlias(forgetPwdView);
        setThirdPartyLogin();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQQWxLoginFlagView = 0;
                accountLogin(activity);
            }
        });

        setView("");
        passwordEdit.setOnEditorActionListener(editorActionListener);
        usernameEdit.setOnEditorActionListener(editorActionListener);
        usernameEdit.setTextWatcherListener(textWatcher);
        passwordEdit.setTextWatcherListener(textWatcher);

        // initInputs clears both fields before loadSavedAccounts and restoreSession fill them, so
        // the restored values are not wiped by this reset.
        initInputs();
        loadSavedAccounts();
        // Tapping elsewhere on the form closes the account list.
        View loginLayout = ResIdManger.getResViewId(mActivity, "account_login_layout", contentView);
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAccountListStatus(true);
            }
        });
    }

    /**
     * Hides the selector when no accounts are saved; otherwise it binds the list, its row clicks,
     * a tap on the list background (which closes an open list) and row deletion. restoreSession
     * runs in both cases, including with a null list.
     */
    private void loadSavedAccounts() {
        AccountFileSystem fileSystem = AccountFileSystem.getInstance();
        final List<PublicUserInfo> accounts = fileSystem.getUserAccountList(mActivity);
        if ((accounts == null) || accounts.isEmpty()) {
            accountSelectView.setVisibility(View.GONE);
        } else {
            accountSelectView.setVisibility(View.VISIBLE);
            final SelectItemAdapter adapter = new SelectItemAdapter(mActivity, accounts, false);
            accountListView.setAdapter(adapter);

            accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    PublicUserInfo acc = accounts.get(pos);
                    // Passes isListCreated true, so closing the list after this pick is reported
                    // with that flag.
                    fillAccount(acc.username, acc.userid, acc.login_info, accounts, true);
                }
            });

            accountListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAccountListStatus(false);
                }
            });

            adapter.setDeleteListener(new SelectItemAdapter.DeleteAccountListener() {
                @Override
                public void onDeleteAccount(String uname) {
                    // Deleting the account now shown empties the username and leaves saved mode;
                    // deleting any other account leaves the form unchanged.
                    if (isSameText(usernameEdit.getTextContent(), uname)) {
                        usernameEdit.setText("");
                        resetAccountInput();
                    }
                }
            });
        }
        restoreSession(accounts);
    }

    /**
     * With a switched-account name and a non-empty list, it builds a session from the entry whose
     * username matches, marked autoLogin 1. If no entry matches, the new Session keeps its initial
     * field values. Otherwise it takes the current session from AccountMgr.
     */
    private void restoreSession(List<PublicUserInfo> accounts) {
        String cachedUserName = UserAccountMgr.getInstance().getSwitchAccountsUserName();
        Session session;
        if ((cachedUserName != null) && !cachedUserName.isEmpty()
                && (accounts != null) && !accounts.isEmpty()) {
            session = new Session();
            for (PublicUserInfo acc : accounts) {
                if (acc != null && isSameText(acc.username, cachedUserName)) {
                    session.userName = acc.username;
                    session.sessionId = acc.userid;
                    session.loginInfo = acc.login_info;
                    session.autoLogin = 1;
                    break;
                }
            }
        } else {
            session = AccountMgr.getInstance().getCurSession();
        }

        if (session != null) {
            // Auto-login or shared sessions get the saved credentials; any other session fills
            // only the name and leaves the password empty.
            if ((session.autoLogin == 1) || session.isSharedAccount) {
                fillAccount(session.userName, session.sessionId, session.loginInfo, accounts, false);
            } else {
                usernameEdit.setText(session.userName);
                passwordEdit.setText("");
            }
            selectUsernameEnd();
        }
    }

    /**
     * Leaves saved mode: hides the portrait and replaces the 35dp padding that fillAccount set
     * with the narrower padding used when no portrait is shown.
     */
    private void resetAccountInput() {
        // The flags are cleared before the password is emptied, so if the watcher fires for that
        // setText it takes the normal branch, not the placeholder wipe.
        hasSavedAccount = false;
        hasSavedPassword = false;
        passwordEdit.setText("");
        portraitImage.setVisibility(View.GONE);
        int leftPadding = (int) mActivity.getResources().getDimension(ResIdManger.getResId(mActivity, "dimen", "ld_dp_13"));
        int rightPadding = (int) mActivity.getResources().getDimension(ResIdManger.getResId(mActivity, "dimen", "ld_dp_20"));
        usernameEdit.setPadding(leftPadding, 0, rightPadding, 0);
        setAccountListStatus(true);
    }

    /**
     * Opens the list only when it is hidden and isCollapse is false. Every other call closes it
     * and shows the down arrow. For example, isCollapse false while the list is visible closes it.
     * A loginSwitch report is sent only when a visible list is actually closed.
     */
    public void setAccountListStatus(boolean isCollapse, boolean isListCreated) {
        if ((accountListLayout.getVisibility() == View.GONE) && !isCollapse) {
            accountListLayout.setVisibility(View.VISIBLE);
            arrowImage.setImageResource(
                    ResIdManger.getResId(mActivity, "drawable", "ld_login_register_arrow_up"));
        } else {
            if (accountListLayout.getVisibility() == View.VISIBLE) {
                DataReportMgr.getInstance().loginSwitch(isListCreated, false);
            }
            arrowImage.setImageResource(
                    ResIdManger.getResId(mActivity, "drawable", "ld_login_register_arrow_down"));
            accountListLayout.setVisibility(View.GONE);
        }
    }

    public void setAccountListStatus(boolean isCollapse) {
        setAccountListStatus(isCollapse, false);
    }

    /**
     * Puts a saved account into the form. The skip flags are set before both setText calls so the
     * watcher does not treat them as user edits and drop saved mode. The tags keep the user id and
     * login info that accountLogin later reads. The portrait is found by matching username; with
     * no match, the portrait and padding stay as they were.
     */
    private void fillAccount(String userName, String uid, String info, List<PublicUserInfo> accounts, boolean isListCreated) {
        skipUsernameWatch = true;
        skipPasswordWatch = true;
        hasSavedAccount = true;
        hasSavedPassword = true;
        usernameEdit.setText(userName);
        // masked placeholder shown for a saved account's password
        passwordEdit.setText("******");
        usernameEdit.setTag(uid);
        passwordEdit.setTag(info);
        loginButton.setEnabled(true);
        String portraitUrl;
        if (accounts != null && !accounts.isEmpty()) {
            for (PublicUserInfo acc : accounts) {
                if (acc != null && isSameText(acc.username, userName)) {
                    portraitImage.setVisibility(View.VISIBLE);
                    portraitUrl = acc.portrait_url;
                    if ((portraitUrl != null) && !portraitUrl.isEmpty()) {
                        Picasso.with(mActivity).load(portraitUrl).into(portraitImage);
                    } else {
                        portraitImage.setImageResource(
                                ResIdManger.getResId(mActivity, "drawable", "ld_default_avatar"));
                    }

                    // Equal 35dp padding on both sides leaves room for the portrait beside the
                    // name.
                    usernameEdit.setPadding(
                            ResIdManger.getResDimenDp(mActivity, "ld_dp_35"),
                            0,
                            ResIdManger.getResDimenDp(mActivity, "ld_dp_35"),
                            0);
                    break;
                }
            }
        }
        // The icon is hidden because the field holds only the placeholder, not a real password.
        seePwdImage.setVisibility(View.GONE);
        passwordEdit.seePwdClick(seePwdImage, true);
        usernameEdit.requestFocus();
        setAccountListStatus(true, isListCreated);
        selectUsernameEnd();
    }

    /**
     * Returns early while a login runs. If the agreement box is unchecked, it builds a throwaway
     * View tagged 110, clicks it through the shared listener and returns without setting
     * loginInProgress.
     */
    public void accountLogin(Activity activity) {
        if (loginInProgress) {
            return;
        }
        if (!mAcceptAgreementCheckBox.isChecked()) {
            View view = new View(mActivity);
            view.setOnClickListener(mOnClickListener);
            view.setTag(110);
            view.performClick();
            return;
        }
        // This report is sent before validation, so it is counted even when an empty field then
        // stops the login.
        DataReportMgr.getInstance().loginReport("sdk_login_button", "account", "", "");
        loginInProgress = true;

        // The username is trimmed; the password loses only CR and LF characters, so surrounding
        // spaces are kept.
        String uname = nullToEmpty(usernameEdit.getTextContent()).trim();
        String pwd = nullToEmpty(passwordEdit.getTextContent()).replaceAll("\\r|\\n", "");

        // Each validation failure clears loginInProgress, otherwise the form would stay locked.
        if (isEmpty(uname)) {
            loginInProgress = false;
            LdToastUitl.ToastMessage(activity, "用户名不能为空");
            return;
        }

        if (isEmpty(pwd)) {
            loginInProgress = false;
            LdToastUitl.ToastMessage(activity, "密码不能为空");
            return;
        }

        progressDialog = LdDialogHelper.showProgress(activity, "账号登录中", false);
        taskStarted = true;
        taskId = DataReportMgr.getInstance().beginTask(
                "ldsdk_account_login",
                "账号登录");
        FunnelUtils.onFunnel(80013, "click");

        // In saved mode the placeholder text is ignored and the stored id and info go to
        // autoLogin.
        if (hasSavedAccount && hasSavedPassword) {
            String savedId = (String) usernameEdit.getTag();
            String savedInfo = (String) passwordEdit.getTag();
            AccountApiImpl.getInstance().autoLogin(savedId, savedInfo, loginCallback);
        } else {
            AccountApiImpl.getInstance().accountLogin(uname, pwd, loginCallback);
        }
    }

    /**
     * The guard is cleared first, so a later login is possible even if the activity is already
     * gone and the rest is skipped.
     */
    public void loginResult(int code, String msg, Session session) {
        loginInProgress = false;
        if ((mActivity == null) || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (taskStarted) {
            String errMsg;
            // Codes 1000 and 3002 end the task with a null error message; every other code passes
            // msg.
            if ((code == 1000) || (code == 3002)) {
                errMsg = null;
            } else {
                errMsg = msg;
            }

            DataReportMgr.getInstance().endTask(mActivity, taskId, errMsg);
        }
        taskStarted = false;

        final String ERROR = "自动登录验证失败";
        // A message containing this fixed text empties the password and focuses it for re-entry.
        if (msg != null && msg.contains(ERROR)) {
            passwordEdit.setText("");
            passwordEdit.requestFocus();
        }

        handleLoginResult(mActivity, "account", code, msg, session, mOnClickListener);

        // After any code other than 1000, focus returns to the username if neither field has it.
        if (code != 1000) {
            if ((passwordEdit != null) && (usernameEdit != null)) {
                if (!passwordEdit.hasFocus() && !usernameEdit.hasFocus()) {
                    usernameEdit.requestFocus();
                }
            }
        }
    }

    /**
     * A non-empty name switches the form to typed mode, with the flags cleared before setText; a
     * null or empty name changes nothing.
     */
    public void setView(String username) {
        if ((username != null) && !username.equals("")) {
            hasSavedAccount = false;
            hasSavedPassword = false;
            usernameEdit.setText(username);
            passwordEdit.setText("");
        }
    }

    /**
     * Null-safe equality: two nulls count as equal, and a null never equals a non-null string.
     */
    private boolean isSameText(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null);
        }
        return s1.equals(s2);
    }

    private boolean isEmpty(String s) {
        return ((s == null) || (s.length() == 0));
    }

    /**
     * Resets both fields, limits the username to ASCII letters, digits and underscore through the
     * key listener, and caps the password at 20 characters.
     */
    private void initInputs() {
        usernameEdit.setText("");
        passwordEdit.setText("");
        FunnelUtils.onFunnel(80014, "click");
        usernameEdit.setHint("输入手机号码或用户名");
        usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        usernameEdit.setKeyListener(
                DigitsKeyListener.getInstance(
                        "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_"));
        passwordEdit.setHint("输入密码");
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        setView("");
        // Focus goes to the username, and the caret is moved to the end when it already has focus.
        if (!usernameEdit.isFocused()) {
            usernameEdit.setFocusable(true);
            usernameEdit.setFocusableInTouchMode(true);
            usernameEdit.requestFocus();
        } else {
            selectUsernameEnd();
        }
    }

    /**
     * The caret moves only when the text is longer than one character; any exception from
     * setSelection is printed and ignored.
     */
    private void selectUsernameEnd() {
        try {
            if (usernameEdit.getTextContent().length() > 1) {
                usernameEdit.setSelection(usernameEdit.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectPasswordEnd() {
        try {
            if (passwordEdit.getTextContent().length() > 1) {
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a showing progress dialog so it does not outlive the destroyed activity's window.
     */
    @Override
    public void activityOnDestroy() {
        super.activityOnDestroy();
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
