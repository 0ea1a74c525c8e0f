/*
 * Shows the agreement confirmation prompt. The base class inflates the layout, the cancel and
 * confirm buttons are found in it and wired to the caller's listener, and the prompt text gets its
 * colours from UserAgreement.setTextViewColor.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ld.sdk.account.ui.accountview.weight.UserAgreement;
import com.ld.sdk.common.util.ResIdManger;

/**
 * 协议签订确定框
 */
public class AgreementAgreeView extends BaseStackView {

    /**
     * The super call inflates the layout into contentView, so bindButtons must run after it; the
     * buttons are looked up there.
     */
    public AgreementAgreeView(Activity activity, View.OnClickListener onClickListener) {
        super(activity, "ld_agreement_agree_layout");
        bindButtons(activity, onClickListener);
    }

    /**
     * The listener is attached before the tags are set, which causes no problem because tags are
     * read only when a click arrives.
     */
    private void bindButtons(Activity activity, View.OnClickListener onClickListener) {
        TextView agreeTipTv = (TextView) ResIdManger.getResViewId(activity, "confirm_agreement_agree_tv", contentView);
        UserAgreement.setTextViewColor(agreeTipTv);
        Button cancel = (Button) ResIdManger.getResViewId(activity, "cancel_btn", contentView);
        Button confirm = (Button) ResIdManger.getResViewId(activity, "confirm_btn", contentView);
        cancel.setOnClickListener(onClickListener);
        // The shared listener tells the two buttons apart by tag: 112 for cancel, 111 for confirm.
        cancel.setTag(112);
        confirm.setOnClickListener(onClickListener);
        confirm.setTag(111);
    }
}
