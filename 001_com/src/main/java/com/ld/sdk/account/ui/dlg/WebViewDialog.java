/*
 * A full-screen transparent dialog that hosts a WebView passed in by the caller. The constructor
 * does everything: it inflates the frame, sizes it to the screen, adds the WebView and shows the
 * dialog, and onCreate then widens the window to fill the screen. If the WebView is null the
 * dialog is dismissed without being shown. Back is the only way out and only when cancelable is
 * true, and every dismissal also closes the login activity.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.common.util.ResIdManger;

public class WebViewDialog extends Dialog {

    /**
     * Runs during the first show, which the constructor triggers, so the full-screen window
     * settings apply before the content is drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // The window is first set to the stored pixel sizes and then to MATCH_PARENT, which
            // fills the screen whatever those values are.
            window.setLayout(UserAccountMgr.getInstance().getWidthPixels(), UserAccountMgr.getInstance().getHeightPixels());
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Lets the window extend past the system bar areas, together with full screen, so the
            // page covers the whole display.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        UserAccountMgr.getInstance().closeLoginActivity();
    }

    public WebViewDialog(Context context, WebView webView, boolean cancelable) {
        super(context, ResIdManger.getResId(context, "style", "ld_transparent_dialog"));
        // The title feature must be requested before any content is set, so it comes before the
        // layout is inflated and attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(ResIdManger.getResId(context, "layout", "ld_msg_webview_layout"), null);
        FrameLayout rootLayout = (FrameLayout) ResIdManger.getResViewId(context, "root_layout", view);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The root frame gets the exact screen pixel sizes instead of MATCH_PARENT, so it does not
        // depend on the window's measured size.
        layoutParams.width = UserAccountMgr.getInstance().getWidthPixels();
        layoutParams.height = UserAccountMgr.getInstance().getHeightPixels();
        rootLayout.setLayoutParams(layoutParams);

        if (webView != null) {
            // A fully transparent WebView background lets the page's own transparent areas show
            // what lies behind the dialog.
            webView.setBackgroundColor(Color.parseColor("#00000000"));
            // The WebView must not already have a parent, since addView throws in that case.
            rootLayout.addView(webView);
            setContentView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Normal cancelling is turned off, so back only closes the dialog through the key
            // listener below, which honours the cancelable flag.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            show();
            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (cancelable) {
                            dismiss();
                        }
                    }
                    // Always returns false, so the key event still goes on to default handling
                    // after any dismiss.
                    return false;
                }
            });
        } else {
            // Without a WebView there is nothing to show; dismiss still closes the login activity.
            dismiss();
        }

    }
}
