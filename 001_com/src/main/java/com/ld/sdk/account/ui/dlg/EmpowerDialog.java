/*
 * Shows the user-agreement consent dialog as soon as it is constructed and reports the user's
 * choice through UserEmpowerCallback. Agreeing, from either the first page or the follow-up page,
 * reports true, saves the consent status, dismisses the dialog and closes the login activity.
 * Declining first hides the content layout and shows a confirmation page inside the same inflated
 * view. Declining again dismisses the dialog and, after a short delay, closes the login activity
 * and reports false. Back and outside touches cannot cancel the dialog, so one of these buttons is
 * the only way out.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.api.UserEmpowerCallback;
import com.ld.sdk.account.ui.accountview.weight.UserAgreement;
import com.ld.sdk.common.util.ResIdManger;

/**
 * 用户协议授权弹窗
 */
public class EmpowerDialog extends Dialog {
    private Activity activity;
    private View rootView;
    private UserEmpowerCallback empowerCallback;

    /**
     * Building the view and showing it both happen here, so constructing the dialog is enough to
     * display it.
     */
    public EmpowerDialog(Activity activity, String empower, UserEmpowerCallback callback) {
        super(activity, ResIdManger.getResId(activity, "style", "package_code_dialog_shadow"));
        this.activity = activity;
        this.empowerCallback = callback;
        initView(empower);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = this.getContext().getResources();
        // In landscape the window height is capped at 70% of the screen; for example, a 1080 px
        // tall screen gives 756 px.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getWindow() != null) {
            int screenHeight = resources.getDisplayMetrics().heightPixels;
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.height = (int) (screenHeight * 0.7);
            getWindow().setAttributes(attrs);
        }
    }

    public void initView(String empower) {
        final View dialogView = LayoutInflater.from(activity).inflate(ResIdManger.getResId(activity, "layout", "ld_agreement_empower_layout"), null);
        TextView contentView = (TextView) ResIdManger.getResViewId(activity, "content_view", dialogView);
        contentView.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
        rootView = ResIdManger.getResViewId(activity, "root_layout", dialogView);
        // In portrait the root layout takes 78% of the screen width; for example, 1080 px gives
        // 842.4, which the int cast truncates to 842. The cast expects root_layout's parent to be
        // a FrameLayout.
        if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            params.width = (int) (this.getContext().getResources().getDisplayMetrics().widthPixels * 0.78);
            rootView.setLayoutParams(params);
        }
        UserAgreement.setTextViewColor(contentView);
        Button cancelBt = (Button) ResIdManger.getResViewId(activity, "cancel_btn", dialogView);
        Button confirmBt = (Button) ResIdManger.getResViewId(activity, "confirm_btn", dialogView);
        // Cancel does not decline directly; it switches to a second page that asks the user to
        // confirm leaving.
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmPage(dialogView);
            }
        });
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeEmpower(dialogView);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setContentView(dialogView, params);
        // With back and outside touches disabled, the decision can only come from the dialog's
        // buttons.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.show();
    }

    private void showConfirmPage(final View dialogView) {
        final View contentLayout = ResIdManger.getResViewId(activity, "content_layout", dialogView);
        final View confirmLayout = ResIdManger.getResViewId(activity, "confirm_layout", dialogView);
        // INVISIBLE rather than GONE keeps the content layout taking up its space while the
        // confirmation page is shown.
        contentLayout.setVisibility(View.INVISIBLE);
        confirmLayout.setVisibility(View.VISIBLE);
        TextView confirmContentView = (TextView) ResIdManger.getResViewId(activity, "confirm_content_view", confirmLayout);
        Button confirmBt = (Button) ResIdManger.getResViewId(activity, "more_confirm_btn", confirmLayout);
        Button cancelBt = (Button) ResIdManger.getResViewId(activity, "more_cancel_btn", confirmLayout);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeEmpower(dialogView);
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Closing the login activity and reporting false are posted to the manager's
                // handler and run 300 ms after the dismiss.
                UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserAccountMgr.getInstance().closeLoginActivity();
                        empowerCallback.callback(false);
                    }
                }, 300);
            }
        });
        confirmContentView.setText("取消《用户协议》、《隐私政策》、《儿童个人信息保护规则》、《第三方信息共享清单》的授权，你将无法继续进行游戏，请确认是否取消授权并退出游戏。");
        UserAgreement.setTextViewColor(confirmContentView);
    }

    private void agreeEmpower(View rootView) {
        // The callback runs before the consent is saved and before the dialog is dismissed, so it
        // sees the dialog still showing.
        empowerCallback.callback(true);

        UserAccountMgr.getInstance().saveEmpowerStatus(activity, true);
        dismiss();

        UserAccountMgr.getInstance().closeLoginActivity();
    }
}
