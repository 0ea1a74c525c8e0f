/*
 * Builds a titled message dialog from a layout looked up by name, with confirm, cancel and close
 * controls, and sizes its window when it is created. The constructor inflates, wires and shows the
 * dialog at once, so subclasses fill in text afterwards through setText, setDescText and
 * setDescCenter. Every dismissal also asks UserAccountMgr to close the login activity. Subclasses
 * either override the empty cancelClick and confirmClick hooks or replace the confirm listener
 * outright.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.charge.util.ScreenFitUtils;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

/**
 * 本地消息弹窗(更新弹窗)
 */
public class BaseDialog extends Dialog{
    /**
     * Public so subclasses can set the message text directly.
     */
    public TextView mDescTv;
    private TextView mTitleTv;
    private Button mDialogConfirmButton;
    private Button mDialogCancelButton;
    private ImageView mDialogCloseImg;

    public BaseDialog(Context context) {
        // The style id is resolved by name at runtime through ResIdManger rather than a compiled R
        // constant.
        super(context,  ResIdManger.getResId(context,"style","package_code_dialog_shadow"));
        initView(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // This runs on every close path: buttons, the close image, and subclass calls.
        UserAccountMgr.getInstance().closeLoginActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = this.getContext().getResources();
        if (this.getWindow() != null) {
            DisplayMetrics dm = resources.getDisplayMetrics();
            WindowManager.LayoutParams para;
            para = this.getWindow().getAttributes();
            // A width of zero means the window keeps the size given by its layout and style.
            int width=0;
            // Example: a 1080-pixel-wide portrait screen gives 702 px when the file check passes
            // and 799 px otherwise (1080 × 0.74 = 799.2, truncated). A 1920-pixel landscape screen
            // with the file gives 528 px.
            if (ScreenFitUtils.isFileExists()){
                if (LdUtils.isLandscape(this.getContext())) {
                    width = (int)(dm.widthPixels * 0.275);
                } else {
                    width = (int)(dm.widthPixels * 0.65);
                }
            }else {
                if (LdUtils.isLandscape(this.getContext())) {
                    // Landscape without the file leaves width at 0, so the window attributes are
                    // not touched.
                    width = 0;
                } else {
                    width = (int)(dm.widthPixels * 0.74);
                }
            }
            if (width != 0){
                para.width = width;
                this.getWindow().setAttributes(para);
            }
        }
    }

    private void initView(Context context) {

        View rootView =  ResIdManger.getResLayout(context,"ld_base_dialog_layout");

        mTitleTv = ResIdManger.getResViewId(context,"dialog_title_tv",rootView);
        mDescTv = ResIdManger.getResViewId(context,"dialog_desc_tv",rootView);
        mDialogCloseImg = ResIdManger.getResViewId(context,"dialog_close_img",rootView);
        mDialogConfirmButton = ResIdManger.getResViewId(context,"dialog_confirm_button",rootView);
        mDialogCancelButton =  ResIdManger.getResViewId(context,"dialog_cancel_button",rootView);

        mDialogCloseImg.setOnClickListener(cancelClickListener);
        mDialogCancelButton.setOnClickListener(cancelClickListener);
        mDialogConfirmButton.setOnClickListener(confirmClickListener);

        setButtonTextStyle(mDialogCancelButton);
        setButtonTextStyle(mDialogConfirmButton);

        setContentView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // show() triggers onCreate on first display, so the window is already sized by the time
        // the constructor returns.
        show();
    }

    public void setText(String title, String confirm, String cancel){
        mTitleTv.setText(title);
        mDialogCancelButton.setText(cancel);
        mDialogConfirmButton.setText(confirm);
        // An empty label hides that button, which is how AppUpdateDialog drops the cancel button.
        // Nothing in this class makes a hidden button visible again.
        if(LdUtils.isEmptyString(cancel))mDialogCancelButton.setVisibility(View.GONE);
        if(LdUtils.isEmptyString(confirm))mDialogConfirmButton.setVisibility(View.GONE);
    }

    public void setDescText(String desc){
        mDescTv.setText(desc);
    }

    public void setConfirmClickListener(View.OnClickListener confirmClickListener){
        mDialogConfirmButton.setOnClickListener(confirmClickListener);
    }

    /**
     * The close image and the cancel button share this listener, which runs the hook first and
     * then dismisses.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelClick();
            BaseDialog.this.dismiss();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmClick();
            BaseDialog.this.dismiss();
        }
    };

    /**
     * Empty hooks for subclasses; they run before dismiss, but only while the default listeners
     * are in place.
     */
    public void cancelClick() {
    }

    public void confirmClick(){}

    private void setButtonTextStyle(Button button) {
        button.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        // A thin stroke on top of the fill slightly thickens the button text.
        button.getPaint().setStrokeWidth(0.15f);
        button.getPaint().setAntiAlias(true);
    }

    public void hideCloseImg(){
        mDialogCloseImg.setVisibility(View.GONE);
    }

    public void setDescCenter(){
        mDescTv.setGravity(Gravity.CENTER);
    }
}
