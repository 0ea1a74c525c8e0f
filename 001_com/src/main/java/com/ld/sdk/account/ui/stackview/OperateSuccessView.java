/*
 * Shows a success page whose back and jump buttons are both tagged 11 and send clicks to the
 * caller's listener, and after a five-second countdown it clicks the jump button itself.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.common.util.ResIdManger;

public class OperateSuccessView extends BaseStackView {
    /**
     * Seconds left; decremented before the check, so ticks show 4, 3, 2, 1 and the fifth tick,
     * about 5 s in, reaches 0 and jumps.
     */
    private int mTime = 5;

    public OperateSuccessView(Activity activity, View.OnClickListener listener) {
        super(activity, "ld_operate_success_layout");
        initView(activity, listener);
    }

    public void initView(Context context, View.OnClickListener listener) {
        View back_btn = ResIdManger.getResViewId(context, "account_back", contentView);
        back_btn.setTag(11);
        back_btn.setOnClickListener(listener);
        View jump_login_btn = ResIdManger.getResViewId(context, "jump_login_btn", contentView);
        jump_login_btn.setTag(11);
        jump_login_btn.setOnClickListener(listener);
        TextView auto_jump_hint = (TextView) ResIdManger.getResViewId(context, "auto_jump_hint", contentView);
        // 倒计时结束后自动跳转
        // The countdown stops once the user has left the page (back or jump).
        auto_jump_hint.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A detached hint means the page was left, so the chain stops without rescheduling
                // or clicking.
                if (!auto_jump_hint.isAttachedToWindow()) {
                    return;
                }
                mTime--;
                if (mTime == 0) {
                    jump_login_btn.performClick();
                } else {
                    auto_jump_hint.setText(mTime + "秒后自动跳转到登录界面");
                    auto_jump_hint.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
}
