/*
 * Shows a quick phone login page with one button and the third-party login options; the click
 * itself is passed to the listener given by the caller.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.ResIdManger;

public class QuickPhoneLoginView extends LoginBaseView {

    public QuickPhoneLoginView(Activity activity, View.OnClickListener onClickListener) {
        super(activity, "ld_quick_phone_login");
        this.mOnClickListener = onClickListener;
        initViews(activity);
    }

    @Override
    public void agreement() {
        super.agreement();
    }

    private void initViews(Activity activity) {
        FunnelUtils.onFunnel(80024, "display");
        Button quickPhoneButton = (Button) ResIdManger.getResViewId(activity, "quick_app_login", contentView);
        // The tag 107 is how the shared mOnClickListener recognises this button.
        quickPhoneButton.setTag(107);
        quickPhoneButton.setOnClickListener(mOnClickListener);
        //第三方登录
        setThirdPartyLogin();
    }

    @Override
    public void activityOnDestroy() {
        super.activityOnDestroy();
    }

}
