/*
 * Shows a captcha check in a full-screen activity. onCreate measures the display, reads the
 * serialized DataBean from the "bean" extra and builds a VerifyDialog of screen size, which shows
 * itself on construction. Dismissing the dialog finishes the activity, so the activity lives
 * exactly as long as the dialog.
 */
package com.ld.sdk.account.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.ld.sdk.account.bean.ManMachineVerifyBean;

public class VerifyActivity extends Activity {

    private VerifyDialog mVerifyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 屏幕宽度（像素）
        int screenWidth = dm.widthPixels;
        // 屏幕高度（像素）
        int screenHeight = dm.heightPixels;
        // getExtras() must be non-null here. A missing or null "bean" value reaches setData as
        // null, which dismisses the dialog and so finishes the activity.
        ManMachineVerifyBean.DataBean dataBean = (ManMachineVerifyBean.DataBean) getIntent().getExtras().getSerializable("bean");
        mVerifyDialog = new VerifyDialog(this, screenWidth, screenHeight, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        mVerifyDialog.setData(dataBean);
    }

}
