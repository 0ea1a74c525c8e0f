/*
 * Shows a phone-number login page where the user types a number and an SMS code, or picks a saved
 * phone account from a drop-down list, then logs in. initViews wires the inputs, buttons and
 * agreement box, and loadAccountList fills the list. A login click runs accountLogin, which checks
 * the agreement box and both fields, then starts phoneLogin; its callback reaches loginResult,
 * which ends the report task and passes the result to handleLoginResult. The loggingIn,
 * taskStarted and progressDialog fields are shared by these steps, so the login and code requests
 * must close the dialog and reset the flags through their callbacks.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.sdk.LdReportDataMgr;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.VerifyUtils;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.adapter.SelectItemAdapter;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.stackview.weight.MyEditText;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AccountLoginView2 extends LoginBaseView implements View.OnClickListener {
    private TextView getCodeView;
    private View registerView;
    /**
     * Username shown with the current avatar; phoneTextWatcher hides the avatar once the typed
     * text no longer matches it. Starts empty so the comparison never meets null.
     */
    private String lastUsername = "";
    /**
     * True from beginTask until loginResult, so endTask is only sent for a task that was actually
     * begun.
     */
    private boolean taskStarted;
    private Button loginButton;
    private MyEditText passwordInput;
    private MyEditText usernameInput;
    private Activity hostActivity;
    /**
     * Holds whichever progress dialog was shown last, for either login or code request;
     * activityOnDestroy dismisses it.
     */
    private Dialog progressDialog;
    private ImageView accountSelectArrow;
    private View accountListLayout;
    private ImageView portraitImage;
    /**
     * Blocks a second accountLogin while a phoneLogin request is still pending; cleared in
     * loginResult.
     */
    private boolean loggingIn;
    /**
     * Task id returned by beginTask and passed back to endTask in loginResult.
     */
    private int loginTaskId;

    public AccountLoginView2(Activity activity, View.OnClickListener onClickListener) {
        super(activity, "ld_login_account");
        this.mOnClickListener = onClickListener;
        initViews(activity);
    }

    /**
     * Runs after the agreement is accepted: it ticks the box and retries the login that
     * accountLogin stopped because the box was unchecked.
     */
    @Override
    public void agreement() {
        super.agreement();
        mAcceptAgreementCheckBox.setChecked(true);
        accountLogin(hostActivity);
    }

    /**
     * 初始化View
     */
    private void initViews(Activity activity) {

        // Reports that the page was displayed before any view is looked up.
        FunnelUtils.onFunnel(80022, "display");
        this.hostActivity = activity;
        passwordInput = (MyEditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "login_account_password"));
        usernameInput = (MyEditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "login_account_username"));
        usernameInput.setOnFocusChangeListener(focusChangeListener);
        portraitImage = (ImageView) ResIdManger.getResViewId(activity, "user_portrait_img", contentView);
        getCodeView = (TextView) contentView.findViewById(ResIdManger.getResId(activity, "id", "login_get_code"));
        getCodeView.setOnClickListener(this);
        getCodeView.setClickable(true);
        loginButton = (Button) contentView.findViewById(ResIdManger.getResId(activity, "id", "login_account_login"));
        registerView = contentView.findViewById(ResIdManger.getResId(activity, "id", "register_view"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountLogin(activity);
            }
        });
        usernameInput.setOnEditorActionListener(editorActionListener);
        passwordInput.setOnEditorActionListener(editorActionListener);
        usernameInput.setTextWatcherListener(textWatcherListener);
        passwordInput.setTextWatcherListener(textWatcherListener);
        usernameInput.addTextChangedListener(phoneTextWatcher);
        mAcceptAgreementCheckBox = (CheckBox) ResIdManger.getResViewId(activity, "register_accept_agreement", contentView);
        // The saved empower status is restored only when isAdServing is false; otherwise the box
        // keeps its layout default.
        if (!LdReportDataMgr.getInstance().isAdServing()) {
            mAcceptAgreementCheckBox.setChecked(UserAccountMgr.getInstance().getUserEmpowerStatus(hostActivity));
        }

        mAcceptAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the stored empower status in step with every tick or untick.
                UserAccountMgr.getInstance().setUserEmpowerStatus(isChecked);
            }
        });

        setAgreementLayout();
        //第三方登录
        setThirdPartyLogin();
        // This listener replaces the one set above, so a login click also resets
        // mQQWxLoginFlagView to 0 before calling accountLogin.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginView2.this.mQQWxLoginFlagView = 0;
                accountLogin(activity);
            }
        });
        // login->register
        registerView.setTag(105);
        registerView.setOnClickListener(mOnClickListener);

        // Runs last because it fills usernameInput and the avatar, which must already be found
        // above.
        loadAccountList();

    }

    private MyEditText.TextWatcherListener textWatcherListener = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editText, String s, int length) {

            // The button is enabled only when the number has at least 11 characters and the code
            // at least 4; for example, 11 digits and a 3-digit code leave it disabled.
            loginButton.setEnabled(usernameInput.getTextLength() >= 11 && passwordInput.getTextLength() >= 4);

        }
    };

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String phone = s.toString();

            if (phone.equals("")) {
                // Clearing the number also clears the code, so a code is never kept for a
                // different number.
                passwordInput.setText("");
            }

            // If the text differs from the account whose avatar is shown, showAccountInfo(null)
            // hides the avatar and resets the left padding.
            if (portraitImage.getVisibility() == View.VISIBLE) {
                if (!lastUsername.equals(s.toString())) {
                    showAccountInfo(null);
                }
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Acts only on the Enter key's ACTION_DOWN, so one key press starts at most one login.
            // It does nothing while the activity is finishing or the button is disabled. Returning
            // false leaves the event to the default handling.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (hostActivity != null && !hostActivity.isFinishing()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (loginButton.isEnabled()) {
                            accountLogin(hostActivity);
                        }
                    }
                }
            }
            return false;
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                moveCursorToEnd();
            }
        }
    };


    private LoginListener loginListener = new LoginListener() {
        @Override
        public void callback(int resultCode, String msg, Session session) {
            // Every phoneLogin result is routed through loginResult, which resets the login state.
            loginResult(resultCode, msg, session);
        }
    };


    private void loadAccountList() {
        accountListLayout = getViewById("account_list_layout");
        accountSelectArrow = (ImageView) getViewById("login_account_select");
        // Saved accounts are filtered below: only entries with a phone number and login_way 2 are
        // listed.
        List<PublicUserInfo> accountList = AccountFileSystem.getInstance()
                .getUserAccountList(hostActivity);

        if (accountList != null && !accountList.isEmpty()) {
            final List<PublicUserInfo> phoneAccountList = new ArrayList<>();
            for (PublicUserInfo userInfo : accountList) {
                if (!LdUtils.isEmptyString(userInfo.phoneNumber) && userInfo.login_way == 2) {// 手机帐号
                    phoneAccountList.add(userInfo);
                }
            }
            // With no phone accounts the method returns before the drop-down is wired or shown,
            // and the username field stays empty.
            if (phoneAccountList.isEmpty()) {
                return;
            }
            View accountListDown = getViewById("login_account_select_chick");
            final ListView accountListView = (ListView) getViewById("account_list_view");
            accountListDown.setOnClickListener(this);
            accountListDown.setVisibility(View.VISIBLE);
            final SelectItemAdapter selectItemAdapter = new SelectItemAdapter(hostActivity, phoneAccountList, true);
            accountListView.setAdapter(selectItemAdapter);

            // The first phone account pre-fills the number and avatar.
            usernameInput.setText(phoneAccountList.get(0).phoneNumber);
            // 显示账号头像
            showAccountInfo(phoneAccountList.get(0));

            //防止点穿，展开时，不能切换界面
            getViewById("account_login_layout").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the page body closes the list, so a click meant to close it does
                    // not reach views underneath.
                    setAccountListStatus(true);
                }
            });

            accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {

                    PublicUserInfo userInfo = phoneAccountList.get(position);
                    usernameInput.requestFocus();
                    usernameInput.setText(userInfo.phoneNumber);
                    // The picked account closes the list, and the cursor is moved to the end of
                    // the new number.
                    setAccountListStatus(true);
                    try {
                        if (usernameInput.getTextContent().length() > 1) {
                            usernameInput.setSelection(usernameInput.getText().length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 显示用户对应的头像
                    showAccountInfo(userInfo);
                }
            });

            accountListLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // setAccountListStatus(false) toggles the list: it opens it when closed and
                    // closes it when open.
                    setAccountListStatus(false);
                }
            });

            selectItemAdapter.setDeleteListener(new SelectItemAdapter.DeleteAccountListener() {
                @Override
                public void onDeleteAccount(String userName) {

                    String inputName = usernameInput.getTextContent();
                    // Deleting the account whose number is in the field clears the field and
                    // closes the list; other deletions leave the input alone.
                    if (inputName.equals(userName)) {
                        usernameInput.setText("");
                        setAccountListStatus(false);
                    }
                }
            });
        }

    }


    /**
     * 设置列表状态
     */
    public void setAccountListStatus(boolean isHide) {
        // The list opens only when it is GONE and isHide is false; every other case closes it. For
        // example, an arrow click calls it with false, so a closed list opens and an open one
        // closes.
        if (accountListLayout.getVisibility() == View.GONE && !isHide) {
            accountListLayout.setVisibility(View.VISIBLE);
            accountSelectArrow.setImageResource(ResIdManger.getResId(hostActivity, "drawable", "ld_login_register_arrow_up"));
        } else {
            accountSelectArrow.setImageResource(ResIdManger.getResId(hostActivity, "drawable", "ld_login_register_arrow_down"));
            accountListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示用户对应的头像
     */
    private void showAccountInfo(PublicUserInfo userInfo) {
        // The avatar shows only for a non-null account with a non-empty portrait_url; null, as
        // from the text watcher, hides it.
        boolean visible = false;
        if (userInfo != null && !LdUtils.isEmptyString(userInfo.portrait_url)) {
            visible = true;
        }
        int leftPadding;
        if (visible) {
            portraitImage.setVisibility(View.VISIBLE);

            if (userInfo.portrait_url != null && !userInfo.portrait_url.isEmpty()) {
                Picasso.with(hostActivity)
                        .load(userInfo.portrait_url)
                        .into(portraitImage);
            } else {
                portraitImage.setImageResource(ResIdManger
                        .getResId(hostActivity, "drawable", "ld_default_avatar"));
            }

            lastUsername = userInfo.username;
            // The wider left padding makes room for the avatar drawn inside the username field;
            // without the avatar the smaller padding is used.
            leftPadding = (int) hostActivity.getResources().getDimension(ResIdManger.getResId(hostActivity, "dimen", "ld_dp_35"));
        } else {
            portraitImage.setVisibility(View.GONE);
            leftPadding = (int) hostActivity.getResources().getDimension(ResIdManger.getResId(hostActivity, "dimen", "ld_dp_13"));
        }
        usernameInput.setPadding(leftPadding, 0, 0, 0);
    }


    public void accountLogin(Activity activity) {
        // A repeated tap while a request is pending is ignored.
        if (loggingIn) {
            return;
        }

        if (!mAcceptAgreementCheckBox.isChecked()) {
            // With the agreement unchecked, a throwaway view tagged 110 is clicked through
            // mOnClickListener so the shared handler can react. The login stops here; agreement()
            // retries it later.
            View btnProtocol = new View(hostActivity);
            btnProtocol.setOnClickListener(mOnClickListener);
            btnProtocol.setTag(110);
            btnProtocol.performClick();
            return;
        }

        DataReportMgr.getInstance().loginReport("sdk_login_button", "iphone",
                "", "");
        String userName = usernameInput.getTextContent().trim();
        String verifyCode = passwordInput.getTextContent();
        // Only the number is trimmed; the code is sent as typed. An empty number is also reported,
        // an empty code only shown as a toast.
        if (userName.equals("")) {
            LdToastUitl.ToastMessage(activity, "手机号不能为空");
            DataReportMgr.getInstance().loginReport("sdk_login_result", "iphone",
                    "phone_cannot_empty", "");
            return;
        }

        if (verifyCode.equals("")) {
            LdToastUitl.ToastMessage(activity, "验证码不能为空");
            return;
        }

        // The flags and dialog are set before phoneLogin, so a callback that arrives at once still
        // finds them in place.
        loggingIn = true;
        progressDialog = LdDialogHelper.showProgress(activity, "账号登录中", false);
        taskStarted = true;
        loginTaskId = DataReportMgr.getInstance().beginTask("ldsdk_phone_login", "手机登录");
        AccountApiImpl.getInstance().phoneLogin(userName, verifyCode, loginListener);
    }

    /**
     * 登陆回调
     */
    public void loginResult(final int resultCode, final String msg, Session session) {
        // Resets the in-progress flag first so a failed login can be retried.
        loggingIn = false;
        // Called here only to dismiss the login progress dialog.
        activityOnDestroy();
        String reason = msg;
        if (taskStarted) {
            // For result codes 1000 and 3002 the reason is cleared to null before endTask; any
            // other code sends msg as the reason.
            if (resultCode == 1000 || resultCode == 3002) {
                reason = null;
            }
            DataReportMgr.getInstance().endTask(hostActivity, loginTaskId, reason);
        }
        taskStarted = false;
        handleLoginResult(hostActivity, "iphone", resultCode, msg, session, mOnClickListener);
        // On any result other than 1000, focus returns to the username field unless one of the two
        // inputs already has it.
        if (resultCode != 1000 && passwordInput != null && usernameInput != null && !passwordInput.hasFocus() && !usernameInput.hasFocus()) {
            // 焦点回到用户名
            usernameInput.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // Resource ids are looked up at runtime, so the clicked view is matched by comparing ids
        // instead of a switch.
        if (v.getId() == ResIdManger.getResId(hostActivity, "id", "login_get_code")) {
            requestVerifyCode();
        } else if (v.getId() == getViewId("login_account_select_chick")) {
            setAccountListStatus(false);
        }
    }

    /**
     * 聚焦光标到文本尾部
     */
    private void moveCursorToEnd() {
        try {
            // The cursor is moved only when the text is longer than one character; any exception
            // from setSelection is caught and printed.
            if (usernameInput.getTextContent().length() > 1) {
                usernameInput.setSelection(usernameInput.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 点击获取验证码
     */
    private void requestVerifyCode() {
        // Overwrites progressDialog, so a dialog still open from a login would no longer be
        // reachable through the field.
        progressDialog = LdDialogHelper.showProgress(hostActivity, "正在获取验证码...", false);
        String phoneNumber = usernameInput.getTextContent();
        DataReportMgr.getInstance().loginReport("sdk_login_verification_code", "",
                "", "");
        UserAccountMgr.getInstance().waitCode(phoneNumber, VerifyCodeType.TYPE_USER_GET_PHONE_LOGIN_VERIFY_SMS, new RequestListener() {
            @Override
            public void callback(final int resultCode, final String msg) {
                // Dismisses the code-request dialog whatever the result.
                activityOnDestroy();
                if (resultCode == 1000) {
                    // On success the code field is made focusable and focused, and dealGetCode
                    // receives getCodeView with the server message.
                    passwordInput.setFocusable(true); passwordInput.setFocusableInTouchMode(true);
                    passwordInput.requestFocus();
                    VerifyUtils.dealGetCode(hostActivity, msg, getCodeView);
                } else {
                    LdToastUitl.ToastMessage(hostActivity, msg);
                }

                // A single report is sent for each result; any non-1000 code is reported as
                // phone_cannot_empty.
                DataReportMgr.getInstance().loginReport("sdk_login_verification_code", "",
                        resultCode == 1000 ? "success" : "phone_cannot_empty", "");

            }
        });
    }

    /**
     * Gives the username field focus when the page is shown again.
     */
    public void setPageVisibility() {
        if (usernameInput != null) {
            usernameInput.setFocusable(true);
            usernameInput.setFocusableInTouchMode(true);
            usernameInput.requestFocus();
        }
    }

    @Override
    public void activityOnDestroy() {
        super.activityOnDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
