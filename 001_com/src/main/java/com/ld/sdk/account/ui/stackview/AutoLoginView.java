/*
 * Runs the waiting page shown while a saved or just-registered account is logged in. The
 * constructor starts a new report trace, sizes the page to the screen and calls onLogin. onLogin
 * fills in the name and the avatar or spinner, then schedules autoLogin two seconds later on
 * contentView. autoLogin builds either a user name login or an auto login from the session,
 * reports it as a task, and passes the reply to onLoginResult, which hands it to dealLogin after a
 * short pause. switchAccount and cancelTask set the cancelled flag, which a pending autoLogin
 * checks before doing anything.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.LoginInfo;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.common.util.BottomKeyBoardUtils;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;
import com.squareup.picasso.Picasso;

/**
 * 登陆的等待页
 */
public class AutoLoginView extends BaseStackView {
    /**
     * Set by onLogin from a stored account or the current session, and read by autoLogin for the
     * auto-login uid and auth; it is kept from one onLogin call to the next.
     */
    private Session session;
    private TextView statusView;
    private ImageView loadingImage;
    private TextView usernameView;
    private TextView changeAccountView;
    private View.OnClickListener clickListener;
    /**
     * Id of the report task opened in autoLogin and closed in the login callback.
     */
    private int taskId = 0;
    private Activity activity;
    /**
     * Once true, any autoLogin still scheduled returns at once; only onLogin sets it back.
     */
    private boolean cancelled;
    /**
     * Kept so cancelTask can remove the pending callback from contentView.
     */
    private Runnable autoLoginRunnable;

    /**
     * clickListener and activity are assigned before initViews, which reads both. The cancelled
     * field is still false here, so the first onLogin starts uncancelled.
     */
    public AutoLoginView(Activity activity, boolean isStartBySignUp, View.OnClickListener onClickListener) {
        super(activity, "ld_login_complete");
        clickListener = onClickListener;
        this.activity = activity;
        // A fresh trace id for each page, made before autoLogin opens its report task.
        DataReportMgr.getInstance().generateTraceId();
        initViews();
        onLogin(cancelled, isStartBySignUp);
    }

    /**
     * Shows who is about to be logged in, then schedules autoLogin after 2000 ms. After sign-up it
     * uses the account info from UserAccountMgr. Otherwise the session comes from the stored
     * account matching the switched-to user name, or from the current session when no name is set.
     */
    public void onLogin(boolean cancelled, boolean isStartBySignUp) {
        // Taken from the argument, so calling onLogin again with false re-arms a page cancelled by
        // switchAccount or cancelTask.
        this.cancelled = cancelled;
        FunnelUtils.onFunnel(80011, "display");
        // The sign-up branch never touches session; it shows the new account's name and always
        // spins the default loading image.
        if (isStartBySignUp && UserAccountMgr.getInstance().getAccountInfo() != null) {
            AccountInfo accountInfo = UserAccountMgr.getInstance().getAccountInfo();
            usernameView.setText(accountInfo.userName);
            // The change-account link is hidden when the saved user list is empty.
            if (AccountFileSystem.getInstance().getUserList(activity).isEmpty()) {
                changeAccountView.setVisibility(View.GONE);
            }
            loadingImage.setImageResource(ResIdManger.getResDrawable(activity, "ld_loading_img"));
            startLoadingAnimation();
        } else {
            String lastAccount = UserAccountMgr.getInstance().getSwitchAccountsUserName();
            if (lastAccount != null && !lastAccount.isEmpty()) {
                // If no stored account matches, session keeps its earlier value (null on the first
                // call), which leads to the error toast below.
                for (PublicUserInfo pInfo : AccountFileSystem.getInstance().getUserAccountList(activity)) {
                    if (pInfo.username.equals(lastAccount)) {
                        session = new Session();
                        session.userName = pInfo.username;
                        session.sessionId = pInfo.userid;
                        session.password = pInfo.password;
                        session.loginWay = pInfo.login_way;
                        session.loginInfo = pInfo.login_info;
                        session.avatarUrl = pInfo.portrait_url;
                        session.mobile = pInfo.phoneNumber;
                        break;
                    }
                }
            } else {
                session = AccountApiImpl.getInstance().getCurSession();
            }
            if (session != null && session.userName != null) {
                // A remote avatar replaces the spinner image, so the rotation starts only when
                // there is no avatar.
                if (!LdUtils.isEmptyString(session.avatarUrl)) {
                    // Picasso loads the avatar asynchronously into the same ImageView the spinner
                    // would use.
                    Picasso.with(activity).load(session.avatarUrl).into(loadingImage);
                } else {
                    startLoadingAnimation();
                }
                // Display name priority: masked mobile when loginWay is 2 and a mobile exists,
                // then nickname, then user name.
                if (session.loginWay == 2 && !LdUtils.isEmptyString(session.mobile)) {
                    usernameView.setText(LdUtils.getHidePhone(session.mobile));
                } else if (!LdUtils.isEmptyString(session.nickName)) {
                    usernameView.setText(session.nickName);
                } else {
                    usernameView.setText(session.userName);
                }
            } else {
                // Without a session the flow goes straight to switchAccount, so no login is
                // scheduled.
                LdToastUitl.ToastMessage(activity, "自动登录出现错误，请手动登录");
                switchAccount();
                return;
            }
        }
        autoLoginRunnable = new Runnable() {
            @Override
            public void run() {
                // isStartBySignUp is captured here, so the delayed login takes the same branch as
                // the display above, although autoLogin checks the stored account info again.
                autoLogin(isStartBySignUp);
            }
        };
        // switchAccount only sets cancelled and does not remove this callback, so autoLogin checks
        // the flag itself.
        contentView.postDelayed(autoLoginRunnable, 2000);
    }

    /**
     * One full turn every 800 ms about the image centre, repeating forever, started 100 ms later
     * through the image's message queue.
     */
    private void startLoadingAnimation() {
        final RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // 匀速转动
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(800); //设置动画持续时间
        rotateAnimation.setRepeatCount(Animation.INFINITE); //设置重复次数
        rotateAnimation.setStartOffset(0);
        loadingImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingImage.startAnimation(rotateAnimation);
            }
        }, 100);
    }

    private void initViews() {
        usernameView = (TextView) getViewById("login_account_username");
        loadingImage = (ImageView) getViewById("loading_img");
        statusView = (TextView) getViewById("login_status_tv");
        changeAccountView = (TextView) getViewById("login_change_account");
        // Tag 1 marks change account for the shared listener, as opposed to tag 11, which
        // switchAccount sends.
        changeAccountView.setTag(1);
        changeAccountView.setOnClickListener(clickListener);
        FrameLayout baseLayout = (FrameLayout) getViewById("base_layout");
        // When isYunGame is true the link is hidden no matter what the saved users are.
        if (UserAccountMgr.getInstance().isYunGame()) {
            changeAccountView.setVisibility(View.GONE);
        }
        //设置屏幕大小和宽度
        DisplayMetrics dm = new DisplayMetrics();
        // The base layout is forced to the full display width in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) baseLayout.getLayoutParams();
        layoutParams.width = dm.widthPixels;
        // Base height = screen height - the ld_dp_40 dimension - navigation bar height; e.g. 1920
        // - 120 - 144 = 1656 px.
        int navigationBarHeight = BottomKeyBoardUtils.getNavigationBarHeightIfRoom(activity);
        //减去40dp和系统虚拟按键高度
        layoutParams.height = dm.heightPixels - ResIdManger.getResDimenDp(activity, "ld_dp_40") - navigationBarHeight;
        baseLayout.setLayoutParams(layoutParams);
    }

    /**
     * After sign-up, logs in with the new user name and password, then clears the stored account
     * info so it is used only once. Otherwise logs in by session id and stored login info, which
     * relies on session being set by onLogin.
     */
    public void autoLogin(boolean isStartBySignUp) {
        // Checked first, so a page cancelled during the 2000 ms delay does no login and opens no
        // report task.
        if (cancelled) {
            return;
        }
        LoginInfo loginInfo = new LoginInfo();
        if (isStartBySignUp && UserAccountMgr.getInstance().getAccountInfo() != null) {
            AccountInfo accountInfo = UserAccountMgr.getInstance().getAccountInfo();
            usernameView.setText(accountInfo.userName);
            loginInfo.loginmode = "username";
            loginInfo.username = accountInfo.userName;
            loginInfo.password = accountInfo.password;
            // Cleared right after use, so a later call no longer finds it and takes the session
            // branch instead.
            UserAccountMgr.getInstance().setAccountInfo(null);
        } else {
            loginInfo.loginmode = "auto";
            // When reached from onLogin's non-sign-up path, session is set, because onLogin
            // returns before scheduling if it found none.
            loginInfo.uid = session.sessionId;
            loginInfo.auth = session.loginInfo;
        }
        taskId = DataReportMgr.getInstance().beginTask("ldsdk_account_login", "账号登录");
        AccountApiImpl.getInstance().login(loginInfo,
                new LoginListener() {
                    @Override
                    public void callback(int state, String msg, Session session) {
                        // States 1000 and 3002 end the report task with no error message; every
                        // other state passes msg.
                        DataReportMgr.getInstance().endTask(activity, taskId,
                                (state == 1000 || state == 3002) ?
                                        null : msg);

                        onLoginResult(state, msg, session);
                    }
                });
    }

    /**
     * Success shows the completed image and waits 1000 ms before handing over; other states hand
     * over at once. The spinner stops either way, and a false result from dealLogin falls
     * back to switching account.
     */
    private void onLoginResult(final int state, final String msg, final Session session) {
        int delay = 0;
        // For state 1000 the complete image shows and the hand-over waits 1000 ms. For any other
        // state the delay stays 0, and dealLogin runs on the next pass of the message queue.
        if (state == 1000) {
            statusView.setText("登录成功");
            loadingImage.setImageResource(ResIdManger.getResDrawable(activity, "ld_load_complete_img"));
            delay = 1000;
        }
        // Stops the rotation in every case; when an avatar is shown no animation was started, so
        // this then does nothing.
        loadingImage.clearAnimation();
        //延迟关闭吧
        statusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dealLogin(activity, "auto_login", state, msg, session, clickListener)) {
                    switchAccount();
                }
            }
        }, delay);
    }

    /**
     * 切换账号
     */
    public void switchAccount() {
        // Sets cancelled so a pending autoLogin does nothing, then sends a synthetic click tagged
        // 11 through the shared listener.
        cancelled = true;
        View view = new View(activity);
        view.setTag(11);
        view.setOnClickListener(clickListener);
        view.performClick();
    }

    /**
     * Unlike switchAccount, it also removes the scheduled runnable and sends no tag 11 click.
     */
    public void cancelTask() {
        cancelled = true;
        contentView.removeCallbacks(autoLoginRunnable);
    }
}
