/*
 * Shows dialogs only on an Activity that is neither finishing nor destroyed, and turns any failure
 * while showing into a logged warning and a null return, so callers must null-check what they get
 * back. The progress variant ties its spinner animation to the dialog's lifetime: it starts right
 * after show and stops on dismiss or when show fails.
 */
package com.ld.sdk.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.ld.sdk.account.ui.dlg.TipsDialog;

public class LdDialogHelper {

    private static final String TAG = "LdDialogHelper";

    /**
     * Returns the shown TipsDialog, or null when the activity is gone or when construction or show
     * throws.
     */
    private static TipsDialog showTips(Activity activity) {
        if (!isActivityAlive(activity)) {
            return null;
        }

        try {
            TipsDialog tipsDialog = new TipsDialog(activity);
            tipsDialog.show();
            return tipsDialog;
        } catch (Throwable e) {
            Log.w(TAG, "showTips failed", e);
            return null;
        }
    }

    /**
     * Plain pass-through to showTips.
     */
    public static TipsDialog showTipsOnlyNoClose(Activity activity) {
        return showTips(activity);
    }

    public static Dialog showProgress(Activity activity, String msg, boolean cancelable) {
        if (!isActivityAlive(activity)) {
            return null;
        }

        // 0.8f is passed on as the window dim amount.
        final MyProgressDialog dialog = new MyProgressDialog(activity, 0.8f);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        // Stops the animation whenever the dialog goes away, whether dismissed in code or, when
        // cancelable, cancelled by the back key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog.stopAnimation();
            }
        });

        try {
            dialog.show();
            // The animation starts only after show succeeds; if show throws, the catch stops it
            // and no dialog is returned.
            dialog.startAnimation();
            return dialog;
        } catch (Throwable e) {
            Log.w(TAG, "showProgress failed", e);
            dialog.stopAnimation();
            return null;
        }
    }

    /**
     * Non-Activity contexts, including null, get no dialog and only a warning log.
     */
    public static Dialog showProgress(Context context, String msg, boolean cancelable) {
        if (context instanceof Activity) {
            return showProgress((Activity) context, msg, cancelable);
        }

        Log.w(TAG, "showProgress skipped because context is not an Activity");
        return null;
    }

    private static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
