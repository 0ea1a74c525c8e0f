/*
 * Base for the SDK's login and register pages: it inflates a layout chosen by resource name and
 * resolves child views by string id at runtime. Server result codes become navigation by creating
 * a throwaway View, tagging it with a number and clicking it through a caller-supplied listener,
 * so that listener's tag handling decides which page opens. setThirdPartyLogin wires the agreement
 * checkbox and the WeChat, QQ, QR-code and register entries from InitResult flags. It also routes
 * QQ and WeChat results back into handleLoginResult. The checkbox and mQQWxLoginFlagView are
 * shared between that setup and loginTypeClickListener.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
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
import com.ld.sdk.report.DataReportMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.WxQQLoginListener;
import com.ld.sdk.account.ui.accountview.weight.UserAgreement;
import com.ld.sdk.account.ui.dlg.GoHandleDialog;
import com.ld.sdk.account.ui.dlg.TextAlertDialog;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

/**
 * 登陆等页面的父类
 */
public class LoginBaseView {
    /**
     * Set only by the Activity constructor; the Context constructor leaves it null, and the QQ/WX
     * callback passes this field to handleLoginResult.
     */
    private Activity activity;
    /**
     * Either the inflated layout or an empty placeholder View; every view lookup in this class
     * goes through it.
     */
    public View contentView;
    /**
     * Of these operate types, only OPERATE_USER_REGISTER is compared in this class; any other
     * value takes the immediate tag-80 branch of handleRegisterResult.
     */
    public static final int OPERATE_USER_LOGIN = 0;
    public static final int OPERATE_USER_REGISTER = 1;
    public static final int OPERATE_USER_FAST_REGISTER = 2;
    public static final int OPERATE_PHONE_LOGIN = 3;
    public static final int OPERATE_PHONE_REGISTER = 4;
    /**
     * Receives every synthetic tagged click built here (80, 106, 10005, 50, 60, 100, 102, 110) and
     * is set on the QR-code (108) and register (105) views; it must be assigned before
     * setThirdPartyLogin, which copies its current value onto those views.
     */
    public View.OnClickListener mOnClickListener;
    /**
     * Holds 100 for WeChat or 102 for QQ when that entry is tapped without the agreement accepted,
     * just before tag 110 is clicked; this class never reads it back.
     */
    public int mQQWxLoginFlagView;
    public CheckBox mAcceptAgreementCheckBox;

    /**
     * Builds no layout, so getViewById finds nothing and the activity field stays null.
     */
    public LoginBaseView(Context context) {
        contentView = new View(context);
    }

    public LoginBaseView(Activity activity, String contentViewName) {
        this.activity = activity;
        initContentView(activity, contentViewName);
    }

    /**
     * With a null parent, LayoutInflater ignores the root's layout_* attributes; the focus helpers
     * then adjust focus highlighting and Tab movement between the inputs.
     */
    private void initContentView(Activity activity, String contentViewName) {
        int layoutId = ResIdManger.getResId(activity, "layout", contentViewName);
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(layoutId, null);
        FocusHighlightHelper.disableDefaultFocusHighlight(contentView);
        FocusHighlightHelper.keepTabFocusOnEditTexts(contentView);
        FocusHighlightHelper.enableEditTextTabCycle(contentView);
    }

    /**
     * State 1000 is the only success. Any other state reports msg as both reason and detail, shows
     * it as a toast and returns false with no navigation. On success the agreement consent is
     * saved as accepted before the next page is chosen.
     */
    protected boolean handleRegisterResult(final Activity activity, String operate, int operateType, int state, String msg, final View.OnClickListener onClickListener) {
        if (state != 1000) {
            DataReportMgr.getInstance().regReport("sdk_login_signup", "account", msg, msg);
            VerifyUtils.toastFailedResult(activity, msg);
            return false;
        }
        String userId = AccountApiImpl.getInstance().getUserId();
        DataReportMgr.getInstance().regReport("sdk_login_signup", "account", "success", userId);
        UserAccountMgr.getInstance().saveUserEmpowerStatus(activity, true);
        LdReportDataMgr.getInstance().setRegister(operate, "账号注册");
        // For plain account registration, the next page comes from initResult.bindPhoneReg: 0
        // gives tag 80 after a toast and 1500 ms, 1 gives 106, 2 gives 10005. Other values or a
        // null InitResult leave the tag unset and still click after 50 ms.
        if (operateType == OPERATE_USER_REGISTER) {
            final View second = new View(activity);
            int delay = 50;
            InitResult initResult = AccountApiImpl.getInstance().getInitResult();
            if (initResult != null && initResult.bindPhoneReg == 0) {
                msg = "注册成功，即将跳转自动登录";
                LdToastUitl.ToastMessage(activity, msg);
                second.setTag(80);
                delay = 1500;
            } else if (initResult != null && initResult.bindPhoneReg == 1) {
                second.setTag(106);
            } else if (initResult != null && initResult.bindPhoneReg == 2) {
                second.setTag(10005);
            }
            // The activity can close during the delay, so the listener is attached and clicked
            // only if it is not finishing.
            UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        second.setOnClickListener(onClickListener);
                        second.performClick();
                    }
                }
            }, delay);
        } else {
            // Other operate types go straight to tag 80 without a delay.
            View second = new View(activity);
            second.setTag(80);
            second.setOnClickListener(onClickListener);
            second.performClick();
        }
        return true;
    }

    /**
     * 登陆过程返回的处理过程
     */
    protected boolean handleLoginResult(Activity activity, String loginMode, int state, String msg, Session session,
                                        View.OnClickListener onClickListener) {
        // 1005 is not in this error set. errorType picks the presentation: out_link and popups
        // show dialogs with the server's title and message, while toast or a missing errorType
        // shows msg. An unrecognised errorType shows nothing, but the failure is still reported.
        if (state == 1001 || state == 1002 || state == 1003 ||
                state == 1004 || state == 1006) {
            if (session == null || session.errorType == null) {
                VerifyUtils.toastFailedResult(activity, msg);
            } else if (session.errorType.equals("out_link")) {
                GoHandleDialog dialog = new GoHandleDialog(activity);
                dialog.showDialog(session.errorTitle, session.errorMessage);
            } else if (session.errorType.equals("popups")) {
                TextAlertDialog dialog = new TextAlertDialog(activity);
                dialog.showDialog(session.errorTitle, session.errorMessage);
            } else if (session.errorType.equals("toast")) {
                VerifyUtils.toastFailedResult(activity, msg);
            }
            DataReportMgr.getInstance().loginReport("sdk_login_result", loginMode, msg, "");
            return false;
        } else if (state == 2) {
            UserAccountMgr.getInstance().callbackLogin(state, msg, session);
            return false;
        } else {
            // Every other state counts as a login, so session must be non-null from here on.
            if (session.firstlogin) {
                // Traced through, mode equals loginMode in each branch: "iphone" stays "iphone",
                // "account" stays "account" and, for example, "qq" stays "qq".
                String mode = "iphone";
                if (!loginMode.equals("iphone")) {
                    mode = "account";
                    if (!loginMode.equals("account")) {
                        mode = loginMode;
                    }
                }
                DataReportMgr.getInstance().regReport("sdk_login_signup", mode, "success", session.sessionId);
            }
            // 3005 opens the tag-50 page without calling back the login result.
            if (state == 3005) {
                jumpAfterLogin(activity, onClickListener);
                return true;
            } else if (state == 3004) {
                //判断是否有手机号
                if (session.mobile == null || session.mobile.equals("")) {
                    if ((activity instanceof LoginActivity)) {
                        activity.finish();
                    }
                    session.isVerifyPhone = true;
                    LoginActivityImpl.startLoginActivityByPageId(activity, 43);
                } else {
                    jumpToSecondaryPage(activity, onClickListener);
                }
                return true;
            } else if (session.mustBindPhone && (activity instanceof LoginActivity)) {
                activity.finish();
                LoginActivityImpl.startLoginActivityByPageId(activity, 7777);
                return true;
            }
            // The callback gets a fixed success message, while the server's msg is used only for
            // the on-screen notice.
            UserAccountMgr.getInstance().callbackLogin(state, "登录成功", session);
            DataReportMgr.getInstance().loginReport("sdk_login_result", loginMode, "success", session.sessionId);
            VerifyUtils.notifyLoginSuccess(activity, msg);
            return true;
        }
    }

    /**
     * Same synthetic-click pattern as the other jumps: the tag alone tells the listener which page
     * to show.
     */
    protected void jumpAfterLogin(Context context, View.OnClickListener onClickListener) {
        View view = new View(context);
        view.setTag(50);
        view.setOnClickListener(onClickListener);
        view.performClick();
    }

    /**
     * 跳转到手机号二次绑定页
     */
    protected void jumpToSecondaryPage(Context context, View.OnClickListener onClickListener) {
        View view = new View(context);
        view.setTag(60);
        view.setOnClickListener(onClickListener);
        view.performClick();
    }

    /**
     * 跳转到协议页
     */
    public void jumpAgreementPage(Context context, View.OnClickListener onClickListener, int tag) {
        View view = new View(context);
        view.setTag(tag);
        view.setOnClickListener(onClickListener);
        view.performClick();
    }

    /**
     * The result of findViewById is used directly, so the layout must contain
     * contact_service_view. The help click is reported even when no feedback URL exists, and in
     * that case nothing opens.
     */
    public void setContactService(final Context context) {
        int contactId = ResIdManger.getResId(context, "id", "contact_service_view");
        contentView.findViewById(contactId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitResult initResult = AccountApiImpl.getInstance().getInitResult();
                DataReportMgr.getInstance().loginReport("sdk_login_help", "", "", "");
                if (initResult == null || initResult.feedbackUrl == null) {
                    return;
                }
                LdUtils.intentBrowser(context, "2", initResult.feedbackUrl);
            }
        });
    }

    /**
     * 获取资源的viewId
     *
     * @param id 资源的字符串id
     */
    public int getViewId(String id) {
        return ResIdManger.getResId(contentView.getContext(), "id", id);
    }

    /**
     * 请求第一个输入框获得焦点
     */
    public void requestFirstInputFocus() {
        FocusHighlightHelper.requestFirstEditTextFocus(contentView);
    }

    /**
     * 获取资源的view
     *
     * @param id 资源的字符串id
     */
    public View getViewById(String id) {
        // Callers here null-check the agreement text, checkbox and register entry. They do not
        // check wx_login, qq_login, qrcode_login or agreement_layout, so those must exist in the
        // layout.
        return contentView.findViewById(ResIdManger.getResId(contentView.getContext(), "id", id));
    }

    public void setTestViewAntiAlias(TextView textView) {
        textView.getPaint().setAntiAlias(true);
    }

    /**
     * Fill-and-stroke with a 0.2 stroke thickens glyphs into a faux bold without changing the
     * typeface.
     */
    public void setTextBold(TextView textView) {
        TextPaint tp = textView.getPaint();
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setStrokeWidth(0.2f);
        tp.setAntiAlias(true);
    }

    /**
     * 设置第三方登录方式显示，以及绑定点击事件
     * 子类需要自己做判断
     */
    public void setThirdPartyLogin() {
        Context context = contentView.getContext();
        //设置协议文字颜色
        TextView agreement = (TextView) getViewById("login_agreement");
        if (agreement != null) {
            UserAgreement.setTextViewColor(agreement);
        }
        mAcceptAgreementCheckBox = (CheckBox) getViewById("register_accept_agreement");
        if (mAcceptAgreementCheckBox != null) {
            // While ad serving is active, the checkbox keeps its layout default instead of the
            // stored consent; either way, later toggles write the new state back.
            if (!LdReportDataMgr.getInstance().isAdServing()) {
                mAcceptAgreementCheckBox.setChecked(UserAccountMgr.getInstance().getUserEmpowerStatus(context));
            }
            mAcceptAgreementCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    UserAccountMgr.getInstance().setUserEmpowerStatus(isChecked);
                }
            });
        }
        // The register page needs only the agreement setup, so it skips the third-party entries
        // and the QQ/WX listener.
        if ((Object) this instanceof AccountRegisterView) {
            return;
        }
        //其他登录方式
        InitResult initResult = AccountApiImpl.getInstance().getInitResult();
        ImageView wx = (ImageView) getViewById("wx_login");
        if (initResult != null && initResult.wxLogin == 1) {
            wx.setOnClickListener(loginTypeClickListener);
        } else {
            wx.setVisibility(View.GONE);
        }
        ImageView qq = (ImageView) getViewById("qq_login");
        if (initResult != null && initResult.qqLogin == 1) {
            qq.setOnClickListener(loginTypeClickListener);
        } else {
            qq.setVisibility(View.GONE);
        }
        ImageView qrcode = (ImageView) getViewById("qrcode_login");
        // The QR entry appears only on LdPlayer, with tag 108; both other branches hide it.
        if (initResult != null && initResult.isQrCode == 1) {
            if (LdUtils.isLdPlayer()) {
                qrcode.setVisibility(View.VISIBLE);
                qrcode.setTag(108);
                qrcode.setOnClickListener(mOnClickListener);
            } else if (LdUtils.getLDQVersion(context) >= 49L) {
                qrcode.setVisibility(View.GONE);
            } else {
                qrcode.setVisibility(View.GONE);
            }
        } else {
            qrcode.setVisibility(View.GONE);
        }
        TextView tv = (TextView) getViewById("register_view");
        if (tv != null) {
            // INVISIBLE keeps the link's space in the layout. Only LoginView with accountReg == 1
            // shows it, with tag 105.
            if (this instanceof LoginView) {
                if (initResult != null && initResult.accountReg == 1) {
                    tv.setTag(105);
                    tv.setOnClickListener(mOnClickListener);
                    setTestViewAntiAlias(tv);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
        // The callback reads mOnClickListener when it fires, not when it is registered.
        UserAccountMgr.getInstance().setQQWXLoginListener(new WxQQLoginListener() {
            @Override
            public void callback(String loginMode, int status, String msg, Session session) {
                handleLoginResult(activity, loginMode, status, msg, session, mOnClickListener);
            }
        });
    }

    /**
     * 设置微信和QQ登录之前的用户协议信息
     */
    public void setAgreementLayout() {
        // A tap anywhere on the row toggles the checkbox through loginTypeClickListener.
        final LinearLayout agreementLayout = (LinearLayout) getViewById("agreement_layout");
        agreementLayout.setOnClickListener(loginTypeClickListener);
    }

    /**
     * 微信和QQ登录Listener
     */
    private View.OnClickListener loginTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ids are resolved by name on each click and compared against the clicked view's id.
            int id = view.getId();
            Context context = contentView.getContext();
            if (id == getViewId("agreement_layout")) {
                // This branch uses the checkbox without a null check, so agreement_layout needs
                // register_accept_agreement in the same layout. setChecked also fires the change
                // listener, which stores the same status.
                boolean status = mAcceptAgreementCheckBox.isChecked();
                mAcceptAgreementCheckBox.setChecked(!status);
                UserAccountMgr.getInstance().setUserEmpowerStatus(mAcceptAgreementCheckBox.isChecked());
            } else if (id == getViewId("wx_login")) {
                // With the agreement accepted, tag 100 starts WeChat login directly. Otherwise
                // WeChat is remembered and tag 110 opens the agreement page.
                if (mAcceptAgreementCheckBox != null && mAcceptAgreementCheckBox.isChecked()) {
                    //微信登录标示
                    jumpAgreementPage(context, mOnClickListener, 100);
                } else {
                    mQQWxLoginFlagView = 100;
                    jumpAgreementPage(context, mOnClickListener, 110);                }
            } else if (id == getViewId("qq_login")) {
                // Mirrors the WeChat branch: tag 102 when accepted, otherwise remember 102 and
                // open 110.
                if (mAcceptAgreementCheckBox != null && mAcceptAgreementCheckBox.isChecked()) {
                    //QQ登录标示
                    jumpAgreementPage(context, mOnClickListener, 102);
                } else {
                    //微信QQ登录标示
                    mQQWxLoginFlagView = 102;
                    jumpAgreementPage(context, mOnClickListener, 110);                }
            }
        }
    };

    /**
     * Empty here, so a page gets destroy-time behaviour only by overriding it.
     */
    public void activityOnDestroy() {
    }

    /**
     * Empty here, so it does nothing unless overridden.
     */
    public void agreement() {
    }

}
