/*
 * Shows the base dialog as an update prompt. The confirm button opens one of two fixed launcher
 * activities, chosen by which marker word the message text contains, and then dismisses the
 * dialog.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 *  应用升级弹弹窗
 */
public class AppUpdateDialog extends BaseDialog {
    public AppUpdateDialog(Context context,String text) {
        super(context);
        // The base constructor has already called show(), so this text and the listener are
        // applied to a dialog that is already visible.
        loadData(text);
    }

    private void loadData(final String text) {
        mDescTv.setText(text);
        setText("提示","更新","");
        setDescCenter();
        // This replaces the base confirm listener, so BaseDialog.confirmClick never runs for this
        // dialog and the dismiss at the end has to be done here.
        setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The first marker is tested first, so text containing both markers opens the
                    // first activity; text containing neither starts nothing and only dismisses.
                    if (text.contains("游戏中心")){
                        ComponentName componentName = new ComponentName("com.android.flysilkworm","com.android.flysilkworm.app.activity.FrameworkActivity");
                        Intent intent = new Intent();
                        intent.setComponent(componentName);
                        // NEW_TASK lets startActivity work even when the dialog's context is not
                        // an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }else if (text.contains("雷电圈")){
                        ComponentName componentName = new ComponentName("com.ld.phonestore","com.ld.phonestore.activity.SplashActivity");
                        Intent intent = new Intent();
                        intent.setComponent(componentName);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                AppUpdateDialog.this.dismiss();
            }
        });
    }
}
