/*
 * Drives a login activity through a single FrameLayout container that shows one stack view at a
 * time. onCreate either handles a page id carried in the launching intent or picks the auto-login
 * or normal login view. Every page change, whether it comes from a child view's click, an intent
 * extra or a key press, becomes an Integer page id on a View tag and goes through onClick,
 * safeIntentPage and the intentPage switch. Most views are created on first use and cached in
 * fields, and replaceView keeps currentView matching what is on screen. Activity results and
 * permission callbacks continue the picture-picking, third-party and authorization flows started
 * here, and the resource, asset and class loader hooks prefer those that PluginManager supplies.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.ui.stackview.AccountCompleteView;
import com.ld.sdk.account.ui.stackview.AccountFastRegisterView;
import com.ld.sdk.account.ui.stackview.AccountLoginView;
import com.ld.sdk.account.ui.stackview.AccountRegisterView;
import com.ld.sdk.account.ui.stackview.AgreementAgreeView;
import com.ld.sdk.account.ui.stackview.AgreementView;
import com.ld.sdk.account.ui.stackview.AutoLoginView;
import com.ld.sdk.account.ui.stackview.BaseLoginView;
import com.ld.sdk.account.ui.stackview.BaseStackView;
import com.ld.sdk.account.ui.stackview.BindPhoneView;
import com.ld.sdk.account.ui.stackview.ForgetPasswordView;
import com.ld.sdk.account.ui.stackview.GameUpdateView;
import com.ld.sdk.account.ui.stackview.OperateSuccessView;
import com.ld.sdk.account.ui.stackview.PhoneLoginView;
import com.ld.sdk.account.ui.stackview.ScanCodeLoginView;
import com.ld.sdk.account.ui.stackview.VerifyPhoneView;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.PermissionUtils;
import com.ld.sdk.report.DataReportMgr;

/**
 * Receives the host activity's callbacks through ActivityImpl and is also the click listener
 * handed to every view it builds, so views request navigation by passing back a View tagged with a
 * page id.
 */
public class LoginActivityImpl implements ActivityImpl, View.OnClickListener {

    private static final String TAG = "LoginActivityImpl";
    /**
     * Intent extra key for the page id; jumpLauncherPageId defaults it to OPERATE_UNKNOWN, so an
     * intent without it starts the normal login flow.
     */
    private static final String TAG_PAGE_ID = "pageId";
    /**
     * Intent extra key for the URL that agreement pages receive; a missing value is stored as an
     * empty string.
     */
    private static final String TAG_URL = "url";
    /**
     * Page and operation ids: each is set as an Integer tag on a View and matched by intentPage,
     * and startLoginActivityByPageId also uses them as request codes, so the values must stay
     * distinct.
     */
    public final static int OPERATE_SWITCH_ACCOUNT = 1;//切换账号
    public final static int OPERATE_IS_AUTO_LOGIN = 2;//判断是否启动自动登录
    public final static int OPERATE_JUMP_FORGET_PASSWORD = 4;//跳转至忘记密码
    public final static int OPERATE_ACCOUNT_LOGIN = 5;// 邮箱登录
    public final static int OPERATE_ACCOUNT_REGISTER = 10; // 账号注册
    public final static int OPERATE_JUMP_ACCOUNT_LOGIN = 11;// 跳转至邮箱登录
    public final static int OPERATE_GET_CODE = 12;// 获取验证码
    public final static int OPERATE_ACCOUNT_FAST_REGISTER = 25;// 账号快速注册
    public final static int OPERATE_JUMP_FAST_ACCOUNT_REGISTER = 24;// 跳转快速注册
    public final static int OPERATE_JUMP_ACCOUNT_BIND_PHONE = 26;// 跳转绑定手机号码
    public final static int OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_FORCE = 50;//跳转强制绑定手机号码//普通登录自动登录强制绑定手机号码跳转
    public final static int OPERATE_JUMP_ACCOUNT_VERIFY_PHONE_FROM_FORCE = 60;//普通登录自动登录验证旧手机号
    public final static int OPERATE_JUMP_ACCOUNT_VERIFY_PHONE_BACK = 70;//验证提交失败
    public final static int OPERATE_JUMP_REG_COMPLETE = 80;// 注册完成
    /**
     * Also used as the request code of the image picker and matched again in onActivityResult.
     */
    public final static int OPERATE_CHOSE_PIC = 10001;// QQ客服选择照片
    public final static int OPERATE_GET_PHONE_STATE = 10002;// 获取Imei权限
    public final static int OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_OUTSIDE = 42;//跳转绑定手机号码 来自外部判断
    public final static int OPERATE_JUMP_ACCOUNT_UNBIND_PHONE_FROM_OUTSIDE = 43;//跳转解绑手机号码 来自外部判断
    public final static int OPERATE_JUMP_FORGET_PASSWORD_FROM_OUTSIDE = 41;//跳转至忘记密码 来自外部判断
    public final static int OPERATE_JUMP_FINISH_ACTIVITY = 40;// 跳转结束
    public final static int OPERATE_JUMP_WX_LOGIN = 100;//跳转微信登录
    public final static int OPERATE_JUMP_QQ_LOGIN = 102;//跳转qq登录
    public final static int OPERATE_JUMP_QQ_WX_AUTO_LOGIN = 103;//qq微信绑定自动登录
    public final static int OPERATE_JUMP_QQ_WX_AUTO_LOGIN_FAIL = 104;//qq微信绑定自动登录失败
    public final static int OPERATE_JUMP_REGISTER = 105;// 跳转注册页面
    public final static int OPERATE_REGISTER_COMPLETE_BIND_PHONE = 106;//QQ微信登录成功进入注册输入点击完成时
    public final static int OPERATE_APP_AUTH_LOGIN = 107;//应用授权登录
    public final static int OPERATE_SCAN_CODE_LOGIN_PAGE = 108;//扫码登录
    public final static int OPERATE_PHONE_CODE_LOGIN_PAGE = 109;//手机验证码登录
    public final static int OPERATE_AUTO_LOGIN_FAIL = 115;///自动登录失败

    public final static int OPERATE_PHONE_AGREE_AGREEMENT_PAGE = 110;//点击立即登录
    public final static int OPERATE_PHONE_AGREE_AGREEMENT = 111;//确定已阅读并同意协议
    public final static int OPERATE_PHONE_DISAGREE_AGREEMENT = 112;//取消阅读此协议
    public final static int OPERATE_GAME_UPDATE = 113;//游戏检测更新

    public final static int OPERATE_JUMP_PHONE_VERIFY_LOGIN = 90;//跳转至验证后更换手机号码登录//注：手机登录时的跳转

    /**
     * Request code for the external authorization activity; intentPage has no case for it, and
     * only onActivityResult matches it.
     */
    public final static int OPERATE_LDQ_LOGIN_INFO = 6666;//雷电圈拉起授权登录

    public final static int OPERATE_JUMP_PHONE_REGISTER = 8;//手机注册
    public final static int OPERATE_JUMP_ACCOUNT_AGREEMENT = 33; // 跳转至用户协议
    public final static int OPERATE_JUMP_ACCOUNT_PRIVACY = 35; // 跳转至隐私协议
    public final static int OPERATE_JUMP_ACCOUNT_COMPLETE = 31; // 跳转至完善信息

    public final static int OPERATE_REAL_NAME_ADD = 21;//实名信息添加
    public final static int OPERATE_JUMP_CHILD_INFO = 37;// 跳转至防沉迷
    public final static int OPERATE_SHARE_DETAILED_LIST = 36;// 共享扩展

    public final static int OPERATE_SHOW_LOGIN_REAL_NAME = 23;// 跳转登录实名

    // 注册成功后，判断应用是否需要绑定手机
    public final static int OPERATE_REG_BING_PHONE_FORCE = 10005;//注册时有几秒倒计时且绑定手机号码不能取消
    public final static int OPERATE_FORCE_BINDING_PHONE = 7777; //强制绑定手机号
    public final static int OPERATE_MODIFY_SUCCESS_PAGE = 10004;//修改成功回调
    /**
     * Handled only in jumpLauncherPageId, where it makes the window transparent and registers the
     * activity without showing any view.
     */
    public final static int OPERATE_CREATE_ACTIVITY = 10006;//activity 创建
    public final static int OPERATE_FAST_REG_BING_PHONE = 10003;//快速注册完成
    /**
     * Default page id when the intent carries none.
     */
    public final static int OPERATE_UNKNOWN = -1;

    /**
     * Host activity, set first in onCreate; every view and dialog here is built against it.
     */
    private Activity mActivity;
    /**
     * Cached login page; returnLoginView and several cases create it on demand and reuse it, and
     * onDestroy forwards the destroy event to it.
     */
    private BaseLoginView baseLoginView;
    private AutoLoginView autoLoginView;
    private AccountRegisterView accountRegisterView;
    private AccountFastRegisterView accountFastRegisterView;
    private ForgetPasswordView forgetPasswordView;
    private BindPhoneView bindPhoneView;
    /**
     * The only parent for the visible stack view; replaceView empties it before each add.
     */
    private FrameLayout containerView;
    /**
     * Page last placed by replaceView; onBackPressed, onKeyDown, onTouchEvent and onActivityResult
     * branch on its type. It stays null until the first replaceView, which the agreement case uses
     * to tell that it was opened with no page behind it.
     */
    private BaseStackView currentView;
    private GameUpdateView gameUpdateView;
    /**
     * Blank page shown for the real-name id, created once on first use.
     */
    private BaseStackView emptyView;

    /**
     * URL from the latest launching intent, passed to agreement pages.
     */
    private String mUrl;

    private AccountCompleteView accountCompleteView;
    private VerifyPhoneView verifyPhoneView;

    private AgreementView agreementView;
    private AgreementAgreeView agreementAgreeView;

    private PhoneLoginView phoneLoginView;
    private ScanCodeLoginView scanCodeLoginView;
    /**
     * Set when storage permission has to be requested before picking a picture, so the permission
     * result resumes chosePic instead of the normal storage flow.
     */
    private boolean isQQkefuJump;
    /**
     * Page to return to after the consent page; written only while empty and cleared on agree or
     * disagree.
     */
    private BaseStackView oldView;
    /**
     * Marks that the page came from an intent page id; isAutoLogin resets it.
     */
    private boolean mJumpPage = false;

    /**
     * Makes the window half-transparent black and fullscreen and installs the container first,
     * because jumpLauncherPageId may already place a view. When the intent names a page, that page
     * is handled and the rest is skipped. Otherwise the status flag that onDestroy sets back to
     * true is cleared, the first view is chosen and the activity is registered with
     * UserAccountMgr.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        mActivity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#80000000"));
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        containerView = new FrameLayout(activity);
        FocusHighlightHelper.disableDefaultFocusHighlight(containerView);
        mActivity.setContentView(containerView);

        // On this early return setLoginActivity runs only through the OPERATE_CREATE_ACTIVITY
        // branch of jumpLauncherPageId.
        if (jumpLauncherPageId(mActivity.getIntent())) {
            return;
        }

        UserAccountMgr.getInstance().setLoginActivityStatus(false);
        isAutoLogin();
        UserAccountMgr.getInstance().setLoginActivity(activity);
    }

    /**
     * A new intent to the running activity switches page in place when it carries a page id;
     * without one it is ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        jumpLauncherPageId(intent);
    }

    @Override
    public void onRestart() {
    }

    /**
     * For two specific game ids, when nobody is logged in and LdUtils.isLdPlayer is false, the
     * login activity is started again 500 ms after it stops. FLAG_ACTIVITY_NEW_TASK is added
     * because the context from UserAccountMgr is not necessarily an Activity, and a null context
     * skips the restart.
     */
    @Override
    public void onStop() {
        String gameId = AccountApiImpl.getInstance().getGameId();
        if (!AccountApiImpl.getInstance().isLogin() && !LdUtils.isLdPlayer()
                && ("2124".equals(gameId) || "2152".equals(gameId))) {
            UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context ctx = UserAccountMgr.getInstance().getContext();
                    if (ctx != null) {
                        Intent intent = new Intent(ctx, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    }
                }
            }, 500);
        }
        Log.d("AccountMgr", "onStop()");
    }

    @Override
    public void onStart() {
        Log.d("AccountMgr", "onStart()");
    }

    /**
     * Chooses the first page. Auto-login needs no current login and a session, plus either empower
     * status or a cloud game or cloud phone; the session also needs autoLogin == 1 unless the
     * device is cloud or a switch-account name is pending. Example: an ordinary device with
     * empower status true, a session with autoLogin 0 and no switch name gets BaseLoginView.
     */
    private void isAutoLogin() {
        mJumpPage = false;
        DataReportMgr.getInstance().init(mActivity.getApplication());
        Session session = AccountApiImpl.getInstance().getCurSession();
        String switchName = UserAccountMgr.getInstance().getSwitchAccountsUserName();
        boolean isYunGame = UserAccountMgr.getInstance().isYunGame();
        boolean isYunLdPhone = LdUtils.isLdYunPhone();
        //所有的非本地登录都需要自动登录功能
        if ((UserAccountMgr.getInstance().getUserEmpowerStatus(mActivity)
                || isYunGame || isYunLdPhone)
                && (session != null && (session.autoLogin == 1 || isYunGame || isYunLdPhone || switchName != null))
                && !AccountApiImpl.getInstance().isLogin()) {
            autoLoginView = new AutoLoginView(mActivity, false, this);
            replaceView(autoLoginView);
        } else {
            baseLoginView = new BaseLoginView(mActivity, this);
            replaceView(baseLoginView);
        }
    }

    /**
     * The phone-state result always goes on to request storage permission and reports the choice.
     * The storage result either resumes picture picking or reports the choice, tells LdSdkManger
     * the permission flow is over and finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtils.PHONE_PERMISSION_REQUEST) {
            PermissionUtils.getSDCardPermission(mActivity);
            // grantResults[0] == 0 is PERMISSION_GRANTED; an empty array, as for an interrupted
            // request, counts as denied.
            if (grantResults.length != 0 && grantResults[0] == 0) {
                DataReportMgr.getInstance().reportClick("Imei权限-同意");
            } else {
                DataReportMgr.getInstance().reportClick("Imei权限-不同意");
            }
        } else if (requestCode == PermissionUtils.SDCARD_PERMISSION_REQUEST) {
            if (isQQkefuJump) {//手动跳至QQ客服
                // Rechecks the permission instead of reading grantResults. On denial a failure
                // broadcast is sent, which also finishes the activity.
                if (PermissionUtils.checkStoragePermission(mActivity)) {
                    chosePic();
                } else {
                    sendChosePicBroadcast(false, "");
                }
                return;
            }
            if (grantResults.length != 0 && grantResults[0] == 0) {
                DataReportMgr.getInstance().reportClick("存储权限-同意");
            } else {
                DataReportMgr.getInstance().reportClick("存储权限-不同意");
            }
            LdSdkManger.getInstance().onResultPhoneStatePermissions();
            mActivity.finish();
        }
        // Reached on every path except the picture-picking branch, which returns above.
        isQQkefuJump = false;
    }

    /**
     * 按pageId启动登录页
     */
    public static boolean startLoginActivityByPageId(Activity activity, String url, int pageId) {
        // The page id is also the request code, so any result reaches the caller's
        // onActivityResult under that same id. The launched activity reads both extras in
        // jumpLauncherPageId, and a failure to start is only printed.
        try {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra(TAG_PAGE_ID, pageId);
            intent.putExtra(TAG_URL, url);
            activity.startActivityForResult(intent, pageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same launch with an empty URL.
     */
    public static boolean startLoginActivityByPageId(Activity activity, int pageId) {
        return startLoginActivityByPageId(activity, "", pageId);
    }

    /**
     * Hands an outcome back to the activity that started this one: status and desc always go back
     * under RESULT_OK, and the activity then finishes.
     */
    public static void resultToActivity(Activity activity, int status, String message) {
        Intent intent = new Intent();
        intent.putExtra("status", status);
        intent.putExtra("desc", message);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Lets the login page release its resources, drops the report trace id and sets the status
     * flag that onCreate cleared.
     */
    @Override
    public void onDestroy() {
        Log.d("AccountMgr", "onDestroy()");
        if (baseLoginView != null) baseLoginView.activityOnDestroy();
        DataReportMgr.getInstance().clearTraceId();
        UserAccountMgr.getInstance().setLoginActivityStatus(true);
    }

    /**
     * Forwards resume and pause to the report manager, which tracks time on this activity.
     */
    @Override
    public void onResume() {
        LdReportDataMgr.getInstance().activityResume(mActivity);
    }

    @Override
    public void onPause() {
        LdReportDataMgr.getInstance().activityPause(mActivity);
    }

    /**
     * Reads pageId and url and acts on them. Returns false when the intent or activity is missing,
     * no page id is present or handling throws, which lets onCreate fall back to the normal start.
     * Three ids act without showing a page: the transparent host, picture picking and phone-state
     * permission. Every other id goes through onClick, the same path child views use.
     */
    private boolean jumpLauncherPageId(Intent intent) {
        if (intent == null || !isActivityAlive()) {
            return false;
        }

        try {
            int pageId = intent.getIntExtra(TAG_PAGE_ID, OPERATE_UNKNOWN);
            mUrl = intent.getStringExtra(TAG_URL);
            // Stored even when no page id follows, so a later agreement page never receives null.
            if (mUrl == null) {
                mUrl = "";
            }
            if (pageId == OPERATE_UNKNOWN) {
                return false;
            }

            if (pageId == OPERATE_CREATE_ACTIVITY) {
                mActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                UserAccountMgr.getInstance().setLoginActivity(mActivity);
                return true;
            } else if (pageId == OPERATE_CHOSE_PIC) {//选择照片
                chosePic();
                return true;
            } else if (pageId == OPERATE_GET_PHONE_STATE) {
                PermissionUtils.getPhoneStatusPermission(mActivity);
                return true;
            }
            // Only the outside bind-phone entry can be closed by touching outside the window.
            if (pageId == OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_OUTSIDE) {
                mActivity.setFinishOnTouchOutside(true);
            }

            mJumpPage = true;
            // A throwaway View carries the id, since onClick reads only the tag.
            View view = new View(mActivity);
            view.setTag(pageId);
            onClick(view);
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "jumpLauncherPageId failed", throwable);
            return false;
        }
    }

    /**
     * Swaps the visible page and ignores a view without content or a missing container. The
     * content view is detached from any old parent first, because addView throws when a child
     * already has one. FrameLayout params are kept, other params have their width and height
     * copied, and missing params become wrap-content; gravity is always CENTER. Example: a view
     * with 600x400 LinearLayout params gets new 600x400 FrameLayout params, centered.
     */
    private void replaceView(BaseStackView view) {
        if (view == null || view.contentView == null || containerView == null) {
            Log.w(TAG, "replaceView skipped because target view is invalid");
            return;
        }

        // Calls isCurrentPageShow on the cached scan view when it is the page on screen, before
        // anything is swapped.
        if (currentView instanceof ScanCodeLoginView && scanCodeLoginView != null) {
            scanCodeLoginView.isCurrentPageShow();
        }
        View contentView = view.contentView;
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        containerView.removeAllViews();
        FrameLayout.LayoutParams layoutParams;
        if (contentView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        } else if (contentView.getLayoutParams() != null) {
            ViewGroup.LayoutParams src = contentView.getLayoutParams();
            layoutParams = new FrameLayout.LayoutParams(src.width, src.height);
        } else {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.gravity = Gravity.CENTER;
        contentView.setLayoutParams(layoutParams);
        containerView.addView(contentView);
        // currentView changes only after the add, so a skipped replace leaves it pointing at the
        // page still shown.
        currentView = view;
        view.requestFirstInputFocus();
    }

    /**
     * Single entry for navigation: only Integer tags are accepted, and nothing runs once the
     * activity is finishing or destroyed.
     */
    @Override
    public void onClick(View v) {
        if (v == null || !(v.getTag() instanceof Integer) || !isActivityAlive()) {
            return;
        }
        int pageId = (int) v.getTag();
        safeIntentPage(mActivity, pageId, v);
    }

    /**
     * Any throwable from a page switch is logged and, while the activity is alive, the login page
     * is shown in its place.
     */
    private void safeIntentPage(Activity activity, int pageId, View v) {
        try {
            intentPage(activity, pageId, v);
        } catch (Throwable throwable) {
            Log.w(TAG, "intentPage failed, page=" + pageId, throwable);
            if (isActivityAlive()) {
                returnLoginView();
            }
        }
    }

    /**
     * Dispatches a page id. Most cases reuse a cached view, reset it and show it; forget password,
     * game update, operate success and agreement build a new instance each time. Ids with no case
     * leave the screen unchanged.
     */
    private void intentPage(Activity activity, int pageId, View v) {
        switch (pageId) {
            case OPERATE_SWITCH_ACCOUNT://切换账号
                if (autoLoginView != null) {
                    autoLoginView.switchAccount();
                }
                FunnelUtils.onFunnel(80021, "click");
                break;
            case OPERATE_IS_AUTO_LOGIN:
                isAutoLogin();
                break;
            case OPERATE_JUMP_FORGET_PASSWORD://跳转至忘记密码
                forgetPasswordView = new ForgetPasswordView(activity, this);
                forgetPasswordView.resetView(activity, false);
                replaceView(forgetPasswordView);
                break;
            case OPERATE_ACCOUNT_LOGIN:// 邮箱登录
                // With no login page cached, this action only closes the activity, and only when
                // the bind-phone page is showing.
                if (baseLoginView != null) baseLoginView.accountLogin(activity);
                else {
                    if (currentView instanceof BindPhoneView) mActivity.finish();
                }
                break;
            case OPERATE_JUMP_ACCOUNT_LOGIN:
            case OPERATE_AUTO_LOGIN_FAIL:
                if (baseLoginView == null) {
                    baseLoginView = new BaseLoginView(activity, this);
                }
                replaceView(baseLoginView);
                break;

            // Three ids share the register page; setStatus runs after every show.
            case OPERATE_ACCOUNT_REGISTER:// 账号注册
            case OPERATE_JUMP_PHONE_REGISTER:// 手机注册
            case OPERATE_JUMP_REGISTER:// 跳转账号注册
                DataReportMgr.getInstance().reportClick("账号密码注册");
                if (accountRegisterView == null) {
                    accountRegisterView = new AccountRegisterView(activity, this);
                }
                FunnelUtils.onFunnel(80017, "click");
                replaceView(accountRegisterView);
                accountRegisterView.setStatus();
                break;
            case OPERATE_JUMP_FAST_ACCOUNT_REGISTER:// 跳转账号快速注册
                if (accountFastRegisterView == null) {
                    accountFastRegisterView = new AccountFastRegisterView(activity, this);
                }
                replaceView(accountFastRegisterView);
                break;
            case OPERATE_ACCOUNT_FAST_REGISTER:// 账号快速注册
                // Relies on the fast-register page having been opened first; if the field is null
                // the call throws and safeIntentPage shows the login page.
                accountFastRegisterView.accountRegister(activity);
                break;
            case OPERATE_JUMP_ACCOUNT_UNBIND_PHONE_FROM_OUTSIDE://跳转解绑手机号码
            case OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_FORCE://跳转强制绑定手机号码
            case OPERATE_REG_BING_PHONE_FORCE: //注册时有几秒倒计时极绑定手机号码不能取消
            case OPERATE_FAST_REG_BING_PHONE:
            case OPERATE_FORCE_BINDING_PHONE:
                // The second flag is true for each of these ids except fast-register completion,
                // and the page id itself is passed as the third argument.
                getBindPhoneView().resetView(false,
                        pageId != OPERATE_FAST_REG_BING_PHONE, pageId);
                replaceView(bindPhoneView);
                break;
            case OPERATE_JUMP_ACCOUNT_BIND_PHONE_FROM_OUTSIDE://跳转绑定手机号码
                // Outside entry: first flag true, second false, page argument 0.
                getBindPhoneView().resetView(true, false, 0);
                replaceView(bindPhoneView);
                break;
            case OPERATE_JUMP_ACCOUNT_BIND_PHONE:// 跳转绑定手机号码
            case OPERATE_REGISTER_COMPLETE_BIND_PHONE://QQ微信登录成功进入注册输入点击完成时
                // Only the third-party registration completion passes its own id; a plain bind
                // passes 0.
                getBindPhoneView().resetView(false,
                        false, pageId == OPERATE_REGISTER_COMPLETE_BIND_PHONE
                                ? OPERATE_REGISTER_COMPLETE_BIND_PHONE : 0);
                replaceView(bindPhoneView);
                break;
            case OPERATE_JUMP_ACCOUNT_VERIFY_PHONE_FROM_FORCE://普通登录自动登录强制绑定手机号码 验证旧手机号跳转
            case OPERATE_JUMP_PHONE_VERIFY_LOGIN: //注：更换手机登录
                if (verifyPhoneView == null) {
                    verifyPhoneView = new VerifyPhoneView(activity, this);
                }
                // The forced entry passes true as the first flag and the phone-login entry passes
                // false; both pass true as the second.
                if (pageId == OPERATE_JUMP_ACCOUNT_VERIFY_PHONE_FROM_FORCE) {
                    verifyPhoneView.resetView(true, true);
                } else {
                    verifyPhoneView.resetView(false, true);
                }
                replaceView(verifyPhoneView);

                break;
            case OPERATE_JUMP_REG_COMPLETE: //QQ微信自动登录
                // A new AutoLoginView is built with true as its second argument, while an existing
                // one is restarted with onLogin(false, true).
                if (autoLoginView == null) {
                    autoLoginView = new AutoLoginView(activity, true, this);
                } else {
                    autoLoginView.onLogin(false, true);
                }
                replaceView(autoLoginView);
                break;
            case OPERATE_MODIFY_SUCCESS_PAGE:
                OperateSuccessView operateSuccessView = new OperateSuccessView(activity, this);
                replaceView(operateSuccessView);
                break;
            case OPERATE_JUMP_FORGET_PASSWORD_FROM_OUTSIDE://跳转至忘记密码 判断来自外部
                forgetPasswordView = new ForgetPasswordView(activity, this);
                forgetPasswordView.resetView(activity, true);
                replaceView(forgetPasswordView);
                break;
            case OPERATE_JUMP_ACCOUNT_AGREEMENT:// 跳转至用户协议
            case OPERATE_JUMP_ACCOUNT_PRIVACY:// 跳转至隐私协议
            case OPERATE_SHARE_DETAILED_LIST:// 共享扩展
            case OPERATE_JUMP_CHILD_INFO:// 跳转至防沉迷
                // AgreementView is not added to the container; it takes a DialogInterface dismiss
                // listener instead of replacing the current page.
                agreementView = new AgreementView(activity);
                agreementView.setView(pageId, mUrl);
                // Opened on its own (no page behind it), the activity closes with the agreement.
                if (currentView == null) {
                    agreementView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mActivity.finish();
                        }
                    });
                }
                break;
            case OPERATE_SHOW_LOGIN_REAL_NAME: {//实 名认证
                // Shows a bare BaseStackView, created once, so the container holds an empty page.
                replaceView(emptyView == null ? (emptyView = new BaseStackView(activity)) : emptyView);
                break;
            }
            case OPERATE_JUMP_FINISH_ACTIVITY://跳转结束
                mActivity.finish();
                break;
            case OPERATE_JUMP_ACCOUNT_COMPLETE: // 跳转至完善信息
                if (accountCompleteView == null) {
                    accountCompleteView = new AccountCompleteView(activity, this);
                }
                // Forwards the clicked View's id; for the views built in jumpLauncherPageId that
                // id is View.NO_ID.
                accountCompleteView.setView(activity, v.getId());
                replaceView(accountCompleteView);
                break;
            case OPERATE_JUMP_WX_LOGIN://微信登录
                // Both third-party paths report the click, then hand off to WXQQLoginMgr; their
                // results return through onActivityResult under START_LD_LOGIN or
                // INSTALL_LOGIN_APK.
                FunnelUtils.onFunnel(80016, "click");
                DataReportMgr.getInstance().loginReport("sdk_login_third_party_login", "wechat", "", "");
                WXQQLoginMgr.getInstance().onWXQQLogin(activity, "wx", true, this);
                break;
            case OPERATE_JUMP_QQ_LOGIN: //QQ登录
                FunnelUtils.onFunnel(80015, "click");
                DataReportMgr.getInstance().loginReport("sdk_login_third_party_login", "qq", "", "");
                WXQQLoginMgr.getInstance().onWXQQLogin(activity, "qq", true, this);
                break;
            case OPERATE_JUMP_QQ_WX_AUTO_LOGIN_FAIL:
                if (autoLoginView != null) {
                    autoLoginView.switchAccount();
                }
                break;
            //验证提交失败
            case OPERATE_JUMP_ACCOUNT_VERIFY_PHONE_BACK:
                // Tells the user to bind a phone and goes back to the login page.
                LdToastUitl.ToastMessage(activity, "登录失败，请绑定手机！");
                returnLoginView();
                break;
            //应用授权
            case OPERATE_APP_AUTH_LOGIN:
                try {
                    // Starts an external app's authorization activity by explicit component,
                    // passing the store game id and this package name; the reply arrives under
                    // OPERATE_LDQ_LOGIN_INFO. If the component cannot be started, the exception
                    // becomes a toast.
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.ld.phonestore", "com.ld.phonestore.activity.AuthorizedLoginActivity");
                    // Appending "" turns the numeric store game id into the String extra.
                    intent.putExtra("gameId", AccountApiImpl.getInstance().getInitResult().ldStoreGameId + "");
                    intent.putExtra("packageName", mActivity.getPackageName());
                    intent.setComponent(comp);
                    mActivity.startActivityForResult(intent, OPERATE_LDQ_LOGIN_INFO);
                } catch (Exception e) {
                    LdToastUitl.ToastMessageLong(mActivity, "当前版本雷电圈不支持授权登录");
                    e.printStackTrace();
                }
                break;

            case OPERATE_SCAN_CODE_LOGIN_PAGE://扫码登录页
                DataReportMgr.getInstance().loginReport("sdk_login_third_party_login", "ldq", "", "");
                if (scanCodeLoginView == null) {
                    scanCodeLoginView = new ScanCodeLoginView(activity, this);
                }
                // The QR code is requested after the page is on screen and on every visit, even
                // when the cached view is reused.
                replaceView(scanCodeLoginView);
                scanCodeLoginView.getLoginQrcode();
                break;
            case OPERATE_PHONE_CODE_LOGIN_PAGE://手机号登录页
                if (phoneLoginView == null) {
                    phoneLoginView = new PhoneLoginView(activity, this);
                }
                replaceView(phoneLoginView);
                break;
            case OPERATE_GAME_UPDATE://游戏检测更新页
                gameUpdateView = new GameUpdateView(activity, this);
                replaceView(gameUpdateView);
                break;
            case OPERATE_PHONE_AGREE_AGREEMENT_PAGE://点击立即登录
                // Opens the consent page and remembers the page behind it. oldView is not
                // overwritten while consent is pending, so reopening still returns to the first
                // page.
                if (agreementAgreeView == null) {
                    agreementAgreeView = new AgreementAgreeView(activity, this);
                }
                if (oldView == null) {
                    oldView = currentView;
                }
                replaceView(agreementAgreeView);
                break;
            case OPERATE_PHONE_AGREE_AGREEMENT://确定已阅读并同意协议
            case OPERATE_PHONE_DISAGREE_AGREEMENT:
                // Both answers go back to the remembered page, and only agreement calls
                // agreement() on it first. With no remembered page the consent page stays on
                // screen.
                if (pageId == OPERATE_PHONE_AGREE_AGREEMENT) {
                    if (oldView != null) oldView.agreement();
                }
                if (oldView != null)
                    replaceView(oldView);
                oldView = null;
                break;
        }
    }

    /**
     * 选择图片
     */
    private void chosePic() {
        // Opens the image picker only with storage permission. Otherwise it marks the picture flow
        // and requests permission, and onRequestPermissionsResult calls back here.
        if (PermissionUtils.checkStoragePermission(mActivity)) {
            Intent intent = new Intent("android.intent.action.PICK", null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            mActivity.startActivityForResult(intent, OPERATE_CHOSE_PIC);
        } else {
            isQQkefuJump = true;
            PermissionUtils.getSDCardPermission(mActivity);
        }
    }

    /**
     * 获取绑定手机页面
     */
    private BindPhoneView getBindPhoneView() {
        // Created once and reused, so the bind cases above can reset and show the same instance.
        if (bindPhoneView == null) {
            bindPhoneView = new BindPhoneView(mActivity, this);
        }
        return bindPhoneView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code. A cancelled picture pick sends a failure broadcast, and
        // a picked picture with a URI sends success; a success without data sends nothing and
        // leaves the activity open. For authorization, a failure reports a failed login only when
        // the scan page is showing. A success passes user id and token to the login page, with
        // type ldq from the scan page and quick_access otherwise, and is dropped when no login
        // page exists.
        if (requestCode == WXQQLoginMgr.START_LD_LOGIN) {
            if (data != null) {
                WXQQLoginMgr.getInstance().weChatQQLogin(data);
            }
        } else if (requestCode == WXQQLoginMgr.INSTALL_LOGIN_APK) {
            WXQQLoginMgr.getInstance().onWXQQLogin();
        } else if (requestCode == OPERATE_CHOSE_PIC) {//选择照片
            if (resultCode != Activity.RESULT_OK) {
                sendChosePicBroadcast(false, "");
            } else if (data != null && data.getData() != null) {
                sendChosePicBroadcast(true, data.getDataString());
            }
        } else if (requestCode == OPERATE_LDQ_LOGIN_INFO) {
            // 处理雷电圈授权后的数据结果
            if (resultCode != Activity.RESULT_OK) {
                if (currentView instanceof ScanCodeLoginView) {
                    DataReportMgr.getInstance().loginReport("sdk_login_result", "ldq", "fail", "");
                }
                LdToastUitl.ToastMessage(mActivity, "授权失败");
                return;
            }
            if (data != null && baseLoginView != null) {
                String uid = data.getStringExtra("userId");
                String token = data.getStringExtra("token");
                String loginType = currentView instanceof ScanCodeLoginView ? "ldq" : "quick_access";
                baseLoginView.onLDQAuthLogin(uid, token, loginType);
            }
        }
    }

    /**
     * Sends the outcome as an sdk_chose_pic broadcast limited to this package, then always
     * finishes, so each picture flow ends the activity once reported.
     */
    private void sendChosePicBroadcast(boolean isSuccess, String uri) {
        Intent intent = new Intent();
        intent.setPackage(mActivity.getPackageName());
        intent.setAction("sdk_chose_pic");
        intent.putExtra("isSuccess", isSuccess);
        intent.putExtra("image_uri", uri);
        mActivity.sendBroadcast(intent);
        mActivity.finish();
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
        // Enter submits the visible form: login on the login page, or register plus a status
        // refresh on the register page. Other keys and pages are ignored.
        if (keyCode == KeyEvent.KEYCODE_ENTER && currentView instanceof BaseLoginView && baseLoginView != null) {
            baseLoginView.accountLogin(mActivity);

        } else if (keyCode == KeyEvent.KEYCODE_ENTER && currentView instanceof AccountRegisterView && accountRegisterView != null) {
            accountRegisterView.accountRegister(mActivity);
            accountRegisterView.setStatus();
        }
    }

    /**
     * Runs when the activity finishes; it only drops the report trace id and logs.
     */
    @Override
    public void finish() {
        DataReportMgr.getInstance().clearTraceId();
        Log.d("AccountMgr", "finish()");
    }

    @Override
    public boolean onBackPressed() {
        if (currentView != null && currentView instanceof GameUpdateView) {
            return false;
        }
        //自动登录取消登录
        if (currentView != null && autoLoginView != null && currentView == autoLoginView) {
            autoLoginView.cancelTask();
            returnLoginView();
        }

        // 返回-绑定电话 不可取消
        if (currentView != null && currentView != verifyPhoneView && currentView != accountCompleteView && currentView != bindPhoneView) {
            returnLoginView();
        }
        return false;
    }

    /**
     * 返回登录页
     */
    private void returnLoginView() {
        // Builds the login page on first use and shows it; errors, Back and failed verification
        // all fall back to it.
        if (baseLoginView == null) {
            baseLoginView = new BaseLoginView(mActivity, this);
        }
        replaceView(baseLoginView);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // A touch-down while the login page is showing is forwarded to it as a click on blank
        // space.
        if (event.getAction() == MotionEvent.ACTION_DOWN && currentView instanceof BaseLoginView) {
            baseLoginView.blankClick();
        }
    }

    /**
     * Uses plugin resources when PluginManager has them. A font scale other than 1.0 triggers
     * updateConfiguration with a default Configuration, which resets the whole configuration, not
     * only the scale. Example: fontScale 1.3 is replaced by the default configuration.
     */
    @Override
    public Resources getResources(Resources resources) {
        Resources dynamicResource = PluginManager.getInstance().getResources();
        if (dynamicResource != null) {
            resources = dynamicResource;
        }
        // 字体大小非默认状态 置为默认
        Configuration cfg = resources.getConfiguration();
        if (cfg.fontScale != 1.0f) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Plugin assets are used when present, otherwise the host's own.
     */
    @Override
    public AssetManager getAssets(AssetManager assets) {
        return PluginManager.getInstance().getAssetManager() != null ? PluginManager
                .getInstance().getAssetManager() : assets;
    }

    /**
     * Theme and configuration pass through unchanged.
     */
    @Override
    public Resources.Theme getTheme(Resources.Theme theme) {
        return theme;
    }

    /**
     * The plugin's dex class loader takes precedence over the host's when one is loaded.
     */
    @Override
    public ClassLoader getClassLoader(ClassLoader classLoader) {
        return PluginManager.getInstance().getDexClassLoader() != null ? PluginManager
                .getInstance().getDexClassLoader() : classLoader;
    }

    @Override
    public Configuration onConfigurationChanged(Configuration newConfig) {
        return newConfig;
    }

    /**
     * Guards navigation and intent handling against a finishing or destroyed activity;
     * Activity.isDestroyed needs API level 17 or later.
     */
    private boolean isActivityAlive() {
        return mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed();

    }

}
