/*
 * A pop-up dialog built from named layout resources, with a title, a message and either one action
 * button or a pair of left and right buttons. The constructor inflates the layout and resolves
 * every view before any setter can be called, so each setter assumes those views were found. The
 * back key is swallowed and outside taps do nothing, so only a button listener or the optional
 * close icon can dismiss it. The static helpers return a configured dialog that the caller must
 * still show.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionDialog extends Dialog {

    public TextView contentView;
    public TextView actionView;
    public TextView titleView;

    private ImageView closeImage;
    private LinearLayout bottomLayout;

    public TextView leftView;
    public TextView rightView;

    public ActionDialog(Context context) {
        // The theme is looked up by name at runtime, so a missing style resource resolves to id 0
        // and the platform default theme is used.
        super(context, context.getResources().getIdentifier("kkk_gift_dialog", "style", context.getPackageName()));
        init(context);
    }

    /**
     * Resolves each view id by name from the app package and stores the views in fields, so the
     * setters and listeners below can reach them.
     */
    public void init(Context context) {
        int layoutId = context.getResources().getIdentifier("ld_base_dialog", "layout", context.getPackageName());
        setContentView(layoutId);
        int titleId = context.getResources().getIdentifier("tv_title", "id", getContext().getPackageName());
        this.titleView = findViewById(titleId);

        int contentId = context.getResources().getIdentifier("tv_content", "id", getContext().getPackageName());
        this.contentView = findViewById(contentId);

        int actionId = context.getResources().getIdentifier("tv_action", "id", getContext().getPackageName());
        this.actionView = findViewById(actionId);

        int closeId = context.getResources().getIdentifier("iv_close", "id", getContext().getPackageName());
        this.closeImage = findViewById(closeId);

        int bottomId = context.getResources().getIdentifier("ll_action", "id", getContext().getPackageName());
        this.bottomLayout = findViewById(bottomId);

        int leftId = context.getResources().getIdentifier("tv_left", "id", getContext().getPackageName());
        this.leftView = findViewById(leftId);

        int rightId = context.getResources().getIdentifier("tv_right", "id", getContext().getPackageName());
        this.rightView = findViewById(rightId);

        // The close icon starts hidden and only becomes visible through showCloseImage.
        this.closeImage.setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);
        // Returning true for the back key consumes it, so back can never dismiss this dialog;
        // every other key passes through unhandled.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        this.closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Writes into the layout's title view by overloading on String, so a call with a String
     * argument lands here.
     */
    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setContent(String content) {
        this.contentView.setText(content);
    }

    public void setAction(String action) {
        this.actionView.setText(action);
    }

    public void setAction(String left, String right) {
        this.leftView.setText(left);
        this.rightView.setText(right);
    }

    public void showCloseImage() {
        closeImage.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the two-button row: the single action view is hidden and the bottom layout
     * holding the left and right views is shown.
     */
    public void showBottomAction() {
        this.actionView.setVisibility(View.GONE);
        this.bottomLayout.setVisibility(View.VISIBLE);
    }

    public void setActionClick(View.OnClickListener onClickListener) {
        this.actionView.setOnClickListener(onClickListener);
    }

    /**
     * These listeners do not dismiss the dialog by themselves; closing it is the caller's job.
     */
    public void setBottomActionClick(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        this.leftView.setOnClickListener(leftListener);
        this.rightView.setOnClickListener(rightListener);
    }

    /**
     * The action click dismisses first and then runs the optional callback, so the callback sees
     * an already closed dialog; a null listener just closes it.
     */
    public static ActionDialog getDialog(Activity activity, String title, String content, String action, DismissCallback listener) {
        final ActionDialog dialog = new ActionDialog(activity);
        dialog.setTitle(title);
        dialog.setContent(content);
        dialog.setAction(action);
        dialog.setActionClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.dismiss();
                }
            }
        });
        return dialog;
    }

    /**
     * A preset with a fixed payment-failed title and an OK button text.
     */
    public static ActionDialog getDialogErr(Activity activity, String content, DismissCallback listener) {
        return getDialog(activity, "支付失败", content, "确定", listener);
    }


    public interface DismissCallback {
        void dismiss();
    }

}
