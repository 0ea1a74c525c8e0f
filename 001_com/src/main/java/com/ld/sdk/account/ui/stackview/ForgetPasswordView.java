/*
 * Shows a password-reset form with phone number, new password and verification code fields. The
 * get-code link asks UserAccountMgr for a code of type TYPE_FIND_PASSWORD_CODE. The submit button
 * works only while the phone has at least 11 characters, the password 8 and the code 4; it sends
 * all three to findPassword. Going back and the step after a reset both work by clicking views
 * whose tags the outer click listener reads. resetView sets those tags to 11 or 40, depending on
 * whether the view was opened from another activity, and after a reset the result view is retagged
 * 10004.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.VerifyUtils;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.stackview.weight.MyEditText;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

public class ForgetPasswordView extends BaseStackView{

    private MyEditText phoneNumber;
    private MyEditText passWord;
    private MyEditText code;
    private TextView getCode;
    private Button forgetPhonePassword;
    private Activity mContext;
    private View accountBack;
    /**
     * Set by resetView; when true, each findPassword result is also passed to
     * LoginActivityImpl.resultToActivity.
     */
    private boolean isFromOutActivity;
    /**
     * Not placed in the layout; it exists so performClick can hand its tag to the shared listener.
     */
    private View resultView;


    public ForgetPasswordView(Activity context, View.OnClickListener onClickListener){
        super(context,"ld_forget_password");

        this.mContext = context;
        initView(context, onClickListener);
    }

    private void initView(Activity context, View.OnClickListener onClickListener){
        phoneNumber = (MyEditText) contentView.findViewById(ResIdManger.getResId(context, "id", "register_phone_number"));
        passWord = (MyEditText) contentView.findViewById(ResIdManger.getResId(context, "id", "register_account_password"));
        code = (MyEditText) contentView.findViewById(ResIdManger.getResId(context, "id", "register_phone_code"));
        getCode = (TextView) contentView.findViewById(ResIdManger.getResId(context, "id", "find_account_password_get_code"));
        forgetPhonePassword = (Button) contentView.findViewById(ResIdManger.getResId(context, "id", "forget_phone_password"));

        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitCode(mContext);
            }
        });
        forgetPhonePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPassword();
            }
        });
        // The back view and the result view start with tag 11, the same value resetView sets when
        // the view is not opened from another activity.
        accountBack = contentView.findViewById(ResIdManger.getResId(context, "id", "back_login"));
        accountBack.setTag(11);
        accountBack.setOnClickListener(onClickListener);
        resultView = new View(mContext);
        resultView.setTag(11);
        resultView.setOnClickListener(onClickListener);

        phoneNumber.setOnEditorActionListener(onEditorActionListener);
        passWord.setOnEditorActionListener(onEditorActionListener);
        code.setOnEditorActionListener(onEditorActionListener);

        phoneNumber.setTextWatcherListener(textWatcherListener);
        passWord.setTextWatcherListener(textWatcherListener);
        code.setTextWatcherListener(textWatcherListener);
    }

    public void resetView(Activity activity, boolean isFromOutActivity){
        this.isFromOutActivity = isFromOutActivity;
        if (isFromOutActivity){
            accountBack.setTag(40);
            resultView.setTag(40);
        } else {
            accountBack.setTag(11);
            resultView.setTag(11);
        }
        // If a phone is bound, its number from the current session fills the phone field.
        if(AccountApiImpl.getInstance().isBindPhone()){
            phoneNumber.setText(AccountApiImpl.getInstance().getCurSession().mobile);
        }
    }

    private MyEditText.TextWatcherListener textWatcherListener = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editText, String s, int length) {
            // Example: an 11-digit phone, an 8-character password and a 4-character code enable
            // submit; deleting one code digit disables it again.
            forgetPhonePassword.setEnabled(!(phoneNumber.getTextLength() < 11
                    || passWord.getTextLength() < 8
                    || code.getTextLength() < 4));
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // 键盘回车键按下时提交
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (forgetPhonePassword.isEnabled()) {
                        forgetPassword();
                    }
                }

            }
            return true;
        }
    };

    public void waitCode(final Activity context){
        // The progress dialog closes when the callback arrives. On code 1000,
        // VerifyUtils.dealGetCode gets the message and the getCode view; any other code is shown
        // as a failure toast.
        final Dialog dialog = LdDialogHelper.showProgress(context, "", false);
        UserAccountMgr.getInstance().waitCode(phoneNumber.getTextContent(), VerifyCodeType.TYPE_FIND_PASSWORD_CODE, new RequestListener() {
            @Override
            public void callback(int result, String resultMsg) {
                dialog.dismiss();
                if (result == 1000) {
                    VerifyUtils.dealGetCode(context, resultMsg, getCode);
                } else {
                    VerifyUtils.toastFailedResult(context, resultMsg);
                }
            }
        });
    }

    public void forgetPassword(){
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.phone = phoneNumber.getTextContent();
        accountInfo.password = passWord.getTextContent();
        accountInfo.verifyCode = code.getTextContent();
        // A password made only of digits, such as 12345678, is rejected before any request is
        // sent.
        if(LdUtils.isInteger(accountInfo.password)){
            LdToastUitl.ToastMessage(mContext,"密码8-16个字符，必须包含数字和字母");
            return;
        }
        final Dialog dialog = LdDialogHelper.showProgress(mContext, "", false);
        AccountApiImpl.getInstance().findPassword(accountInfo, new RequestListener() {
            @Override
            public void callback(int resultCode, String resultMsg) {
                dialog.dismiss();
                // When dealForgetPassword returns true, the result view is retagged 10004 and
                // clicked so the outer listener handles the finished reset.
                if (VerifyUtils.dealForgetPassword(mContext, resultCode, resultMsg) && resultView != null){
                    resultView.setTag(10004);
                    resultView.performClick();
                }
                // When the view was opened from another activity, the result goes back to it as
                // well, whatever the code.
                if (isFromOutActivity){
                    LoginActivityImpl.resultToActivity(mContext, resultCode, resultMsg);
                }
            }
        });
    }
}
