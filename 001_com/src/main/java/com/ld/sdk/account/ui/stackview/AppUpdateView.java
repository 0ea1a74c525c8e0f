/*
 * Shows an app-update screen that downloads a new APK, reports its progress and then launches the
 * installer. The constructor starts a report trace, configures the downloader, registers a detach
 * hook and builds the view; clicks on the download button lead to startDownload, whose callbacks
 * drive the rest. The button's current label acts as the screen's state: each label routes the
 * next click to install, download or customer support. restoreSettings runs at every exit point:
 * completion, final failure, cancel and detach.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.report.DataReportMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.result.GameInfoBean;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.listener.GameInfoListener;
import com.ld.sdk.account.ui.accountview.weight.CircleTransform;
import com.ld.sdk.account.ui.accountview.weight.LineTextProgressView;
import com.ld.sdk.common.downloader.DisplayInWindowListener;
import com.ld.sdk.common.downloader.OnDownloadListener;
import com.ld.sdk.common.downloader.PRDownloaderConfig;
import com.ld.sdk.common.downloader.Error;
import com.ld.sdk.common.downloader.Progress;
import com.ld.sdk.common.downloader.OnProgressListener;
import com.ld.sdk.common.downloader.PRDownloader;
import com.ld.sdk.common.downloader.httpclient.SSLUtils;
import com.ld.sdk.common.tools.pref.UserPreference;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.squareup.picasso.Picasso;

import java.io.File;

public class AppUpdateView extends LoginBaseView {
    private Context context;
    private TextView progressText;
    private LineTextProgressView progressBar;

    /**
     * Retries already made after a failed download; the third consecutive failure gives up.
     */
    private int retryCount = 0;
    private String updateType;

    /**
     * False only while a download is in flight, so window show/hide events pause and resume
     * nothing when no task exists.
     */
    private boolean downloadIdle = true;
    private int downloadTaskId;
    private String cacheDir;
    /**
     * Set once, from the first progress callback, and never recomputed.
     */
    private String totalSizeText;
    private String apkPath;
    private String downloadUrl;

    private Button downloadButton;
    private Button cancelButton;
    private View progressLayout;
    private View buttonLayout;
    private TextView titleText;
    private TextView descText;

    /**
     * The steps run in this order so the trace id exists before initView sends its first report,
     * and the downloader is configured before any click can start a task.
     */
    public AppUpdateView(Activity activity, View.OnClickListener clickListener) {
        super(activity, "ld_app_update_layout");

        DataReportMgr.getInstance().generateTraceId();
        initDownloadSdk(activity.getApplicationContext());
        registerDetachListener();
        initView(activity, clickListener);
    }

    /**
     * Uses the application context so the downloader holds no Activity reference; read and connect
     * timeouts are both 30 seconds.
     */
    private void initDownloadSdk(Context context) {
        PRDownloaderConfig config =
                PRDownloaderConfig.newBuilder().setReadTimeout(30 * 1000).setConnectTimeout(30 * 1000)
                        .setDatabaseEnabled(true).build();
        PRDownloader.initialize(context, config);
    }

    private void initView(Activity activity, View.OnClickListener clickListener) {
        this.context = activity;
        initCacheDir(activity);
        final InitResult initResult = AccountApiImpl.getInstance().getInitResult();

        // isUpdate == 1 makes this a forced update: the report tag becomes "Strong" and the cancel
        // button exits the game instead of dismissing the screen.
        if (initResult.isUpdate == 1) {
            updateType = "Strong";
        } else {
            updateType = "hot";
        }

        final ImageView iconView = ResIdManger.getResViewId(this.context, "game_icon_img", contentView);
        final ImageView bgView = ResIdManger.getResViewId(this.context, "update_layout_bg", contentView);
        final TextView nameText = ResIdManger.getResViewId(this.context, "game_name_tv", contentView);

        titleText = ResIdManger.getResViewId(this.context, "update_title_tv", contentView);
        descText = ResIdManger.getResViewId(this.context, "update_desc_tv", contentView);

        final LinearLayout layout = ResIdManger.getResViewId(this.context, "update_layout", contentView);
        final ImageView maskView = ResIdManger.getResViewId(this.context, "update_layout_mask", contentView);

        // Runs on every layout pass, so the background image and mask always match the content
        // block's current size.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bgView.getLayoutParams(); //获取当前控件的布局对象
                layoutParams.height = layout.getHeight(); //设置当前控件布局的高度
                layoutParams.width = layout.getWidth();
                bgView.setLayoutParams(layoutParams); //将设置好的布局参数应用到控件中
                maskView.setLayoutParams(layoutParams);
            }
        });

        DataReportMgr.getInstance().gameUpdateReport("sdk_update_browse", "", updateType);

        // Fills in icon, name, size text and artwork asynchronously; a null result leaves the
        // layout's default content in place.
        AccountApiImpl.getInstance().getGameInfo(initResult.ldStoreGameId, new GameInfoListener() {

            @Override
            public void listener(GameInfoBean gameInfoBean) {
                if (gameInfoBean != null) {

                    Picasso.with(context)
                            .load(gameInfoBean.game_slt_url)
                            .into(iconView);

                    int radius = LdUtils.dip2px(activity, ResIdManger.getResDimen(activity, "ld_dp_10"));
                    String pic_url = gameInfoBean.app_img_url_1;

                    // Prefer the video ad image when one is available
                    if (gameInfoBean.video_ad_img_url != null && !gameInfoBean.video_ad_img_url.isEmpty()) {
                        pic_url = gameInfoBean.video_ad_img_url;
                    }

                    Picasso.with(context)
                            .load(pic_url)
                            .transform(new CircleTransform(radius))
                            .into(bgView);

                    nameText.setText(gameInfoBean.gamename);
                    descText.setText("检测到新版本，更新包大小为" + LdUtils.getDataSize(gameInfoBean.game_size));

                    // The mask background is set 300 ms later, after the images have been
                    // requested.
                    descText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            maskView.setBackgroundResource(ResIdManger.getResDrawable(activity, "ld_update_bg"));
                        }
                    }, 300);
                }
            }
        });

        setTextBold(titleText);
        buttonLayout = ResIdManger.getResViewId(this.context, "button_layout", contentView);
        downloadButton = ResIdManger.getResViewId(this.context, "download_btn", contentView);
        cancelButton = ResIdManger.getResViewId(this.context, "cancel_btn", contentView);
        cancelButton.setText(initResult.isUpdate == 1 ? "退出游戏" : "取消");
        progressLayout = ResIdManger.getResViewId(this.context, "progress_layout",
                contentView);
        progressBar = ResIdManger.getResViewId(this.context, "progressbar", contentView);
        progressText = ResIdManger.getResViewId(this.context, "progress_text", contentView);
        // The action depends only on the button's current text, which startDownload's callbacks
        // rewrite. The install label opens the saved APK. Any label containing 更新 starts a
        // download. The support label opens feedbackUrl, or a fixed page when it is null. Any
        // other text, such as the low-storage label, does nothing.
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String btnText = downloadButton.getText().toString();
                if (btnText.equals("安装")) {
                    LdUtils.installApk(context, apkPath);
                } else if (btnText.contains("更新")) {
                    DataReportMgr.getInstance().gameUpdateReport("sdk_update_confirm", "", updateType);
                    // Normalizes the label back to 更新 so the button keeps routing to this branch
                    // after a retry.
                    downloadButton.setText("更新");
                    downloadUrl = initResult.appDownloadUrl;
                    buttonLayout.setVisibility(View.INVISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    titleText.setText("更新中，请勿退出当前界面");
                    startDownload();
                } else if (btnText.contains("联系客服")) {
                    if (initResult.feedbackUrl != null) {
                        LdUtils.intentBrowser(context, "2", initResult.feedbackUrl);
                    } else {
                        LdUtils.intentBrowser(context, "2", "https://www.support.example/");
                    }
                }
            }
        });

        // On a forced update the host Activity is finished and the login callback gets code 3.
        // Otherwise the app code is stored under appCancelUpdateCode, and a throwaway View tagged
        // 2 is clicked to hand control back to the caller's clickListener.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DataReportMgr.getInstance().gameUpdateReport("sdk_update_cancel", "", updateType);
                if (cancelButton.getText().equals("退出游戏")) {
                    restoreSettings();
                    activity.finish();
                    UserAccountMgr.getInstance().callbackLogin(3, "退出游戏", null);
                } else {
                    restoreSettings();
                    UserPreference.getUserPreference().setPrefInt(context,
                            "appCancelUpdateCode", initResult.appCode);
                    View view = new View(activity);
                    view.setTag(2);
                    view.setOnClickListener(clickListener);
                    view.performClick();
                }
            }
        });

        // Pause the running download while the view is hidden and resume it when shown again
        UserAccountMgr.getInstance().setDisplayInWindowListener(new DisplayInWindowListener() {

            @Override
            public void listener(boolean show) {
                if (!downloadIdle) {
                    if (show) {
                        PRDownloader.resume(downloadTaskId);
                    } else {
                        PRDownloader.pause(downloadTaskId);
                    }
                }
            }
        });
    }

    /**
     * Each retry calls this method again and creates a new task, overwriting downloadTaskId. The
     * file is always ld_update_apk.apk in cacheDir, so onDownloadComplete can rebuild the path
     * from cacheDir alone.
     */
    private void startDownload() {

        try {
            // Cleared before the task starts, so a visibility change during startup already pauses
            // or resumes the task.
            downloadIdle = false;
            downloadTaskId = PRDownloader.download(downloadUrl, cacheDir,
                    "ld_update_apk.apk").build().setOnProgressListener(new OnProgressListener() {

                @Override
                public void onProgress(Progress progress) {
                    // The check skips a division by zero when the total size is not yet known. For
                    // example, 25 MB of 100 MB gives a ratio of 0.25 and a progress value of 25.0.
                    if (progress.totalBytes > 0) {
                        double ratio = (double) progress.currentBytes / progress.totalBytes;
                        progressBar.setCurrentNum(ratio * 100);
                    }
                    if (LdUtils.isEmptyString(totalSizeText)) {
                        // Integer division truncates: 1,572,864 bytes gives 1M.
                        totalSizeText = progress.totalBytes / 1024 / 1024 + "M";
                        descText.setText("下载文件大小" + totalSizeText);
                    }
                    progressText.setText("更新包下载中...（" + progress.currentBytes / 1024 / 1024 + "MB/" + progress.totalBytes / 1024 / 1024 + "MB)");
                }
            }).start(new OnDownloadListener() {

                @Override
                public void onDownloadComplete() {
                    // The result is committed on the UI first, then the installer launches. The
                    // label is set to the install label, so a later click reopens the installer if
                    // this launch is dismissed.
                    restoreSettings();
                    downloadIdle = true;
                    progressBar.setCurrentNum(100);
                    DataReportMgr.getInstance().gameUpdateReport("sdk_update_download", "success", updateType);
                    buttonLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    downloadButton.setText("安装");
                    titleText.setText("下载完成，等待安装");
                    // cacheDir stays null when initCacheDir found no usable directory, and only a
                    // toast is shown in that case.
                    if (cacheDir != null) {
                        apkPath = cacheDir + "/ld_update_apk.apk";
                        LdUtils.installApk(context, apkPath);
                    } else {
                        LdToastUitl.ToastMessage(context, "安装出错");
                    }
                }

                @Override
                public void onError(Error error) {
                    // For connection errors, the exception text replaces the server message, and
                    // that text picks the branch below. Retry trace: the first failure finds
                    // retryCount 0 and retries, raising it to 1. The second failure retries and
                    // raises it to 2. The third failure gives up and offers customer support.
                    downloadIdle = true;
                    String errorMsg = error.getServerErrorMessage();
                    if (error.isConnectionError()) {
                        errorMsg = error.getConnectionException().toString();
                    }

                    if (retryCount >= 2) {
                        restoreSettings();
                        DataReportMgr.getInstance().gameUpdateReport("sdk_update_download", "fail", updateType, errorMsg);
                        buttonLayout.setVisibility(View.VISIBLE);
                        progressText.setText("更新失败，请联系客服");
                        downloadButton.setText("联系客服");
                    } else if (errorMsg != null && (errorMsg.contains("space") || errorMsg.contains("enospc"))) {
                        restoreSettings();
                        buttonLayout.setVisibility(View.VISIBLE);
                        progressText.setText("更新失败");
                        downloadButton.setText("设备内存不足");
                        retryCount = 0;
                    } else {
                        // Retry after a short delay
                        buttonLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startDownload();
                                retryCount++;
                            }
                        }, 2000);
                    }
                }
            });
        } catch (Throwable throwable) {
            restoreSettings();
            DataReportMgr.getInstance().gameUpdateReport("sdk_update_download", "fail", updateType, "下载异常 "  + throwable);
            buttonLayout.setVisibility(View.VISIBLE);
            progressText.setText("更新失败");
        }

    }

    /**
     * Errors are printed and swallowed, so the cleanup never interrupts the caller's UI flow or
     * Activity exit.
     */
    private void restoreSettings() {
        try {
            SSLUtils.restoreOriginalSettings();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The null check skips registration when the base class built no content view. Otherwise,
     * removing the screen from its window also runs restoreSettings.
     */
    private void registerDetachListener() {
        if(contentView == null) {
            return;
        }

        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                restoreSettings();
            }
        });
    }

    /**
     * Uses the external cache when storage is mounted or not removable, and the internal cache
     * otherwise. If the chosen directory is null, this.cacheDir keeps its previous value, which is
     * null on first use.
     */
    private void initCacheDir(Context ctx) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cacheDir = ctx.getExternalCacheDir();
        } else {
            cacheDir = ctx.getCacheDir();
        }
        if (cacheDir != null) {
            this.cacheDir = cacheDir.getPath();
        }
    }
}
