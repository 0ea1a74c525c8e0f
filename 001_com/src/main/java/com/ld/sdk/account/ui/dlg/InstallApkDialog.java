/*
 * A dialog that asks the user to install the store app, downloads its APK through DownloadMgr with
 * a progress bar, and launches the installer. showDialog inflates the layout, wires the views and
 * registers a package broadcast receiver before showing, so every other method relies on the
 * fields it sets. The dialog closes when the download finishes, when the install broadcast for the
 * store package arrives, or when back is pressed. dismiss always clears the download task,
 * unregisters the receiver and closes the login activity.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.sdk.DownloadMgr;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.api.UpdateDownloadListener;
import com.ld.sdk.account.api.result.LDQInfoResult;
import com.ld.sdk.account.ui.accountview.weight.LineTextProgressView;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.squareup.picasso.Picasso;

public class InstallApkDialog extends Dialog implements View.OnClickListener {
    private String downloadUrl;

    private Context context;
    private String apkPath;

    private PackageReceiver receiver;

    private View progressLayout;
    private LineTextProgressView progressBar;
    private Button installButton;

    public InstallApkDialog(Context context) {
        super(context, ResIdManger.getResId(context, "style", "kkk_gift_dialog"));
    }

    /**
     * Must be the first call after construction: context, downloadUrl, installButton and the
     * progress views used by the click and download code are only set here.
     */
    public void showDialog(LDQInfoResult result) {
        this.context = getContext();
        this.downloadUrl = result.download_url;

        FunnelUtils.onFunnel(80012, "display");

        View view = ResIdManger.getResLayout(context, "ld_dialog_install_apk_layout");
        View back = ResIdManger.getResViewId(context, "ld_dialog_back", view);
        back.setOnClickListener(this);

        TextView titleTv = (TextView) ResIdManger.getResViewId(context, "title_tv", view);
        titleTv.setText("安装" + result.app_name);

        TextView appNameTv = (TextView) ResIdManger.getResViewId(context, "app_name", view);
        appNameTv.setText(result.app_name);

        TextView appDescTv = (TextView) ResIdManger.getResViewId(context, "app_desc", view);
        appDescTv.setText(result.app_desc);

        ImageView icon = (ImageView) ResIdManger.getResViewId(context, "icon_img", view);
        Picasso.with(context).load(result.app_icon).into(icon);

        installButton = (Button) ResIdManger.getResViewId(context, "install_apk_btn", view);
        installButton.setOnClickListener(this);

        TextView descTv = (TextView) ResIdManger.getResViewId(context, "install_apk_desc", view);
        progressBar = (LineTextProgressView) ResIdManger.getResViewId(context, "progressbar", view);
        progressLayout = ResIdManger.getResViewId(context, "download_apk_progress_layout", view);
        descTv.setText("需安装“" + result.app_name + "”才可使用该功能");

        // The receiver is registered before the dialog is shown, so an install that finishes while
        // it is open still closes it.
        registerReceiver();
        setContentView(view);
        show();
    }

    private void registerReceiver() {
        receiver = new PackageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // On API 34 and later the overload with an explicit export flag is used; older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= 34) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // Closes the dialog once the store app has been installed or updated
    class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED) ||
                        TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REPLACED)) {
                    // The package name comes from the scheme-specific part of the data URI;
                    // getPackageInfo throws NameNotFoundException if that package cannot be found,
                    // which is caught and logged.
                    if (intent.getData() != null) {
                        PackageInfo packageInfo = context.getPackageManager()
                                .getPackageInfo(intent.getData().getSchemeSpecificPart(), 0);

                        if (packageInfo.packageName.equals("com.ld.phonestore")) {
                            dismiss();
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The receiver is only unregistered when showDialog has set both context and receiver, so
     * dismissing a dialog that was never shown skips that step.
     */
    @Override
    public void dismiss() {
        DownloadMgr.getInstance().clearTask();
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
        UserAccountMgr.getInstance().closeLoginActivity();
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // View ids are resolved by resource name on each click and compared with the clicked
        // view's id.
        if (v.getId() == ResIdManger.getResId(context, "id", "ld_dialog_back")) {
            DownloadMgr.getInstance().clearTask();
            dismiss();
        } else if (v.getId() == ResIdManger.getResId(context, "id", "install_apk_btn")) {
            // The "download_complete" tag is set only by installDownloadedApk, so once it is
            // present a click launches the installer again rather than downloading.
            if (installButton.getTag() != null && installButton.getTag().equals("download_complete")) {
                installDownloadedApk(apkPath);
                FunnelUtils.onFunnel(80020, "click");
            } else {
                startDownload();
            }
        }
    }

    private void startDownload() {
        // The button is hidden while the progress layout is visible, which stops a second download
        // from starting during the first.
        installButton.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        DownloadMgr.getInstance().onDownload(context, downloadUrl, new UpdateDownloadListener() {
            @Override
            public void complete(String path) {
                // A null path counts as a failed install: an error toast is shown and the dialog
                // closes either way.
                if (null != path) {
                    apkPath = path;
                    installDownloadedApk(apkPath);
                    dismiss();
                } else {
                    LdToastUitl.ToastMessage(getContext(), "安装出错");
                    dismiss();
                }
            }

            @Override
            public void progress(int progress, long apkTotalSize, long netApkSize) {
                progressBar.setCurrentNum(progress);
            }

            // Swaps back to the button so the user can try the download again.
            @Override
            public void error() {
                installButton.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Marks the button as finished and restores it in place of the progress bar before handing the
     * file to the installer.
     */
    private void installDownloadedApk(String apkPath) {
        installButton.setVisibility(View.VISIBLE);
        installButton.setTag("download_complete");
        progressLayout.setVisibility(View.INVISIBLE);
        LdUtils.installApk(getContext(), apkPath);
    }
}
