/*
 * Builds a hint dialog from a layout and ids looked up by name in the context's package. It has a
 * title, a body, and either a single action text or a left/right pair. The back key and outside
 * touches cannot close it, and the close image starts hidden, so the caller's action listeners are
 * the only way out unless showCloseImage is called. getDialog wires a single-action dialog that
 * dismisses itself and then notifies an optional callback, and getDialogErr fixes the title and
 * button text for payment errors. Neither factory shows the dialog, so the caller must call
 * show().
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

/**
 * 自定义弹窗
 */
public class BaseHintDialog extends Dialog {

    public TextView tvTitleView;
    public TextView tvContentView;
    public TextView tvActionView;
    private ImageView closeView;

    private LinearLayout llActionView;
    public TextView bottomLeftView;
    public TextView bottomRightView;

    public BaseHintDialog(Context context) {
        super(context, context.getResources().getIdentifier("kkk_gift_dialog", "style", context.getPackageName()));
        init(context);
    }

    public void init(Context context) {
        setContentView(context.getResources().getIdentifier("ld_base_dialog", "layout", context.getPackageName()));
        tvTitleView = findViewById(context.getResources().getIdentifier("tv_title", "id", getContext().getPackageName()));
        tvContentView = findViewById(context.getResources().getIdentifier("tv_content", "id", getContext().getPackageName()));
        tvActionView = findViewById(context.getResources().getIdentifier("tv_action", "id", getContext().getPackageName()));
        closeView = findViewById(context.getResources().getIdentifier("iv_close", "id", getContext().getPackageName()));
        llActionView = findViewById(context.getResources().getIdentifier("ll_action", "id", getContext().getPackageName()));
        bottomLeftView = findViewById(context.getResources().getIdentifier("tv_left", "id", getContext().getPackageName()));
        bottomRightView = findViewById(context.getResources().getIdentifier("tv_right", "id", getContext().getPackageName()));

        closeView.setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);
        // Returning true consumes the back key, which blocks cancellation by back press; every
        // other key returns false and gets default handling.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * This String overload writes to the layout's title view, not to the window title set by
     * Dialog.setTitle(CharSequence).
     */
    public void setTitle(String title) {
        tvTitleView.setText(title);
    }

    public void setContent(String content) {
        tvContentView.setText(content);
    }

    public void setAction(String action) {
        tvActionView.setText(action);
    }

    /**
     * This only sets the two labels; showBottomAction must also be called for the pair to replace
     * the single action.
     */
    public void setAction(String left, String right) {
        bottomLeftView.setText(left);
        bottomRightView.setText(right);
    }

    public void showCloseImage() {
        closeView.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the single action text for the left/right row; the two are meant to be shown one at a
     * time.
     */
    public void showBottomAction() {
        tvActionView.setVisibility(View.GONE);
        llActionView.setVisibility(View.VISIBLE);
    }

    public void setActionClick(View.OnClickListener l) {
        tvActionView.setOnClickListener(l);
    }

    public void setBottomActionClick(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        bottomLeftView.setOnClickListener(leftListener);
        bottomRightView.setOnClickListener(rightListener);
    }

    /**
     * Notified after the single action button has closed the dialog.
     */
    public interface HintDialogCallback{
        public void dismiss();
    }

    public static BaseHintDialog getDialog(final Activity activity, String title, String content, String action, final HintDialogCallback call) {
        final BaseHintDialog baseHintDialog = new BaseHintDialog(activity);

        baseHintDialog.setTitle(title);
        baseHintDialog.setContent(content);
        baseHintDialog.setAction(action);
        baseHintDialog.setActionClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, and a null callback is
                // allowed.
                baseHintDialog.dismiss();
                if(call!=null){
                    call.dismiss();
                }
            }
        });
        return baseHintDialog;
    }

    public static BaseHintDialog getDialogErr(final Activity activity, String errMsg, final HintDialogCallback call) {
         return BaseHintDialog.getDialog(
                 activity,
                "支付失败",
                 errMsg,
                "确定",
                 call
        );
    }
}
