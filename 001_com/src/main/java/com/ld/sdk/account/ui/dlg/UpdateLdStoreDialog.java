/*
 * Asks the user to update the store app before logging in again; the update button opens one of
 * two apps by package name and then closes the dialog.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class UpdateLdStoreDialog extends BaseDialog {
    private boolean isUpdateLdStore = false;

    public UpdateLdStoreDialog(final Context context) {
        super(context);
        initView(context);
    }

    private void initView(final Context context) {
        // The message, and which app the button opens, depend on whether the store's content
        // provider answers.
        if (isInstallStore(context)) {
            mDescTv.setText("请更新雷电游戏中心后重新登录");
            isUpdateLdStore = true;
        } else {
            mDescTv.setText("请更新雷电助手后重新登录");
        }
        setText("提示", "更新", "");
        setDescCenter();
        setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.flysilkworm");
                // If the store was not detected, the other app's launch intent is used instead.
                if (!isUpdateLdStore) {
                    intent = context.getPackageManager().getLaunchIntentForPackage("com.ld.phonestore");
                }
                // A null intent means that package has no launch activity or is absent; the dialog
                // still closes.
                if (intent != null) {
                    context.startActivity(intent);
                }
                dismiss();
            }
        });
    }

    // 判断商店是否存在
    private boolean isInstallStore(Context context) {
        // Detection calls a named method on the store's content provider, passing this app's
        // package name. Any non-null Bundle counts as installed, and any exception counts as
        // absent.
        try {
            Uri uri = Uri.parse("content://com.android.flysilkworm.app.shared");
            Bundle data = context.getContentResolver().call(uri, "eindex", context.getPackageName(), null);
            return data != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
