/*
 * Drives an account-and-password login screen: it wires the username and password fields, a
 * dropdown of saved accounts, a password-visibility icon and the agreement checkbox, then submits
 * a login. Picking a saved account (or a pending account switch or auto-login session) fills the
 * username, shows a masked "******" password and keeps the user id and login info as view tags.
 * The skip-listener and autofill flags coordinate with the text watcher so that any real edit
 * drops back to manual entry. accountLogin guards against re-entry, shows a progress dialog and
 * starts a report task, and loginResult, reached through loginListener, closes both and hands the
 * outcome to dealLogin.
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
import com.ld.sdk.report.DataReportMgr;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AccountLoginView extends BaseStackView implements View.OnClickListener {
    private MyEditText userName;
    private MyEditText passwordET;
    private TextView forgetPassword;
    private Button loginBtn;
    private Activity mContext;
    private ListView mAccountListView;
    private View mAccountListLayout;
    private RelativeLayout selectChick;
    private ImageView selectImg;
    private ImageView userPortraitImg;
    private ImageView seePwdImg;
    /**
     * Set just before a programmatic setText on the username so the watcher ignores that one
     * change; the watcher clears it again on the first callback.
     */
    private boolean isNotAccountListener;
    private boolean isNotPasswordListener;
    /**
     * True while the fields hold a saved account; accountLogin takes the auto-login path only when
     * this and isAutoFillPassword are both true.
     */
    private boolean isAutoFillAccount;
    private boolean isAutoFillPassword;
    private Dialog dialog;
    /**
     * Id returned by beginTask in accountLogin and passed back to endTask in loginResult.
     */
    private int initReportTaskId;
    /**
     * Re-entry guard: set when a login is submitted, cleared on a validation failure or when
     * loginResult runs.
     */
    private boolean isLoginIn;
    /**
     * Lets loginResult end the report task only when accountLogin actually began one, and only
     * once.
     */
    private boolean isReportTaskStarted;

    public AccountLoginView(Activity context, View.OnClickListener onClickListener) {
        super(context, "ld_login_account");
        this.mOnClickListener = onClickListener;
        initView(context);
    }

    @Override
    public void agreement() {
        // Checks the agreement box and retries the login, so a login stopped by the
        // unchecked-agreement branch in accountLogin can finish here.
        super.agreement();
        mAcceptAgreementCheckBox.setChecked(true);
        accountLogin(mContext);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == getViewId("login_account_select_chick")) {
            // With dismiss false this is a toggle: it opens the saved-account list if hidden and
            // closes it if shown.
            setAccountListStatus(false);
        } else if (view.getId() == getViewId("see_pwd_img")) {
            passwordET.seePwdClick(seePwdImg, false);
            // Moves the cursor to the end after the visibility change.
            setPwdSelection();
        }
    }

    private void initView(final Activity context) {
        FunnelUtils.onFunnel(80010, "display");
        mContext = context;
        passwordET = (MyEditText) contentView.findViewById(ResIdManger.getResId(context,
                "id", "login_account_password"));
        userName = (MyEditText) contentView.findViewById(ResIdManger.getResId(context,
                "id", "login_account_username"));
        userName.setOnFocusChangeListener(focusChangeListener);
        forgetPassword = (TextView) getViewById("login_get_code");
        forgetPassword.setTag(4);
        forgetPassword.setText("忘记密码");
        forgetPassword.setOnClickListener(mOnClickListener);
        loginBtn = (Button) contentView.findViewById(ResIdManger.getResId(context,
                "id", "login_account_login"));
        // Stays disabled until both fields hold at least 6 characters, or until setAutoLoginInfo
        // enables it for a saved account.
        loginBtn.setEnabled(false);
        mAccountListView = (ListView) ResIdManger.getResViewId(context, "account_list_view", contentView);
        mAccountListLayout = ResIdManger.getResViewId(context, "account_list_layout", contentView);
        selectChick = (RelativeLayout) ResIdManger.getResViewId(context, "login_account_select_chick", contentView);
        selectImg = (ImageView) ResIdManger.getResViewId(context, "login_account_select", contentView);
        userPortraitImg = (ImageView) ResIdManger.getResViewId(context, "user_portrait_img", contentView);
        selectChick.setOnClickListener(this);
        seePwdImg = (ImageView) ResIdManger.getResViewId(context, "see_pwd_img", contentView);
        seePwdImg.setOnClickListener(this);
        //选择隐私协议
        setAgreementLayout();
        setTestViewAntiAlias(forgetPassword);
        setThirdPartyLogin();
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQQWxLoginFlagView = 0;
                accountLogin(context);
            }
        });
        // An empty name makes setView do nothing.
        setView("");
        passwordET.setOnEditorActionListener(onEditorActionListener);
        userName.setOnEditorActionListener(onEditorActionListener);
        userName.setTextWatcherListener(textWatcherListener);
        passwordET.setTextWatcherListener(textWatcherListener);
        // setLoginStatus empties both fields and sets hints and input rules before
        // setHistoryAccount may fill them, so the order matters.
        setLoginStatus();
        setHistoryAccount();
        // Tapping anywhere on the login layout forces the account list closed.
        ResIdManger.getResViewId(context, "account_login_layout", contentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏选择账号弹窗
                setAccountListStatus(true);
            }
        });
    }

    private void setHistoryAccount() {
        // Reads the saved accounts. The dropdown toggle is shown only when there is at least one,
        // but setAutoFillAccount runs either way and falls back to the current session.
        final List<PublicUserInfo> list = AccountFileSystem.getInstance().getUserAccountList(mContext);
        if (list != null && !list.isEmpty()) {
            selectChick.setVisibility(View.VISIBLE);
            SelectItemAdapter adapter = new SelectItemAdapter(mContext, list, false);
            mAccountListView.setAdapter(adapter);
            mAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same list instance handed to the adapter.
                    PublicUserInfo info = list.get(position);
                    //切换账号隐藏列表
                    setAutoLoginInfo(info.username, info.userid, info.login_info, list, true);
                }
            });
            mAccountListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAccountListStatus(false);
                }
            });
            // When a saved account is deleted and it is the one shown in the username field, the
            // field and all autofill state are cleared.
            adapter.setDeleteListener(new SelectItemAdapter.DeleteAccountListener() {
                @Override
                public void onDeleteAccount(String userName) {
                    if (stringEquals(AccountLoginView.this.userName.getTextContent(), userName)) {
                        AccountLoginView.this.userName.setText("");
                        clearAccountContent();
                    }
                }
            });
        } else {
            selectChick.setVisibility(View.GONE);
        }
        setAutoFillAccount(list);
    }

    /**
     * 设置自动填充账号密码
     *
     */
    private void setAutoFillAccount(List<PublicUserInfo> list) {
        Session session = null;
        // A pending switch-account username takes priority. Its entry is looked up in the saved
        // list and turned into an auto-login session; otherwise the current session from
        // AccountMgr is used.
        String switchUserName = UserAccountMgr.getInstance().getSwitchAccountsUserName();
        if (switchUserName != null && !switchUserName.isEmpty() && list != null && !list.isEmpty()) {
            session = new Session();
            for (PublicUserInfo info : list) {
                if (info != null && stringEquals(info.username, switchUserName)) {
                    session.userName = info.username;
                    session.sessionId = info.userid;
                    session.loginInfo = info.login_info;
                    session.autoLogin = 1;
                    break;
                }
            }
        } else {
            session = AccountMgr.getInstance().getCurSession();
        }
        if (session != null) {
            //是自动登录用户，自动填充账号且密码为******
            if (session.autoLogin == 1 || session.isSharedAccount) {
                setAutoLoginInfo(session.userName, session.sessionId, session.loginInfo, list, false);
            } else {
                userName.setText(session.userName);
                passwordET.setText("");
            }
            //设置账号输入框光标位置
            setAccountSelection();
        }
    }

    /**
     * Each time the username field gains focus, the cursor is moved to the end.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setAccountSelection();
            }
        }
    };

    /**
     * 清除自动填充的文本
     */
    private void clearAccountContent() {
        // Undoes setAutoLoginInfo: it resets both autofill flags, empties the password, hides the
        // avatar and restores the narrower 13dp/20dp username padding used when no avatar is
        // shown.
        isAutoFillAccount = false;
        isAutoFillPassword = false;
        passwordET.setText("");
        userPortraitImg.setVisibility(View.GONE);
        int leftPadding = (int) mContext.getResources().getDimension(ResIdManger.getResId(mContext, "dimen", "ld_dp_13"));
        int rightPadding = (int) mContext.getResources().getDimension(ResIdManger.getResId(mContext, "dimen", "ld_dp_20"));
        userName.setPadding(leftPadding, 0, rightPadding, 0);
        //重置状态
        setAccountListStatus(true);
    }

    public void setAccountListStatus(boolean dismiss) {
        setAccountListStatus(dismiss, false);
    }

    /**
     * 设置列表状态
     *
     * @param dismiss       true:强制隐藏，用于点击item后
     * @param isFromAccount true:来源于账号切换，false:非账号切换
     */
    public void setAccountListStatus(boolean dismiss, boolean isFromAccount) {
        // Opens the list (up arrow) only when it is hidden and no dismissal is forced; every other
        // case closes it (down arrow).
        if (mAccountListLayout.getVisibility() == View.GONE && !dismiss) {
            mAccountListLayout.setVisibility(View.VISIBLE);
            selectImg.setImageResource(ResIdManger.getResId(mContext, "drawable", "ld_login_register_arrow_up"));
        } else {
            // loginSwitch is reported only when a visible list is actually closed, so closing an
            // already hidden list records nothing.
            if (mAccountListLayout.getVisibility() == View.VISIBLE) {
                DataReportMgr.getInstance().loginSwitch(isFromAccount, false);
            }
            selectImg.setImageResource(ResIdManger.getResId(mContext, "drawable", "ld_login_register_arrow_down"));
            mAccountListLayout.setVisibility(View.GONE);
        }
    }

    private void setAutoLoginInfo(String accountName, String userid, String loginInfo, List<PublicUserInfo> list, boolean isFromAccount) {
        //跳过输入监听
        isNotAccountListener = true;
        isNotPasswordListener = true;
        isAutoFillAccount = true;
        isAutoFillPassword = true;
        userName.setText(accountName);
        passwordET.setText("******");
        // The tags carry the user id and login info that accountLogin reads back for autoLogin.
        userName.setTag(userid);
        passwordET.setTag(loginInfo);
        // Enabled directly, since the masked password already meets the 6-character rule.
        loginBtn.setEnabled(true);
        if (list != null && !list.isEmpty()) {
            for (PublicUserInfo info : list) {
                // Only a username found in the saved list gets an avatar, from its portrait URL
                // through Picasso or a default drawable. The 35dp padding on both sides leaves
                // room for it.
                if (info != null && stringEquals(info.username, accountName)) {
                    userPortraitImg.setVisibility(View.VISIBLE);
                    if (info.portrait_url != null && !info.portrait_url.isEmpty()) {
                        Picasso.with(mContext).load(info.portrait_url).into(userPortraitImg);
                    } else {
                        userPortraitImg.setImageResource(ResIdManger.getResId(mContext, "drawable", "ld_default_avatar"));
                    }
                    userName.setPadding(ResIdManger.getResDimenDp(mContext, "ld_dp_35"), 0, ResIdManger.getResDimenDp(mContext, "ld_dp_35"), 0);
                    break;
                }
            }
        }
        //隐藏view
        seePwdImg.setVisibility(View.GONE);
        passwordET.seePwdClick(seePwdImg, true);
        userName.requestFocus();
        // Closes the list and reports the switch, marking whether it came from picking a list
        // item.
        setAccountListStatus(true, isFromAccount);
        setAccountSelection();
    }

    public void accountLogin(Activity activity) {
        if (isLoginIn) {
            return;
        }
        // With the agreement unchecked, a throwaway view tagged 110 is clicked through
        // mOnClickListener to hand the shared handler this case, and no login is sent.
        if (!mAcceptAgreementCheckBox.isChecked()) {
            View view = new View(mContext);
            view.setOnClickListener(mOnClickListener);
            view.setTag(110);
            view.performClick();
            return;
        }

        DataReportMgr.getInstance().loginReport("sdk_login_button", "account", "", "");
        isLoginIn = true;
        // The username is trimmed, but the password only loses CR and LF characters. For example "
        // abc123 " becomes "abc123", while "pa ss\n" becomes "pa ss".
        String user = safeString(userName.getTextContent()).trim();
        String password = safeString(passwordET.getTextContent()).replaceAll("\\r|\\n", "");
        if (isEmpty(user)) {
            isLoginIn = false;
            LdToastUitl.ToastMessage(activity, "用户名不能为空");
            return;
        }
        if (isEmpty(password)) {
            isLoginIn = false;
            LdToastUitl.ToastMessage(activity, "密码不能为空");
            return;
        }
        dialog = LdDialogHelper.showProgress(activity, "账号登录中", false);
        // The flag is set before beginTask so loginResult knows a task is open.
        isReportTaskStarted = true;
        initReportTaskId = DataReportMgr.getInstance().beginTask("ldsdk_account_login", "账号登录");
        FunnelUtils.onFunnel(80013, "click");

        // Editing either field clears at least one autofill flag, which sends the login down the
        // plain username/password path.
        if (isAutoFillAccount && isAutoFillPassword) {
            String userId = (String) userName.getTag();
            String loginInfo = (String) passwordET.getTag();
            AccountApiImpl.getInstance().autoLogin(userId, loginInfo, loginListener);
        } else {
            AccountApiImpl.getInstance().accountLogin(user, password, loginListener);
        }
    }

    /**
     * Forwards every login callback to loginResult.
     */
    private final LoginListener loginListener = new LoginListener() {
        @Override
        public void callback(int resultCode, String msg, Session session) {
            loginResult(resultCode, msg, session);
        }
    };


    public void loginResult(int resultCode, String msg, Session session) {
        // The guard is cleared before the activity check, so a new login is possible even when the
        // UI update below is skipped.
        isLoginIn = false;
        if (mContext != null && !mContext.isFinishing() && !mContext.isDestroyed()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (isReportTaskStarted) {
                String errorMsg = null;
                // Result codes 1000 and 3002 end the report task with no error; every other code
                // passes msg as the error.
                if (resultCode != 1000 && resultCode != 3002) {
                    errorMsg = msg;
                }
                DataReportMgr.getInstance().endTask(mContext, initReportTaskId, errorMsg);
            }
            isReportTaskStarted = false;
            // A failed auto-login message clears the masked password and focuses the field so the
            // user can type one.
            if (msg != null && msg.contains("自动登录验证失败")) {
                passwordET.setText("");
                passwordET.requestFocus();
            }
            dealLogin(mContext, "account", resultCode, msg, session, mOnClickListener);
            // For any result other than 1000, focus returns to the username when neither field has
            // it.
            if (resultCode != 1000) {
                if (passwordET != null && userName != null && !passwordET.hasFocus() && !userName.hasFocus()) {
                    userName.requestFocus();
                }
            }
        }
    }

    public void setView(String userName) {
        // Acts only on a non-empty name: it fills the username, clears the password and drops the
        // autofill state.
        if (userName != null && !userName.equals("")) {
            isAutoFillAccount = false;
            isAutoFillPassword = false;
            this.userName.setText(userName);
            passwordET.setText("");
        }
    }

    private String safeString(String s) {
        return s == null ? "" : s;
    }

    private boolean stringEquals(String a, String b) {
        // Null-safe equality in which two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    private boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private void setLoginStatus() {
        userName.setText("");
        passwordET.setText("");
        FunnelUtils.onFunnel(80014, "click");
        userName.setHint("输入手机号码或用户名");
        userName.setInputType(InputType.TYPE_CLASS_TEXT);
        // The key listener limits the username to ASCII letters, digits and underscore, and is set
        // after the input type.
        userName.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_"));
        passwordET.setHint("输入密码");
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password is shown as password text and capped at 20 characters.
        passwordET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        setView("");
        // An unfocused username field is made focusable and focused, while an already focused one
        // only has its cursor moved.
        if (!userName.isFocused()) {
            userName.setFocusable(true);
            userName.setFocusableInTouchMode(true);
            userName.requestFocus();
        } else {
            //对账号光标进行处理
            setAccountSelection();
        }
    }

    /**
     * 设置账号输入框光标位置
     */
    private void setAccountSelection() {
        try {
            // The cursor moves to the end only when there are 2 or more characters. For example
            // "ab" gives selection 2, and a single character is left as is. Any exception is
            // printed and ignored.
            if (userName.getTextContent().length() > 1) {
                userName.setSelection(userName.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置密码输入框光标位置
     */
    private void setPwdSelection() {
        try {
            // Same rule as setAccountSelection, applied to the password field.
            if (passwordET.getTextContent().length() > 1) {
                passwordET.setSelection(passwordET.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MyEditText.TextWatcherListener textWatcherListener = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editText, String string, int length) {
            if (editText == userName) {
                // Swallows the one callback caused by a programmatic fill.
                if (isNotAccountListener) {
                    isNotAccountListener = false;
                    return;
                }
                if (mAccountListLayout.getVisibility() == View.VISIBLE) {
                    mAccountListLayout.setVisibility(View.GONE);
                    //重置状态
                    setAccountListStatus(true);
                }
                // Clearing the username also clears the password.
                if (isEmpty(string)) {
                    passwordET.setText("");
                }
                // Both fields need at least 6 characters. For example a 5-character username keeps
                // the button disabled whatever the password is.
                loginBtn.setEnabled(length >= 6 &&
                        passwordET.getTextContent().length() >= 6);
                // Editing an autofilled username turns the form back into a plain login.
                if (isAutoFillAccount) {
                    clearAccountContent();
                }
            } else if (editText == passwordET) {
                if (isNotPasswordListener) {
                    isNotPasswordListener = false;
                    return;
                }
                // The first real edit of the masked password wipes it entirely. The resulting
                // setText("") re-enters here with the flag now false and length 0, which hides the
                // eye icon and disables the button.
                if (isAutoFillPassword) {
                    isAutoFillPassword = false;
                    passwordET.setText("");
                } else {
                    seePwdImg.setVisibility(length != 0 ? View.VISIBLE : View.GONE);
                    loginBtn.setEnabled(length >= 6 &&
                            userName.getTextContent().length() >= 6);
                }
            }
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only an Enter key-down event with a live activity submits and is consumed. Editor
            // actions that arrive with a null KeyEvent return false.
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                    mContext != null && !mContext.isFinishing() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                accountLogin(mContext);
                return true;
            }
            return false;
        }
    };

    @Override
    public void activityOnDestroy() {
        super.activityOnDestroy();
        // Dismisses a progress dialog still showing when the activity is destroyed, since
        // loginResult skips dismissal once the activity is finishing or destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
