/*
 * Builds the quick phone login page: it inflates its layout, records funnel event 80024 and adds
 * the third-party login options. Its one button carries tag 107 and goes to the shared click
 * listener, which handles the quick login. The agreement and teardown hooks only call the base
 * class.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.ResIdManger;

/**
 * @ClassName:QuickLoginView
 */
public class QuickLoginView extends BaseStackView {

    public QuickLoginView(Activity activity, View.OnClickListener onClickListener) {
        super(activity, "ld_quick_phone_login");
        this.mOnClickListener = onClickListener;
        initView(activity);
    }

    @Override
    public void agreement() {
        super.agreement();
    }

    private void initView(Activity activity) {
        FunnelUtils.onFunnel(80024, "display");
        Button quickLoginBtn = (Button) ResIdManger.getResViewId(activity, "quick_app_login", contentView);
        // Tag 107 is how the shared listener receives this button.
        quickLoginBtn.setTag(107);
        quickLoginBtn.setOnClickListener(mOnClickListener);
        setThirdPartyLogin();

    }



    @Override
    public void activityOnDestroy() {
        super.activityOnDestroy();

    }
}
