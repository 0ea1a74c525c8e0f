/*
 * Phone-binding page: the user enters a phone number and code, asks for an SMS code, then submits
 * the binding. resetView must run before the page is used: its page value decides both where the
 * back button goes and where a successful bind leads. Navigation uses the base class's tagged-View
 * clicks through the listener given at construction. The session is fetched once when the view is
 * built and is used by resetView and by the page-7777 login callback.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.VerifyUtils;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.stackview.weight.MyEditText;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.ResIdManger;

public class BindPhoneView extends BaseStackView {

    private Button bindPhone;

    private MyEditText phoneNumber;
    private MyEditText code;
    private Activity activity;
    /**
     * True when opened from outside the login flow; gives back tag 40 and, after a successful
     * bind, hands off to dealBindPhoneToActivity.
     */
    private boolean isFromOutActivity;
    private Session session;
    private View.OnClickListener listener;
    private View accountBack;
    /**
     * When true, hides the back button and blocks the fallback jump after a successful bind.
     */
    private boolean isForceBind;
    private TextView getCode;
    private TextView bind_phone_desc;
    /**
     * Id of the page that led here (values handled: 1, 43, 50, 106, 7777, 10003, 10005; 0 means
     * none).
     */
    private int page;

    public BindPhoneView(Activity activity, View.OnClickListener listener) {
        super(activity, "ld_bind_phone");

        this.listener = listener;
        initView(activity);
    }

    private void initView(Activity activity) {
        this.activity = activity;
        // Captured once, so later resetView and bind results use this same session object.
        session = AccountApiImpl.getInstance().getCurSession();
        phoneNumber = (MyEditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "bind_phone_number"));
        code = (MyEditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "bind_phone_code"));
        bindPhone = (Button) contentView.findViewById(ResIdManger.getResId(activity, "id", "account_bind_phone"));


        getCode = (TextView) contentView.findViewById(ResIdManger.getResId(activity, "id", "bind_phone_get_code"));
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitCode(BindPhoneView.this.activity);
            }
        });
        bind_phone_desc = (TextView) contentView.findViewById(ResIdManger.getResId(activity, "id", "bind_phone_desc"));
        bindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhoneNumber();
            }
        });

        accountBack = contentView.findViewById(ResIdManger.getResId(activity, "id", "account_back"));
        accountBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = new View(BindPhoneView.this.activity);
                // The back click carries the tag resetView put on the back button: 80 for page
                // 106, 40 from outside, 70 with phone verification pending, otherwise 5.
                view.setTag(v.getTag());
                view.setOnClickListener(BindPhoneView.this.listener);
                view.performClick();
                // Leaving page 10003 also sends the bind-phone broadcast, limited to this app's
                // package by setPackage.
                if (page == 10003) {
                    Intent intent = new Intent("com.ld.sdk.bind.phone");
                    intent.setPackage(BindPhoneView.this.activity.getPackageName());
                    BindPhoneView.this.activity.sendBroadcast(intent);
                }
            }
        });


        phoneNumber.setOnEditorActionListener(onEditorActionListener);
        code.setOnEditorActionListener(onEditorActionListener);
        phoneNumber.setTextWatcherListener(textWatcherListener);
        code.setTextWatcherListener(textWatcherListener);


    }

    /**
     * Must run before each display, since page and the back tag come only from here.
     */
    public void resetView(boolean isFromOutActivity, boolean isForceBind, int page) {
        this.isFromOutActivity = isFromOutActivity;
        this.isForceBind = isForceBind;
        this.page = page;

        if (isForceBind) {
            accountBack.setVisibility(View.INVISIBLE);
            bind_phone_desc.setText("为保障你的账号安全，请绑定你的手机号码。后续可以通过手机号登录及修改密码");
        } else {
            accountBack.setVisibility(View.VISIBLE);
            bind_phone_desc.setText("为保障你的账号安全，请绑定你的手机号码。后续可以通过手机号登录及修改密码");
        }

        // Page 106 wins over isFromOutActivity: page 106 from outside still gets tag 80.
        if (page == 106) {
            accountBack.setTag(80);
        } else {
            if (this.isFromOutActivity) {
                accountBack.setTag(40);
            } else {
                accountBack.setTag(5);
            }
        }
        // A pending phone verification overrides every other tag. Clearing the flag makes this
        // apply only to the first reset after dealLogin set it.
        if (session != null && session.isVerifyPhone) {
            accountBack.setTag(70);
            session.isVerifyPhone = false;
        }


    }

    public void waitCode(final Activity context) {
        // The progress dialog cannot be cancelled and closes only when the callback arrives.
        final Dialog dialog = LdDialogHelper.showProgress(context, "", false);
        // The phone text is sent as typed; no length check is made here.
        UserAccountMgr.getInstance().waitCode(phoneNumber.getTextContent(), VerifyCodeType.TYPE_BANG_PHONE_CODE, new RequestListener() {
            @Override
            public void callback(int resultCode, String msg) {
                dialog.dismiss();
                if (resultCode == 1000) {

                    VerifyUtils.dealGetCode(context, msg, getCode);
                } else {
                    LdToastUitl.ToastMessage(context, msg);
                }
            }
        });

    }

    /**
     * Uses the activity stored by initView and the page set by resetView.
     */
    public void bindPhoneNumber() {
        AccountInfo info = new AccountInfo();
        info.phone = phoneNumber.getTextContent();
        info.verifyCode = code.getTextContent();
        final Dialog dialog = LdDialogHelper.showProgress(activity, "绑定手机中", false);
        AccountApiImpl.getInstance().bindPhone(info, new RequestListener() {

            @Override
            public void callback(int resultCode, String msg) {
                dialog.dismiss();
                if (resultCode == 1000) {


                    // Order matters. isFromOutActivity is checked before 10003, so that page
                    // opened from outside uses dealBindPhoneToActivity.
                    if (page == 1 || page == 50 || page == 106 || page == 10005) {
                        View v = new View(activity);
                        v.setTag(80);
                        v.setOnClickListener(listener);
                        v.performClick();
                    } else if (page == 43) {

                        View v = new View(activity);
                        v.setTag(60);
                        v.setOnClickListener(listener);
                        v.performClick();
                    } else if (isFromOutActivity) {
                        VerifyUtils.dealBindPhoneToActivity(activity, resultCode, msg);
                    } else if (page == 10003 || page == 10005) {
                        View v = new View(activity);
                        v.setTag(5);
                        v.setOnClickListener(listener);
                        v.performClick();
                        Intent intent = new Intent("com.ld.sdk.bind.phone");
                        intent.setPackage(activity.getPackageName());
                        activity.sendBroadcast(intent);
                    } else if (page == 7777) {
                        activity.finish();
                        UserAccountMgr.getInstance().callbackLogin(resultCode, "登录成功", session);
                        return;
                    } else {
                        // Fallback: page 0 or forced binding causes no jump; otherwise the page id
                        // itself becomes the tag.
                        if (page != 0) {
                            if (!isForceBind) {
                                View v = new View(activity);
                                v.setTag(page);
                                v.setOnClickListener(listener);
                                v.performClick();
                            }
                        }
                    }
                }
                // Runs after both success and failure, except on page 7777.
                VerifyUtils.dealBindPhone(activity, msg);
            }
        });
    }


    private MyEditText.TextWatcherListener textWatcherListener = new MyEditText.TextWatcherListener() {
        @Override
        public void afterTextChanged(EditText editText, String str, int length) {
            // Example: phone "13800000000" (11 chars) with code "1234" enables the button; a
            // 10-char phone or a 3-char code disables it.
            bindPhone.setEnabled(phoneNumber.getTextLength() == 11 && code.getTextLength() >= 4);
        }
    };
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Only an Enter key-down submits, and only while the button is enabled. Returning true
            // consumes every editor action, including IME actions with a null event.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN ) {
                if(bindPhone.isEnabled()){
                    bindPhoneNumber();
                }
            }

            return true;
        }
    };
}
