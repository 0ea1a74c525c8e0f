/*
 * Drives the phone-number login page: the user enters a phone number and an SMS code, and the code
 * is requested and the login is sent through the SDK managers. initView wires the fields, buttons
 * and the agreement checkbox, then loadAccountList fills a drop-down with saved accounts that have
 * a phone number. accountLogin and waitCode each show a progress dialog held in the shared dialog
 * field, and activityOnDestroy dismisses it when the callbacks return. The isLoginIn flag and the
 * report task id live from accountLogin until loginResult, so a second login cannot start while
 * one is running.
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

/**
 * @ClassName:PhoneLoginView
 * @Description: 手机登陆
 */
public class PhoneLoginView extends BaseStackView implements View.OnClickListener {

    private View mAccountListLayout;
    private ImageView selectImg;
    private MyEditText userName;
    private MyEditText passwordET;
    private Button loginBtn;
    private ImageView userPortraitImg;
    /**
     * Name of the account whose avatar is shown; the text watcher hides the avatar once the phone
     * field text no longer equals it.
     */
    private String mCurrentUserName = "";
    private Activity mContext;

    private View register;
    private Dialog dialog;

    private TextView login_get_code;

    /**
     * Set in accountLogin just before the request and cleared in loginResult, so repeated taps or
     * Enter presses send only one login.
     */
    private boolean isLoginIn;//是否正在登录

    /**
     * Guards endTask in loginResult so a result only closes a report task that accountLogin
     * actually began with initReportTaskId.
     */
    private boolean isReportTaskStarted;
    private int initReportTaskId;

    private MyEditText.TextWatcherListener textWatcherListener = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editText, String text, int length) {
            // Enables login only when the phone field holds at least 11 characters and the code at
            // least 4, e.g. a 10-digit entry keeps the button disabled.
            loginBtn.setEnabled(userName.getTextLength() >= 11
                    && passwordET.getTextLength() >= 4);
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && mContext != null && !mContext.isFinishing()) {
                // Enter sends both a down and an up event, so acting only on ACTION_DOWN starts
                // one login per key press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (loginBtn.isEnabled()) {
                        accountLogin(mContext);
                    }
                }
            }
            // Returning false leaves the default editor action handling in place.
            return false;
        }
    };

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void callback(int resultCode, String message, Session session) {
            // Every login response from AccountApiImpl.phoneLogin is handled by loginResult.
            loginResult(resultCode, message, session);
        }
    };

    public PhoneLoginView(Activity activity, View.OnClickListener onClickListener) {
        super(activity, "ld_login_account");
        // Must be set before initView, which hands this listener to the register view.
        this.mOnClickListener = onClickListener;
        initView(activity);

    }

    @Override
    public void agreement() {
        // Ticks the agreement and retries the login that accountLogin stopped while the box was
        // unchecked.
        super.agreement();
        mAcceptAgreementCheckBox.setChecked(true);
        accountLogin(mContext);
    }

    private void initView(Activity activity) {
        FunnelUtils.onFunnel(80022, "display");
        this.mContext = activity;
        passwordET = (MyEditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "login_account_password"));

        userName = (MyEditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "login_account_username"));
        userName.setOnFocusChangeListener(focusChangeListener);
        userPortraitImg = (ImageView) ResIdManger.getResViewId(activity, "user_portrait_img", contentView);
        //登录获取短信按钮
        login_get_code = (TextView) contentView.findViewById(ResIdManger.getResId(activity, "id", "login_get_code"));
        login_get_code.setOnClickListener(this);
        login_get_code.setClickable(true);

        loginBtn = (Button) contentView
                .findViewById(ResIdManger.getResId(activity, "id", "login_account_login"));

        register = contentView.findViewById(ResIdManger.getResId(activity, "id", "register_view"));
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountLogin(activity);
            }
        });
        userName.setOnEditorActionListener(onEditorActionListener);
        passwordET.setOnEditorActionListener(onEditorActionListener);
        userName.setTextWatcherListener(textWatcherListener);

        passwordET.setTextWatcherListener(textWatcherListener);
        userName.addTextChangedListener(textWatcher);

        mAcceptAgreementCheckBox = (CheckBox) ResIdManger.getResViewId(activity, "register_accept_agreement", contentView);
        // While ad serving is active, the stored consent is not applied and the checkbox keeps its
        // layout state.
        if (!LdReportDataMgr.getInstance().isAdServing()) {
            mAcceptAgreementCheckBox.setChecked(UserAccountMgr.getInstance().getUserEmpowerStatus(activity));
        }
        mAcceptAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change of the checkbox is written back as the user's consent status.
                UserAccountMgr.getInstance().setUserEmpowerStatus(isChecked);
            }
        });
        setAgreementLayout();
        setThirdPartyLogin();
        // Being the last listener set on loginBtn, this is the one that runs; it resets
        // mQQWxLoginFlagView to 0 before the account login.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQQWxLoginFlagView = 0;
                accountLogin(activity);
            }
        });
        // The shared listener receives this view with tag 105.
        register.setTag(105);
        register.setOnClickListener(mOnClickListener);
        loadAccountList();
    }

    private void loadAccountList() {
        // Both views are looked up before the early returns, so setAccountListStatus can still use
        // them when there is no saved account.
        mAccountListLayout = getViewById("account_list_layout");
        selectImg = (ImageView) getViewById("login_account_select");
        List<PublicUserInfo> accountList = AccountFileSystem.getInstance().getUserAccountList(mContext);
        if (accountList == null || accountList.isEmpty()) {
            return;
        }
        final List<PublicUserInfo> phoneAccountList = new ArrayList<>();
        //只显示手机号
        for (PublicUserInfo info : accountList) {
            // Keeps only saved accounts with a non-empty phone number and login_way equal to 2; if
            // none match, the select arrow stays hidden.
            if (!LdUtils.isEmptyString(info.phoneNumber) && info.login_way == 2) {
                phoneAccountList.add(info);
            }
        }
        if (phoneAccountList.isEmpty()) {
            return;
        }
        View selectView = getViewById("login_account_select_chick");
        final ListView accountListView = (ListView) getViewById("account_list_view");
        selectView.setOnClickListener(this);
        selectView.setVisibility(View.VISIBLE);
        //账号下拉框
        final SelectItemAdapter adapter = new SelectItemAdapter(mContext, phoneAccountList, true);
        accountListView.setAdapter(adapter);
        // Prefills the first matching account; the text watcher runs on this setText before
        // setPortrait records the new name.
        userName.setText(phoneAccountList.get(0).phoneNumber);
        setPortrait(phoneAccountList.get(0));
        //下拉框显示与隐藏
        getViewById("account_login_layout").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true always closes the list when the login area is tapped.
                setAccountListStatus(true);
            }
        });
        //下拉选择账号
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes phoneAccountList, the same list given to the adapter.
                PublicUserInfo userInfo = phoneAccountList.get(position);
                userName.requestFocus();
                userName.setText(userInfo.phoneNumber);
                setAccountListStatus(true);
                try {
                    // Moves the cursor to the end of the chosen number; the exception from
                    // setSelection is caught and printed so a selection error does not stop the
                    // avatar update.
                    if (userName.getTextContent().length() > 1) {
                        userName.setSelection(userName.getText().length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setPortrait(userInfo);
            }
        });
        //下拉框以外点击隐藏下拉框
        mAccountListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAccountListStatus(false);
            }
        });
        //删除账号监听
        adapter.setDeleteListener(new SelectItemAdapter.DeleteAccountListener() {
            @Override
            public void onDeleteAccount(String account) {
                // Clears the field only when the deleted account is the one shown; clearing it
                // also empties the code field through the text watcher.
                if (userName.getTextContent().equals(account)) {
                    userName.setText("");
                    setAccountListStatus(false);
                }
            }
        });
    }

    /**
     * Shows the list only when it is hidden and dismiss is false; every other call hides it. So
     * false toggles and true always closes.
     */
    public void setAccountListStatus(boolean dismiss) {
        // For example, with the list hidden and dismiss false it opens with an up arrow; with the
        // list open, either value closes it.
        if (mAccountListLayout.getVisibility() == View.GONE && !dismiss) {
            mAccountListLayout.setVisibility(View.VISIBLE);
            selectImg.setImageResource(ResIdManger.getResId(mContext, "drawable", "ld_login_register_arrow_up"));
        } else {
            selectImg.setImageResource(ResIdManger.getResId(mContext, "drawable", "ld_login_register_arrow_down"));
            mAccountListLayout.setVisibility(View.GONE);
        }
    }


    private void setPortrait(PublicUserInfo userInfo) {
        String padding;
        // With no account or no avatar URL, the avatar is hidden and mCurrentUserName keeps its
        // old value.
        if (userInfo != null && !LdUtils.isEmptyString(userInfo.portrait_url)) {

            userPortraitImg.setVisibility(View.VISIBLE);
            if (userInfo.portrait_url != null && !userInfo.portrait_url.isEmpty()) {
                Picasso.with(mContext).load(userInfo.portrait_url).into(userPortraitImg);
            } else {
                userPortraitImg.setImageResource(ResIdManger.getResId(mContext, "drawable", "ld_default_avatar"));
            }
            mCurrentUserName = userInfo.username;
            // The left padding of the phone field follows the avatar: the ld_dp_35 dimension while
            // it is visible, ld_dp_13 when hidden.
            padding = "ld_dp_35";
        } else {
            userPortraitImg.setVisibility(View.GONE);
            padding = "ld_dp_13";
        }
        userName.setPadding((int) mContext.getResources().getDimension(ResIdManger.getResId(mContext, "dimen", padding)), 0, 0, 0);
    }

    public void accountLogin(Activity activity) {
        if (isLoginIn) {
            return;
        }
        // With the agreement unchecked, a throwaway view tagged 110 is clicked so the shared
        // listener handles it, and no request is sent.
        if (!mAcceptAgreementCheckBox.isChecked()) {
            View autoClickAcceptBtn = new View(mContext);
            autoClickAcceptBtn.setOnClickListener(mOnClickListener);
            autoClickAcceptBtn.setTag(110);
            autoClickAcceptBtn.performClick();
            return;
        }
        DataReportMgr.getInstance()
                .loginReport("sdk_login_button", "iphone", "", "");
        // The phone number is trimmed but the code is sent exactly as typed.
        String username = userName.getTextContent().trim();
        String pwd = passwordET.getTextContent();
        if (username.equals("")) {
            LdToastUitl.ToastMessage(activity, "手机号不能为空");
            // Only the empty phone case reports a result event; an empty code just shows a toast.
            DataReportMgr.getInstance().loginReport("sdk_login_result", "iphone", "phone_cannot_empty", "");
            return;
        }
        if (pwd.equals("")) {
            LdToastUitl.ToastMessage(activity, "验证码不能为空");
            return;
        }
        isLoginIn = true;
        dialog = LdDialogHelper.showProgress(activity, "账号登录中", false);
        isReportTaskStarted = true;
        // The task id is kept so loginResult can close the same report task.
        initReportTaskId = DataReportMgr.getInstance().beginTask("ldsdk_phone_login", "手机登录");
        AccountApiImpl.getInstance().phoneLogin(username, pwd, loginListener);
    }

    public void loginResult(int resultCode, String message, Session session) {
        isLoginIn = false;
        // Dismisses the progress dialog shown by accountLogin.
        activityOnDestroy();
        if (isReportTaskStarted) {
            DataReportMgr.getInstance().endTask(mContext, initReportTaskId,
                    resultCode == 1000 || resultCode == 3002 ? null : message);
        }
        isReportTaskStarted = false;
        dealLogin(mContext, "iphone", resultCode, message, session, mOnClickListener);
        // After a failed login, focus returns to the phone field unless one of the two fields
        // already has it.
        if (resultCode != 1000 && passwordET != null && userName != null
                && !passwordET.hasFocus() && !userName.hasFocus()) {
            userName.requestFocus();
        }
    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Each time the phone field gains focus the cursor moves to its end.
            if (hasFocus) {
                setSelection();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == ResIdManger.getResId(mContext, "id", "login_get_code")) {
            waitCode();
        } else if (v.getId() == getViewId("login_account_select_chick")) {
            setAccountListStatus(false);
        }
    }

    private void setSelection() {
        try {
            // Fields with zero or one character keep their cursor where it is.
            if (userName.getTextContent().length() > 1) {
                userName.setSelection(userName.getText().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void waitCode() {
        // Overwrites the shared dialog field; the callback dismisses it through activityOnDestroy.
        dialog = LdDialogHelper.showProgress(mContext, "正在获取验证码...", false);
        // The number is sent untrimmed, unlike in accountLogin.
        String phoneNum = userName.getTextContent();
        DataReportMgr.getInstance()
                .loginReport("sdk_login_verification_code", "", "", "");
        UserAccountMgr.getInstance().waitCode(phoneNum, VerifyCodeType.TYPE_USER_GET_PHONE_LOGIN_VERIFY_SMS, new RequestListener() {
            @Override
            public void callback(int code, String result) {
                activityOnDestroy();
                if (code == 1000) {
                    //使验证码输入框可获取焦点
                    passwordET.setFocusable(true);
                    passwordET.setFocusableInTouchMode(true);
                    //获取验证码成功后，输入框获取焦点
                    passwordET.requestFocus();
                    // On success the result string and the get-code view are passed to
                    // VerifyUtils.dealGetCode.
                    VerifyUtils.dealGetCode(mContext, result, login_get_code);
                } else {
                    LdToastUitl.ToastMessage(mContext, result);
                }
                DataReportMgr.getInstance()
                        .loginReport("sdk_login_verification_code", "", code == 1000 ? "success" : "phone_cannot_empty", "");
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the phone number also clears any code typed for it.
            if (s.toString().equals("")) {
                passwordET.setText("");
            }
            // Typing anything other than the recorded account name hides the avatar and restores
            // the narrow padding.
            if (userPortraitImg.getVisibility() == View.VISIBLE && !mCurrentUserName.equals(s.toString())) {
                setPortrait(null);
            }
        }
    };
    /**
     * Makes the phone field focusable and focuses it; does nothing if initView has not set it.
     */
    public void setPageVisibility() {
        if (userName != null) {
            //使用户名输入框可获取焦点并获取焦点
            userName.setFocusable(true);
            userName.setFocusableInTouchMode(true);
            userName.requestFocus();
        }
    }
    @Override
    public void activityOnDestroy() {
        super.activityOnDestroy();
        // Runs both on teardown and after every login or code response, so whichever dialog was
        // last shown is dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
