/*
 * Shows a full-screen transparent dialog that hosts UserAccountMgr's shared WebView as the user
 * center page. The constructor inflates the layout, then sizes and shows the window. On the next
 * pass of the view queue it moves the WebView into the content area at the display's pixel size.
 * Back presses and keyboard changes are passed into the page as JavaScript calls. Dismissing
 * detaches the WebView, clears the activity's dim flag, drops the keyboard listener and shows the
 * floating ball again.
 */
package com.ld.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ld.sdk.account.ui.floatingball.FlyingBall;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.common.util.SoftKeyBroadManager;
import com.ld.sdk.report.DataReportMgr;

public class NewUserCenter extends Dialog {

    private WebView mWebView;
    private int mDialogWidth;
    private int mDialogHeight;
    private Activity mActivity;
    private RelativeLayout mContentLayout;
    private SoftKeyBroadManager mSoftKeyBroadManager;

    public NewUserCenter(Activity activity) {
        // The dialog theme is looked up by resource name at runtime, as are the layout and the
        // tv_content view below.
        super(activity, ResIdManger.getResId(activity, "style", "user_center_dialog"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = activity;
        View contentView = ResIdManger.getResLayout(activity, "ld_h5_user_center_layout");
        FocusHighlightHelper.disableDefaultFocusHighlight(contentView);

        mContentLayout = (RelativeLayout) ResIdManger.getResViewId(activity, "tv_content", contentView);

        // setDialog calls show(), so the dialog is already visible and mDialogWidth and
        // mDialogHeight are set before the posted runnable reads them.
        setDialog(contentView,activity);

        // Posting defers attaching the WebView until the content view is processed; with no
        // WebView available the dialog closes itself instead.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                mWebView = UserAccountMgr.getInstance().getWebView();
                if (mWebView == null) {
                    dismiss();
                    return;
                }

                FocusHighlightHelper.disableDefaultFocusHighlight(mWebView);
                mContentLayout.addView(mWebView);
                // The cast relies on addView having given the WebView RelativeLayout parameters.
                // The WebView is then fixed to the full display size with a transparent
                // background.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                params.width = mDialogWidth;
                params.height = mDialogHeight;
                mWebView.setLayoutParams(params);
                mWebView.setBackgroundColor(Color.parseColor("#00000000"));
            }
        });

        DataReportMgr.getInstance().reportPage(activity, "悬浮窗-主页");
        mSoftKeyBroadManager = new SoftKeyBroadManager(contentView);
        mSoftKeyBroadManager.addSoftKeyboardStateListener(listener);
    }

    /**
     * Closes without detaching the WebView; dismiss detaches it first and then calls this. The dim
     * flag is cleared only while the activity is not finishing.
     */
    public void superDismiss() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if(mSoftKeyBroadManager !=null){
            mSoftKeyBroadManager.removeSoftKeyboardStateListener(listener);
        }

        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the dialog directly; the page's onBackPressed() script decides
        // what happens.
        UserAccountMgr.getInstance().callWebViewMethod("onBackPressed()");
    }

    @Override
    public void dismiss() {
        // Removing the WebView here first lets it be attached to a later dialog, because a view
        // can have only one parent.
        mContentLayout.removeAllViews();
        superDismiss();
    }

    private void setDialog(View contentView, final Activity activity) {
        setContentView(contentView);
        FocusHighlightHelper.disableDefaultFocusHighlight(contentView);
        Window window = getWindow();
        if (null != window) {
            FocusHighlightHelper.disableDefaultFocusHighlight(window.getDecorView());
            window.setGravity(Gravity.START);
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window spans the whole display, starts at the leading edge and has no padding or
            // margin. This lets a WebView sized to widthPixels and heightPixels fill it exactly.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.getDecorView().setPadding(0, 0, 0, 0);
            final WindowManager.LayoutParams attrs = window.getAttributes();

            mDialogWidth = activity.getResources().getDisplayMetrics().widthPixels;
            mDialogHeight = activity.getResources().getDisplayMetrics().heightPixels;
            attrs.width = mDialogWidth;
            attrs.height = mDialogHeight;

            attrs.gravity = Gravity.START;
            attrs.horizontalMargin = 0f;
            window.setAttributes(attrs);
            // Portrait slides in with AnimBottom and landscape with AnimLeft, chosen once from the
            // orientation at creation.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                window.setWindowAnimations(ResIdManger.getResId(activity, "style", "AnimBottom"));
            } else {
                window.setWindowAnimations(ResIdManger.getResId(activity, "style", "AnimLeft"));
            }
        }
        show();

        // Registered after show() but still fires on any later dismissal; the floating ball is
        // restored only if the activity is not finishing.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    FlyingBall.getInstance().displayFull(mActivity);
                }
            }
        });
    }

    private final SoftKeyBroadManager.SoftKeyboardStateListener listener =
            new SoftKeyBroadManager.SoftKeyboardStateListener() {
        @Override
        public void onSoftKeyboardOpened(int keyboardHeightInPx) {
            // The keyboard height in pixels is passed to the page's keyboardPopup, and 0 is passed
            // when the keyboard closes.
            UserAccountMgr.getInstance().callWebViewMethod("keyboardPopup("+keyboardHeightInPx+")");
        }

        @Override
        public void onSoftKeyboardClosed() {
            UserAccountMgr.getInstance().callWebViewMethod("keyboardPopup(0)");
        }
    };

}
