/*
 * Shows the agreement consent prompt as soon as it is constructed and reports the user's choice
 * through UserEmpowerCallback. Confirming, from either the first or the second screen, reports
 * true, saves the consent status and closes both the dialog and the login activity. Cancelling
 * does not close the dialog at first; it swaps in a second screen asking the user to confirm
 * withdrawal. Declining there closes everything and reports false after a short delay. The dialog
 * cannot be cancelled by back or outside touches, so one of these two outcomes is the only way
 * out.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.api.UserEmpowerCallback;
import com.ld.sdk.account.ui.accountview.weight.UserAgreement;
import com.ld.sdk.common.util.ResIdManger;

public class UserEmpowerDialog extends Dialog {
    private Activity mContext;
    private View mRootLayout;
    /**
     * Called exactly once per choice: true from confirmClick, or false from the second screen's
     * cancel button.
     */
    private UserEmpowerCallback mUserEmpowerCallback;

    public UserEmpowerDialog(Activity context, String content, UserEmpowerCallback callback) {
        // The style is looked up by name at runtime.
        super(context, ResIdManger.getResId(context, "style", "package_code_dialog_shadow"));
        mContext = context;
        mUserEmpowerCallback = callback;
        initView(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs when show() is first called from initView. In landscape it caps the height
        // at 70% of the screen; for example, 1080 px gives 756 px.
        Resources resources = getContext().getResources();
        // 横屏时限制对话框高度
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getWindow() != null) {
            int height = resources.getDisplayMetrics().heightPixels;
            WindowManager.LayoutParams params = getWindow().getAttributes(); //获取对话框当前的参数值
            params.height = (int) (height * 0.7);
            getWindow().setAttributes(params);
        }
    }

    /**
     * Besides building the views, this calls show() at the end, so creating the dialog displays it
     * at once.
     */
    public void initView(String content) {
        View dialogView = LayoutInflater.from(mContext).inflate(ResIdManger.getResId(mContext, "layout", "ld_agreement_empower_layout"), null);
        final TextView contentView = (TextView) ResIdManger.getResViewId(mContext, "content_view", dialogView);
        contentView.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        mRootLayout = ResIdManger.getResViewId(mContext, "root_layout", dialogView);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 调整竖屏显示比例
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRootLayout.getLayoutParams();
            // In portrait the root is 78% of the screen width; for example, 1080 px gives 842 px.
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.78);
            mRootLayout.setLayoutParams(layoutParams);
        }
        UserAgreement.setTextViewColor(contentView);
        final Button cancelBtn = (Button) ResIdManger.getResViewId(mContext, "cancel_btn", dialogView);
        final Button confirmBtn = (Button) ResIdManger.getResViewId(mContext, "confirm_btn", dialogView);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel does not decline yet; it only switches to the confirmation screen.
                showConfirmLayout(dialogView);
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClick(dialogView);
            }
        });
        setContentView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Back presses and outside touches are both blocked, so the user must pick one of the
        // buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        show();
    }

    private void showConfirmLayout(View dialogView) {
        View contentLayout = ResIdManger.getResViewId(mContext, "content_layout", dialogView);
        View confirmLayout = ResIdManger.getResViewId(mContext, "confirm_layout", dialogView);
        // INVISIBLE rather than GONE keeps the first screen's space, so the dialog's size stays
        // the same while the second screen is shown.
        contentLayout.setVisibility(View.INVISIBLE);
        confirmLayout.setVisibility(View.VISIBLE);
        TextView confirmContentView = (TextView) ResIdManger.getResViewId(mContext, "confirm_content_view", confirmLayout);
        Button moreConfirmBtn = (Button) ResIdManger.getResViewId(mContext, "more_confirm_btn", confirmLayout);
        Button moreCancelBtn = (Button) ResIdManger.getResViewId(mContext, "more_cancel_btn", confirmLayout);
        moreConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClick(dialogView);
            }
        });
        moreCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The callback with false runs 300 ms after dismiss, on the account manager's
                // handler, after the login activity is closed.
                UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserAccountMgr.getInstance().closeLoginActivity();
                        mUserEmpowerCallback.callback(false);
                    }
                }, 300);
            }
        });
        confirmContentView.setText("取消《用户协议》、《隐私政策》、《儿童个人信息保护规则》、《第三方信息共享清单》的授权，你将无法继续进行游戏，请确认是否取消授权并退出游戏。");
        UserAgreement.setTextViewColor(confirmContentView);
    }

    private void confirmClick(View dialogView) {
        // The callback runs before the status is saved and before the dialog and login activity
        // close.
        mUserEmpowerCallback.callback(true);
        UserAccountMgr.getInstance().saveEmpowerStatus(mContext, true);
        dismiss();
        UserAccountMgr.getInstance().closeLoginActivity();
    }
}
