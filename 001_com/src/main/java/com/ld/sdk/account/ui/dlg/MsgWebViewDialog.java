/*
 * Shows a WebView supplied by the caller in a full-screen dialog that cannot be cancelled, and
 * builds and shows it entirely inside the constructor. The constructor inflates the layout and
 * sizes its root to the pixel dimensions from UserAccountMgr. It then adds the WebView and calls
 * show(), which runs onCreate to stretch the window. The back key closes the dialog only when the
 * constructor flag allows it, and every dismissal also closes the login screen.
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

public class MsgWebViewDialog extends Dialog {
    /**
     * Runs during the first show(), which the constructor triggers, so these window settings apply
     * after the content view is already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(UserAccountMgr.getInstance().getWidthPixels(), UserAccountMgr.getInstance().getHeightPixels());//这里是设置dialog的大小

            // setLayout above writes the pixel size into these same attributes, and the
            // MATCH_PARENT values assigned here replace it, so the window fills its parent;
            // FLAG_LAYOUT_NO_LIMITS lets it extend past the screen edges.
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Every dismissal also closes the login screen, including the back-key path and the
     * constructor's path for a null WebView.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // 关闭登录界面
        UserAccountMgr.getInstance().closeLoginActivity();
    }

    public MsgWebViewDialog(Context context, WebView webView, boolean isBackKeyCloseWindow) {
        super(context, ResIdManger.getResId(context, "style", "ld_transparent_dialog"));

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        // 加载布局文件
        View view = inflater.inflate(ResIdManger.getResId(context, "layout", "ld_msg_webview_layout"), null);
        // The root is sized to the pixel size from UserAccountMgr, so the MATCH_PARENT values
        // given to the constructor are replaced.
        FrameLayout rootLayout = (FrameLayout) ResIdManger.getResViewId(context, "root_layout", view);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = UserAccountMgr.getInstance().getWidthPixels();
        layoutParams.height = UserAccountMgr.getInstance().getHeightPixels();
        rootLayout.setLayoutParams(layoutParams);
        // With no WebView nothing is shown, but dismiss() on the never-shown dialog still closes
        // the login screen.
        if (null != webView) {
            // An alpha of 00 makes the WebView background fully transparent, so whatever lies
            // behind the page content shows through.
            webView.setBackgroundColor(Color.parseColor("#00000000"));
            rootLayout.addView(webView);
            this.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Cancelling is disabled, so neither the back key nor an outside tap closes the dialog
            // by default; only the key listener below can.
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
            this.show();
            // Registered after show(); it handles the key events that arrive from then on.
            this.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        if (isBackKeyCloseWindow){  // 按下的是BACK，且允许返回键关闭
                            MsgWebViewDialog.this.dismiss(); //对话框消失
                        }
                        // Returning false leaves the event unconsumed, but the dialog is not
                        // cancelable, so default back handling does not close it; when
                        // isBackKeyCloseWindow is false the back key does nothing.
                        return false;
                    }
                    return false;
                }
            });
        }else {
            this.dismiss();
        }


    }

}
