/*
 * Tells the user to update one of two companion apps and log in again. A content-provider call
 * probes whether the first app is present, and that result chooses both the message and which
 * package's launch intent the update button opens.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class UpdateLauncherDialog extends BaseDialog {
    private boolean gameCenterInstalled = false;

    public UpdateLauncherDialog(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(final Context context) {
        // A non-null Bundle from the provider call counts as installed; a null Bundle or any
        // exception selects the other app.
        if (isProviderAvailable(context)) {
            mDescTv.setText("请更新星云游戏中心后重新登录");
            gameCenterInstalled = true;
        } else {
            mDescTv.setText("请更新星云助手后重新登录");
        }
        setText("提示", "更新", "");
        setDescCenter();
        setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.flysilkworm");
                if (!gameCenterInstalled) {
                    intent = context.getPackageManager().getLaunchIntentForPackage("com.ld.phonestore");
                }
                // If the chosen package has no launch intent, the button only dismisses the
                // dialog.
                if (intent != null) {
                    context.startActivity(intent);
                }
                dismiss();
            }
        });
    }

    private boolean isProviderAvailable(Context context) {
        try {
            Uri uri = Uri.parse("content://com.android.flysilkworm.app.shared");
            Bundle bundle = context.getContentResolver().call(uri, "eindex", context.getPackageName(), null);
            return bundle != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
