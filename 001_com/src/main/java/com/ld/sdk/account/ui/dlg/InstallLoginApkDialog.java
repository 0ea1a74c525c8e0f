/*
 * Offers to download and install a missing app described by an LDQInfoResult, showing its name,
 * description and icon. showDialog builds the view, registers a package-install receiver and shows
 * the dialog. The install button first starts a DownloadMgr download that reports progress, and
 * once a file path arrives it launches the installer. The button's tag records a finished
 * download, so a later tap installs instead of downloading again. Dismissal clears the download
 * task, unregisters the receiver and closes the login activity, and the receiver itself dismisses
 * the dialog once one fixed package is added or replaced.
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

/**
 * 下载并安装不存在的app
 */
public class InstallLoginApkDialog extends Dialog implements View.OnClickListener {
    private Button install_apk_btn;
    private LineTextProgressView progressBar;
    private String mDownloadPath;
    private View download_apk_progress_layout;
    private String download_url;
    private Context mContext;
    private InstallLoginApkDialog.ApkInstallBroadcast mApkInstallBroadcast;

    public InstallLoginApkDialog(Context context) {
        // The constructor only applies the style; nothing is built or shown until showDialog is
        // called.
        super(context, ResIdManger.getResId(context, "style", "kkk_gift_dialog"));
    }
    public void showDialog(LDQInfoResult data ){
        // mContext is first set here, so registerReceiver and onClick rely on showDialog having
        // run; dismiss skips unregistering when it has not.
        this.mContext = getContext();
        download_url = data.download_url;
        FunnelUtils.onFunnel(80012,"display");
        View rootView = ResIdManger.getResLayout(mContext, "ld_dialog_install_apk_layout");
        ResIdManger.getResViewId(mContext,"ld_dialog_back",rootView).setOnClickListener(this);
        TextView tv_title = ResIdManger.getResViewId(mContext, "title_tv",rootView);
        tv_title.setText("安装"+ data.app_name);
        TextView app_name = ResIdManger.getResViewId(mContext, "app_name",rootView);
        app_name.setText(data.app_name);
        TextView app_desc = ResIdManger.getResViewId(mContext, "app_desc",rootView);
        app_desc.setText(data.app_desc);
        ImageView icon_img = ResIdManger.getResViewId(mContext, "icon_img",rootView);
        Picasso.with(mContext).load(data.app_icon).into(icon_img);

        install_apk_btn = ResIdManger.getResViewId(mContext,"install_apk_btn",rootView);
        install_apk_btn.setOnClickListener(this);
        TextView install_apk_desc = ResIdManger.getResViewId(mContext, "install_apk_desc",rootView);
        progressBar = ResIdManger.getResViewId(mContext, "progressbar",rootView);
        download_apk_progress_layout = ResIdManger.getResViewId(mContext, "download_apk_progress_layout",rootView);
        install_apk_desc.setText("需安装“"+ data.app_name +"”才可使用该功能");

        //注册广播
        registerReceiver();

        setContentView(rootView);
        show();
    }

    private void registerReceiver() {
        //注册广播
        mApkInstallBroadcast = new ApkInstallBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        // From API 34 on, the export flag is passed explicitly; older releases use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mContext.registerReceiver(mApkInstallBroadcast,intentFilter,Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mApkInstallBroadcast,intentFilter);
        }
    }
    @Override
    public void dismiss() {
        DownloadMgr.getInstance().clearTask();

        // Both null checks cover a dialog that was dismissed without showDialog ever registering
        // the receiver.
        if(mContext != null&&mApkInstallBroadcast!=null) mContext.unregisterReceiver(mApkInstallBroadcast);
        UserAccountMgr.getInstance().closeLoginActivity();
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Clicked views are matched against ids resolved by name, the same way the views were
        // found.
        if(v.getId() == ResIdManger.getResId(mContext,"id","ld_dialog_back")){
            DownloadMgr.getInstance().clearTask();
            dismiss();
        }else if(v.getId() == ResIdManger.getResId(mContext,"id","install_apk_btn")){
            // The tag is set only in startInstallApk, so until a download completes every tap
            // starts a download.
            if (install_apk_btn.getTag() != null && install_apk_btn.getTag().equals("download_complete")){
                startInstallApk(mDownloadPath);
                FunnelUtils.onFunnel(80020,"click");
            }else {
                startDownloadApk();
            }
        }
    }


    private void startDownloadApk() {
        // The button is hidden while the progress row shows; error() reverses this so the user can
        // try again.
        install_apk_btn.setVisibility(View.INVISIBLE);
        download_apk_progress_layout.setVisibility(View.VISIBLE);
        DownloadMgr.getInstance().onDownload(mContext,download_url, new UpdateDownloadListener() {
            @Override
            public void complete(String path) {
                // A null path counts as failure: a toast is shown and the dialog closes, with no
                // retry.
                if(path!=null) {
                    mDownloadPath = path;
                    // The installer is launched and the dialog then dismisses at once, which also
                    // unregisters the receiver.
                    startInstallApk(mDownloadPath);
                    InstallLoginApkDialog.this.dismiss();
                }else {
                    LdToastUitl.ToastMessage(InstallLoginApkDialog.this.getContext(),"安装出错");
                    InstallLoginApkDialog.this.dismiss();
                }
            }
            @Override
            public void error() {
                install_apk_btn.setVisibility(View.VISIBLE);
                download_apk_progress_layout.setVisibility(View.INVISIBLE);
            }
            @Override
            public void progress(int progress, long contentLength, long curtLength) {
                // Only the percentage is drawn; the byte counts are ignored.
                progressBar.setCurrentNum(progress);
            }
        });
    }

    private void startInstallApk(String path) {
        install_apk_btn.setVisibility(View.VISIBLE);
        install_apk_btn.setTag("download_complete");
        download_apk_progress_layout.setVisibility(View.INVISIBLE);

        LdUtils.installApk(getContext(), path);
    }

    class ApkInstallBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both added and replaced count, so installing over an existing copy also closes
                // the dialog.
                if (TextUtils.equals(intent.getAction(),"android.intent.action.PACKAGE_ADDED") ||
                        TextUtils.equals(intent.getAction(),"android.intent.action.PACKAGE_REPLACED")) {

                    if (intent.getData() != null) {
                        // The package name is the scheme-specific part of the broadcast's data
                        // URI. getPackageInfo throws NameNotFoundException when that package
                        // cannot be found, and the exception is caught and logged below.
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(intent.getData().getSchemeSpecificPart(), 0);
                        // Only one fixed package name closes the dialog; installs of any other
                        // package are ignored.
                        if (packageInfo.packageName.equals("com.ld.phonestore")) {//同一个包的apk
                            InstallLoginApkDialog.this.dismiss();
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
