/*
 * Shows a newly created account and password, tries to save an image of them to storage, and
 * offers to bind a phone. The constructor builds and shows the whole dialog. If the storage
 * permission is missing or saving fails, the description tells the user to take a screenshot and
 * change the password soon. The bind-phone link hides the dialog, registers a receiver and
 * forwards a tagged click to the caller. A later "com.ld.sdk.bind.phone" broadcast or the submit
 * button calls onClickListener and closes the dialog.
 */
package com.ld.sdk.account.ui.dlg;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.common.util.ImgSaveUtils;
import com.ld.sdk.common.util.PermissionUtils;
import com.ld.sdk.common.util.ResIdManger;

public class ScreenshotTipsDialog extends Dialog {
    private View.OnClickListener mOnClickListener;
    private Context mContext;
    /**
     * A new receiver is created on each bind-phone tap; it unregisters itself through this field.
     */
    private BindPhoneReceiver mBindPhoneReceiver;

    public ScreenshotTipsDialog(final Activity context, String account, String password, View.OnClickListener bindPhoneListener, View.OnClickListener onClickListener) {
        super(context, ResIdManger.getResId(context, "style", "package_code_dialog_shadow"));
        mOnClickListener = onClickListener;
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // 加载布局文件
        View view = inflater.inflate(ResIdManger.getResId(context, "layout", "ld_screenshot_tips_layout"), null);
        EditText user_name = (EditText) ResIdManger.getResViewId(context, "ld_user_name", view);
        EditText password_edit = (EditText) ResIdManger.getResViewId(context, "ld_password", view);
        Button submit_btn = (Button) ResIdManger.getResViewId(context, "ld_submit_btn", view);
        // The credentials appear as hints, so the fields display them without holding them as
        // editable text.
        user_name.setHint("账号：" + account);
        password_edit.setHint("密码：" + password);

        TextView bindPhoneText = (TextView) ResIdManger.getResViewId(context, "bind_phone_text", view);
        bindPhoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        bindPhoneText.getPaint().setAntiAlias(true);
        bindPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regBindPhoneReceiver();
                // A throwaway View carries the OPERATE_FAST_REG_BING_PHONE tag so
                // bindPhoneListener can tell this request apart, and performClick calls that
                // listener at once.
                View view = new View(context);
                view.setTag(LoginActivityImpl.OPERATE_FAST_REG_BING_PHONE);
                view.setOnClickListener(bindPhoneListener);
                view.performClick();
            }
        });

        boolean result = false;
        TextView desc_text = (TextView) ResIdManger.getResViewId(context, "desc_text", view);
        if (PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The image is captured before setContentView and before any text change, so it shows
            // the layout's default description.
            result = ImgSaveUtils.saveImage(context, account, getViewBitmap(view));

            if (!result) {
                desc_text.setText("请截图保存账号及密码，并尽快修改密码");
            }
        } else {
            desc_text.setText("请截图保存账号及密码，并尽快修改密码");
        }

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs first, while the dialog is still showing.
                mOnClickListener.onClick(v);
                dismiss();
            }
        });

        this.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.show();
    }

    /**
     * Renders the view before it is attached: UNSPECIFIED specs measure its natural size, layout
     * applies that size, and the drawing cache holds the result. destroyDrawingCache runs first so
     * an old cache is not returned. The transparent background set here stays on the view after it
     * becomes the dialog content.
     */
    private Bitmap getViewBitmap(View view) {
        view.destroyDrawingCache();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        view.setBackgroundColor(Color.TRANSPARENT);

        // 把一个View转换成图片
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        return view.getDrawingCache(true);
    }

    private void regBindPhoneReceiver() {
        // The dialog is hidden rather than dismissed so it can wait for the bind result; the
        // receiver dismisses it later.
        this.hide();
        mBindPhoneReceiver = new BindPhoneReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ld.sdk.bind.phone");

        // From API 34 a receiver registered at runtime needs an export flag; RECEIVER_NOT_EXPORTED
        // accepts only broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= 34) {
            mContext.registerReceiver(mBindPhoneReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBindPhoneReceiver, intentFilter);
        }
    }

    /**
     * Inner and non-static so it can reach the dialog's listener, context and dismiss(); the
     * listener receives a plain View without a tag, unlike the bind-phone click.
     */
    public class BindPhoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(new View(context));
            }
            if(mContext != null) {
                mContext.unregisterReceiver(mBindPhoneReceiver);
            }
            dismiss();
        }
    }
}
