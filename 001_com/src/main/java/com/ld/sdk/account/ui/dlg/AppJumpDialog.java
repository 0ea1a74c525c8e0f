/*
 * Shows caller-supplied text in a BaseDialog prompt and, on confirm, tests the text for marker
 * substrings in a fixed order to pick one explicit launch of another app's activity. Only a
 * missing target activity is caught, so the dialog still closes in that case.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * A prompt whose description is text. Confirm opens a fixed activity in another app when
 * the text contains one of two marker strings, and otherwise only dismisses.
 */
public class AppJumpDialog extends BaseDialog {
    public AppJumpDialog(Context context, final String text) {
        super(context);
        mDescTv.setText(text);

        setText("提示", "更新", "");
        setDescCenter();

        setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The first marker is checked first, so text containing both markers opens the
                    // first target; text with neither skips straight to dismissal.
                    if (text.contains("游戏中心")) {
                        ComponentName component = new ComponentName("com.android.flysilkworm",
                                "com.android.flysilkworm.app.activity.FrameworkActivity");
                        Intent intent = new Intent();
                        intent.setComponent(component);
                        // Lets the launch succeed even when the dialog's context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } else if (text.contains("雷电圈")) {
                        ComponentName component = new ComponentName("com.ld.phonestore",
                                "com.ld.phonestore.activity.SplashActivity");
                        Intent intent = new Intent();
                        intent.setComponent(component);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Runs after a launch, after a caught failure, or when no marker matched.
                dismiss();
            }
        });
    }
}
