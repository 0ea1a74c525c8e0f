/*
 * Base for the login UI's stacked pages: it inflates a layout looked up by name, finds views by
 * string id, and moves between pages without direct calls. To move, it builds a throwaway View,
 * tags it with a number, attaches the caller's click listener and calls performClick, so the
 * listener picks the next page from the tag. dealRegister and dealLogin turn server result codes
 * into reports, toasts, dialogs and these tagged jumps. setThirdPartyLogin wires the agreement
 * checkbox and the login entries from InitResult, and sends wx/qq login results back into
 * dealLogin, so subclasses must set mOnClickListener before calling it.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.LdReportDataMgr;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.VerifyUtils;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.WxQQLoginListener;
import com.ld.sdk.account.ui.accountview.weight.UserAgreement;
import com.ld.sdk.account.ui.dlg.OutLinkDialog;
import com.ld.sdk.account.ui.dlg.PopupsDialog;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;

/**
 * Subclasses pick a layout by resource name and reuse the navigation, result-handling and
 * third-party-login wiring below.
 */
public class BaseStackView {
    private static final String TAG = BaseStackView.class.getSimpleName();
    public View contentView;
    /**
     * Holds 100 (wx_login) or 102 (qq_login) when that entry is tapped while the agreement is
     * unchecked, so the entry stays known while page 110 is shown.
     */
    public int mQQWxLoginFlagView;
    /**
     * Page-navigation listener that receives the tagged views; onClickListener reads it at click
     * time, but setThirdPartyLogin attaches its current value, so it must be set first.
     */
    public View.OnClickListener mOnClickListener;
    /**
     * Assigned only by setThirdPartyLogin and null when the layout has no
     * register_accept_agreement; the agreement_layout click uses it without a check.
     */
    public CheckBox mAcceptAgreementCheckBox;
    /**
     * Of these, only OPERATE_USER_REGISTER is compared, in dealRegister; every other value takes
     * the immediate tag-80 path there.
     */
    public static final int OPERATE_USER_LOGIN = 0;
    public static final int OPERATE_USER_REGISTER = 1;
    public static final int OPERATE_USER_FAST_REGISTER = 2;
    public static final int OPERATE_PHONE_LOGIN = 3;
    public static final int OPERATE_PHONE_REGISTER = 4;

    /**
     * Set only by the Activity constructor and handed to dealLogin by the wx/qq login callback, so
     * it is null for views built from a plain Context.
     */
    private Activity mActivity;

    /**
     * Inflates no layout: contentView is an empty View, so id lookups find nothing and mActivity
     * stays null.
     */
    public BaseStackView(Context context) {
        contentView = new View(context);

    }

    public BaseStackView(Activity activity, String layoutResName) {
        this.mActivity = activity;
        initView(activity, layoutResName);
    }

    private void initView(Activity activity, String layoutResName) {
        // Inflated with a null parent, so the page can be attached to any container later; the
        // layout id is resolved by name at runtime.
        contentView = LayoutInflater.from(activity).inflate(ResIdManger.getResId(activity, "layout", layoutResName), null);
        FocusHighlightHelper.disableDefaultFocusHighlight(contentView);
        FocusHighlightHelper.keepTabFocusOnEditTexts(contentView);
        FocusHighlightHelper.enableEditTextTabCycle(contentView);
    }

    /**
     * 注册处理
     */
    protected boolean dealRegister(Activity activity, String accountType, int type, int code, String msg, View.OnClickListener listener) {
        // Only 1000 counts as success. Any other code reports and toasts the msg argument as
        // the failure text, and returns false with no navigation.
        if (code == 1000) {
            DataReportMgr.getInstance().regReport("sdk_login_signup", "account", "success", AccountApiImpl.getInstance().getUserId());
            UserAccountMgr.getInstance().saveUserEmpowerStatus(activity, true);
            LdReportDataMgr.getInstance().setRegister(accountType, "账号注册");
        } else {
            DataReportMgr.getInstance().regReport("sdk_login_signup", "account", msg, msg);
            VerifyUtils.toastFailedResult(activity, msg);
            return false;
        }
        // Plain registration waits before jumping; other types jump at once with tag 80.
        if (type == OPERATE_USER_REGISTER) {
            View v = new View(activity);

            // Default delay is 50 ms. bindPhoneReg 0 gives 1500 ms with a toast and tag 80, 1
            // gives tag 106, 2 gives tag 10005; a null InitResult or another value leaves the tag
            // null.
            int time = 50;
            InitResult initResult = AccountApiImpl.getInstance().getInitResult();
            if (initResult != null && initResult.bindPhoneReg == 0) {
                time = 1500;
                LdToastUitl.ToastMessage(activity, "注册成功，即将跳转自动登录");
                v.setTag(80);

            } else if (initResult != null && initResult.bindPhoneReg == 1) {
                v.setTag(106);
            } else if (initResult != null && initResult.bindPhoneReg == 2) {
                v.setTag(10005);
            }
            // Posted on UserAccountMgr's handler; run skips the jump if the activity is finishing,
            // so no page opens over a closing screen.
            UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    v.setOnClickListener(listener);
                    v.performClick();
                }
            }, time);
        } else {
            View v = new View(activity);
            v.setTag(80);
            v.setOnClickListener(listener);
            v.performClick();
        }
        return true;
    }

    /**
     * Returns false for failure codes and for code 2, true once the login has been handled or sent
     * on to another page.
     */
    protected boolean dealLogin(Activity activity, String type, int code, String msg, Session session, View.OnClickListener listener) {
        if (code == 1001 || code == 1002 || code == 1003 || code == 1004 || code == 1006) {
            // errorType selects how the failure is shown; an unknown errorType shows nothing, but
            // the failure is still reported.
            if (session != null && session.errorType != null) {
                if (session.errorType.equals("out_link")) {
                    OutLinkDialog dialog = new OutLinkDialog(activity);
                    dialog.showDialog(session.errorTitle, session.errorMessage);
                } else if (session.errorType.equals("popups")) {
                    PopupsDialog dialog = new PopupsDialog(activity);
                    dialog.showDialog(session.errorTitle, session.errorMessage);
                } else if (session.errorType.equals("toast")) {
                    VerifyUtils.toastFailedResult(activity, msg);
                }
            } else {
                VerifyUtils.toastFailedResult(activity, msg);
            }
            DataReportMgr.getInstance().loginReport("sdk_login_result", type, msg, "");
            return false;
        }
        // Code 2 goes straight to the login callback, with no report and no navigation.
        if (code == 2) {
            UserAccountMgr.getInstance().callbackLogin(code, msg, session);
            return false;
        }
        // Past this point session is dereferenced, so any code other than the failures and 2 needs
        // a non-null session. The signup report uses type itself as the account type name.
        if (session.firstlogin) {
            String accountTypeName;
            if (type.equals("iphone")) {
                accountTypeName = "iphone";
            } else if (type.equals("account")) {
                accountTypeName = "account";
            } else {
                accountTypeName = type;
            }
            DataReportMgr.getInstance().regReport("sdk_login_signup", accountTypeName, "success", session.sessionId);
        }
        // Order matters: forced binding (3005) and phone verification (3004) are checked before
        // mustBindPhone and the success path.
        if (code == 3005) {
            //手机强制绑定手机号
            jumpForceBindPhone(activity, listener);

            return true;
        }
        if (code == 3004) {
            //手机验证
            if (session.mobile != null && !session.mobile.equals("")) {
                jumpForceVerifyPhone(activity, listener);
            } else {
                // With no phone on file, the user must bind one first. isVerifyPhone makes
                // BindPhoneView.resetView set back tag 70, and page 43 sends a successful bind on
                // to verification.
                if (activity instanceof LoginActivity) {
                    activity.finish();
                }
                session.isVerifyPhone = true;
                LoginActivityImpl.startLoginActivityByPageId(activity, 43);
            }
            return true;
        }
        // Only applied inside LoginActivity; page 7777 in BindPhoneView finishes and issues the
        // login callback itself.
        if (session.mustBindPhone && activity instanceof LoginActivity) {//强制绑定手机
            activity.finish();
            LoginActivityImpl.startLoginActivityByPageId(activity, 7777);

            return true;
        }
        // Success: callback with a fixed message, report carrying the sessionId, then notify.
        UserAccountMgr.getInstance().callbackLogin(code, "登录成功", session);
        DataReportMgr.getInstance().loginReport("sdk_login_result", type, "success", session.sessionId);
        VerifyUtils.notifyLoginSuccess(activity, msg);
        return true;

    }


    /**
     * Tag 50 opens the forced phone-binding page through the listener.
     */
    protected void jumpForceBindPhone(Context activity, View.OnClickListener listener) {
        //手机强制绑定
        View v = new View(activity);
        v.setTag(50);
        v.setOnClickListener(listener);
        v.performClick();
    }

    /**
     * Tag 60 opens the phone verification-code page through the listener.
     */
    protected void jumpForceVerifyPhone(Context activity, View.OnClickListener listener) {
        //手机验证码
        View v = new View(activity);
        v.setTag(60);
        v.setOnClickListener(listener);
        v.performClick();
    }


    /**
     * position becomes the tag; the callers here use 100 and 102 for wx/qq login and 110 for the
     * agreement page.
     */
    public void jumpAgreementPage(Context activity, View.OnClickListener listener, int position) {

        View v = new View(activity);
        v.setTag(position);
        v.setOnClickListener(listener);
        v.performClick();

    }

    /**
     * Shared by agreement_layout, wx_login and qq_login, told apart by ids resolved by name on
     * each click.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            final Context context = contentView.getContext();
            if (id == getViewId("agreement_layout")) {
                //用户协议
                mAcceptAgreementCheckBox.setChecked(!mAcceptAgreementCheckBox.isChecked());
                UserAccountMgr.getInstance().setUserEmpowerStatus(mAcceptAgreementCheckBox.isChecked());

            } else if (id == getViewId("wx_login")) {
                // With the agreement accepted, login starts at once (tag 100). Otherwise the
                // choice is kept in mQQWxLoginFlagView and page 110 opens.
                if ((mAcceptAgreementCheckBox != null) && mAcceptAgreementCheckBox.isChecked()) {
                    jumpAgreementPage(context, mOnClickListener, 100);
                } else {
                    mQQWxLoginFlagView = 100;
                    jumpAgreementPage(context, mOnClickListener, 110);
                }
            } else if (id == getViewId("qq_login")) {
                if ((mAcceptAgreementCheckBox != null) && mAcceptAgreementCheckBox.isChecked()) {
                    jumpAgreementPage(context, mOnClickListener, 102);
                } else {
                    mQQWxLoginFlagView = 102;
                    jumpAgreementPage(context, mOnClickListener, 110);
                }
            }
        }
    };

    public void setContactService(final Context context) {
        // The layout must contain contact_service_view; findViewById's result is used without a
        // null check.
        View contactServiceBtn = contentView.findViewById(ResIdManger.getResId(context, "id", "contact_service_view"));
        contactServiceBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InitResult result = AccountApiImpl.getInstance().getInitResult();
                // The help click is reported even when there is no feedback URL to open.
                DataReportMgr.getInstance().loginReport("sdk_login_help", "", "", "");
                if (result != null && result.feedbackUrl != null) {
                    LdUtils.intentBrowser(context, "2", result.feedbackUrl);
                }
            }
        });
    }

    /**
     * Empty hook for subclasses.
     */
    public void agreement() {
    }

    public int getViewId(String id) {
        return ResIdManger.getResId(contentView.getContext(), "id", id);
    }

    public void requestFirstInputFocus() {
        FocusHighlightHelper.requestFirstEditTextFocus(contentView);
    }

    /**
     * Returns null when the name resolves to no view in this layout.
     */
    public View getViewById(String id) {
        return contentView.findViewById(ResIdManger.getResId(contentView.getContext(), "id", id));
    }

    /**
     * 开启抗锯齿功能
     */
    public void setTestViewAntiAlias(TextView tv) {

        tv.getPaint().setAntiAlias(true);
    }

    /**
     * 设置字体加粗
     */
    public void setTextBold(TextView tv) {
        // Fakes bold by stroking the glyph outline with a 0.2-pixel stroke on top of the fill.
        tv.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        tv.getPaint().setStrokeWidth(0.2f);
        tv.getPaint().setAntiAlias(true);

    }

    public void setThirdPartyLogin() {
        final Context context = contentView.getContext();
        TextView tvAgreement = (TextView) getViewById("login_agreement");
        if (tvAgreement != null) {
            UserAgreement.setTextViewColor(tvAgreement);
        }
        // The checkbox is wired for every subclass, before AccountRegisterView returns early.
        mAcceptAgreementCheckBox = (CheckBox) getViewById("register_accept_agreement");
        if (mAcceptAgreementCheckBox != null) {
            // During ad serving the saved consent is not restored, so the checkbox keeps its
            // layout default.
            if (!LdReportDataMgr.getInstance().isAdServing()) {
                mAcceptAgreementCheckBox.setChecked(UserAccountMgr.getInstance().getUserEmpowerStatus(context));
            }
            mAcceptAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    UserAccountMgr.getInstance().setUserEmpowerStatus(isChecked);
                }
            });
        }
        if (this instanceof AccountRegisterView) {
            return;
        }
        InitResult result = AccountApiImpl.getInstance().getInitResult();

        // Non-register layouts must contain wx_login, qq_login and qrcode_login, since these are
        // used without null checks. An entry hidden here gets no listener.
        ImageView wxLogin = (ImageView) getViewById("wx_login");
        if (result != null && result.wxLogin == 1) {
            wxLogin.setOnClickListener(onClickListener);
        } else {
            wxLogin.setVisibility(View.GONE);
        }
        ImageView qqLogin = (ImageView) getViewById("qq_login");

        if (result != null && result.qqLogin == 1) {
            qqLogin.setOnClickListener(onClickListener);
        } else {
            qqLogin.setVisibility(View.GONE);
        }

        ImageView qrcodeLogin = (ImageView) getViewById("qrcode_login");

        // QR login shows only when isQrCode is 1 and LdUtils.isLdPlayer() is true; tag 108 goes to
        // mOnClickListener.
        if (result != null && result.isQrCode == 1) {
            if (LdUtils.isLdPlayer()) {
                qrcodeLogin.setVisibility(View.VISIBLE);
                qrcodeLogin.setTag(108);
                qrcodeLogin.setOnClickListener(mOnClickListener);
            } else {
                if (LdUtils.getLDQVersion(context) >= 49) {
                    qrcodeLogin.setVisibility(View.GONE);
                } else {
                    qrcodeLogin.setVisibility(View.GONE);
                }
            }
        } else {
            qrcodeLogin.setVisibility(View.GONE);
        }


        // Register link is active only in AccountLoginView with accountReg == 1 (tag 105);
        // otherwise it becomes INVISIBLE and keeps its layout space.
        TextView registerView = (TextView) getViewById("register_view");

        if (registerView != null) {
            if (this instanceof AccountLoginView) {
                if (result != null && result.accountReg == 1) {


                    registerView.setTag(105);
                    registerView.setOnClickListener(mOnClickListener);
                    setTestViewAntiAlias(registerView);

                } else {
                    registerView.setVisibility(View.INVISIBLE);

                }
            } else {
                registerView.setVisibility(View.INVISIBLE);


            }
        }

        // wx/qq login results come back through UserAccountMgr and are handled like any other
        // login result.
        UserAccountMgr.getInstance().setQQWXLoginListener(new WxQQLoginListener() {
            @Override
            public void callback(String type, int code, String msg, Session session) {
                dealLogin(mActivity, type, code, msg, session, mOnClickListener);
            }
        });


    }

    /**
     * Clicking the whole row toggles the checkbox, so setThirdPartyLogin must have assigned it
     * first.
     */
    public void setAgreementLayout() {
        LinearLayout agreementLayout = (LinearLayout) getViewById("agreement_layout");
        agreementLayout.setOnClickListener(onClickListener);
    }

    /**
     * Empty lifecycle hook for subclasses.
     */
    public void activityOnDestroy() {
    }
}
