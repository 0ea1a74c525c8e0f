/*
 * Builds the update screen: it fills a game card from the init result and a game-info lookup, then
 * lets the user download the update package with PRDownloader and install it. A click on the
 * download button calls startDownload, whose listeners move the progress bar and, on completion,
 * switch the button to install mode. Errors retry after a delay until errorCount reaches 2, then
 * offer a support page. isDownloaded, mDownloadId and errorCount are shared by the click handlers,
 * the downloader callbacks and the window-display listener, which pauses or resumes a running
 * download. Each way out of the screen calls restoreDownloadSslSettings, and so does detaching the
 * view.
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
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.result.GameInfoBean;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.listener.GameInfoListener;
import com.ld.sdk.account.ui.accountview.weight.CircleTransform;
import com.ld.sdk.account.ui.accountview.weight.LineTextProgressView;
import com.ld.sdk.common.downloader.DisplayInWindowListener;
import com.ld.sdk.common.downloader.OnDownloadListener;
import com.ld.sdk.common.downloader.OnProgressListener;
import com.ld.sdk.common.downloader.PRDownloader;
import com.ld.sdk.common.downloader.PRDownloaderConfig;
import com.ld.sdk.common.downloader.Progress;
import com.ld.sdk.common.downloader.httpclient.SSLUtils;
import com.ld.sdk.common.tools.pref.UserPreference;
import com.ld.sdk.common.util.LdToastUitl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;
import com.squareup.picasso.Picasso;

import java.io.File;

public class GameUpdateView extends BaseStackView {
    /**
     * Every attempt writes under this one name in mDownloadDirPath, and onDownloadComplete
     * rebuilds the install path from the same name.
     */
    private static final String LD_UPDATE_FILE = "ld_update_apk.apk";
    private TextView progress_text;
    private View mButtonLayout, mProgressLayout;
    private Button mDownloadBtn, mCancelBtn;
    private LineTextProgressView progressbar;
    private Context mContext;
    private TextView mUpdateTitleTv, mUpdateDescTv;

    // App下载链接
    private String mDownloadUrl;
    // 下载地址
    private String mDownloadPath;
    // 下载本地存储文件夹地址
    private String mDownloadDirPath;
    // 下载唯一标识
    private int mDownloadId;
    // App大小
    private String mAppSize;

    // 下载失败次数
    private int errorCount = 0;
    // 是否下载完毕
    private boolean isDownloaded = true;

    // 上报的更新类型
    private String mReportUpdateStatus;

    /**
     * Order matters: the downloader must be initialised before any click can call startDownload,
     * and the detach listener needs contentView, which registerSslRestoreOnDetach skips when it is
     * null.
     */
    public GameUpdateView(Activity context, View.OnClickListener listener) {
        super(context, "ld_app_update_layout");
        DataReportMgr.getInstance().generateTraceId();
        // Passes the application context, so the downloader is not tied to this activity.
        initDownloader(context.getApplicationContext());
        registerSslRestoreOnDetach();
        initView(context, listener);
    }

    /**
     * Both timeouts are in milliseconds (30 s). The database option lets the library keep download
     * state between attempts.
     */
    private void initDownloader(Context context) {
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30_000)
                .setConnectTimeout(30_000)
                .setDatabaseEnabled(true)
                .build();
        PRDownloader.initialize(context, config);
    }

    private void initView(Activity context, View.OnClickListener listener) {
        mContext = context;
        // Sets mDownloadDirPath before any download; it can stay null, which onDownloadComplete
        // checks.
        getDiskCachePath(context);
        InitResult initResult = AccountApiImpl.getInstance().getInitResult();
        // isUpdate == 1 marks a forced update, reported as "Strong", otherwise "hot"; the same
        // flag picks the cancel button text below.
        mReportUpdateStatus = initResult.isUpdate == 1 ? "Strong" : "hot";
        ImageView game_icon_img = (ImageView) ResIdManger.getResViewId(mContext, "game_icon_img", contentView);
        ImageView update_layout_bg = (ImageView) ResIdManger.getResViewId(mContext, "update_layout_bg", contentView);
        TextView game_name_tv = (TextView) ResIdManger.getResViewId(mContext, "game_name_tv", contentView);
        mUpdateTitleTv = (TextView) ResIdManger.getResViewId(mContext, "update_title_tv", contentView);
        mUpdateDescTv = (TextView) ResIdManger.getResViewId(mContext, "update_desc_tv", contentView);
        LinearLayout update_layout = (LinearLayout) ResIdManger.getResViewId(mContext, "update_layout", contentView);
        ImageView update_layout_mask = (ImageView) ResIdManger.getResViewId(mContext, "update_layout_mask", contentView);
        // 获取游戏区域图片高度宽度重新设置给背景图 避免尺寸不匹配bug
        update_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = update_layout.getHeight();
                int width = update_layout.getWidth();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) update_layout_bg.getLayoutParams();
                // Without this early return, setting new LayoutParams would request another layout
                // and call this listener again and again.
                if (layoutParams.height == height && layoutParams.width == width) {
                    return;
                }
                layoutParams.height = height;
                layoutParams.width = width;
                update_layout_bg.setLayoutParams(layoutParams);
                // The mask gets the same LayoutParams object as the background, so both keep one
                // size.
                update_layout_mask.setLayoutParams(layoutParams);
            }
        });
        DataReportMgr.getInstance().gameUpdateReport("sdk_update_browse", "", mReportUpdateStatus);
        // The result arrives through the listener; a null bean leaves the layout's default icon,
        // image and texts.
        AccountApiImpl.getInstance().getGameInfo(initResult.ldStoreGameId, new GameInfoListener() {
            @Override
            public void listener(GameInfoBean bean) {
                if (bean != null) {
                    Picasso.with(mContext).load(bean.game_slt_url).into(game_icon_img);
                    // 加载圆形图片 ld_dp_10
                    int topRadius = LdUtils.dip2px(context, ResIdManger.getResDimen(context, "ld_dp_10"));
                    String app_img_url_1 = bean.app_img_url_1;
                    // A non-empty video ad image takes the place of app_img_url_1 as the card
                    // background.
                    if (bean.video_ad_img_url != null && !bean.video_ad_img_url.isEmpty()) {
                        app_img_url_1 = bean.video_ad_img_url;
                    }
                    Picasso.with(mContext)
                            .load(app_img_url_1)
                            .transform(new CircleTransform(topRadius))
                            .into(update_layout_bg);
                    game_name_tv.setText(bean.gamename);
                    mUpdateDescTv.setText("检测到新版本，更新包大小为" + LdUtils.getDataSize(bean.game_size));
                    // The mask background is applied 300 ms later, not together with the image
                    // load.
                    mUpdateDescTv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            update_layout_mask.setBackgroundResource(ResIdManger.getResDrawable(context, "ld_update_bg"));
                        }
                    }, 300);
                }
            }
        });
        setTextBold(mUpdateTitleTv);
        mButtonLayout = ResIdManger.getResViewId(mContext, "button_layout", contentView);
        mDownloadBtn = (Button) ResIdManger.getResViewId(mContext, "download_btn", contentView);
        mCancelBtn = (Button) ResIdManger.getResViewId(mContext, "cancel_btn", contentView);
        String appCancelBtText = initResult.isUpdate == 1 ? "退出游戏" : "取消";
        mCancelBtn.setText(appCancelBtText);
        mProgressLayout = ResIdManger.getResViewId(mContext, "progress_layout", contentView);
        progressbar = (LineTextProgressView) ResIdManger.getResViewId(mContext, "progressbar", contentView);
        progress_text = (TextView) ResIdManger.getResViewId(mContext, "progress_text", contentView);
        // 按钮点击事件
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text serves as the screen's state: the layout's initial text
                // containing "更新", "安装" after completion, "联系客服" after the last failure. Any other
                // text, such as "设备内存不足", matches no branch.
                String buttonText = mDownloadBtn.getText().toString();
                if (buttonText.equals("安装")) {
                    LdUtils.installApk(mContext, mDownloadPath);
                } else if (buttonText.contains("更新")) {
                    // 上报下载按钮点击
                    DataReportMgr.getInstance().gameUpdateReport("sdk_update_confirm", "", mReportUpdateStatus);
                    mDownloadBtn.setText("更新");
                    // The URL is read at click time from initResult, not cached at construction.
                    mDownloadUrl = initResult.appDownloadUrl;
                    // The buttons are hidden (INVISIBLE keeps their space) while the progress row
                    // is shown; onDownloadComplete reverses this.
                    mButtonLayout.setVisibility(View.INVISIBLE);
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mUpdateTitleTv.setText("更新中，请勿退出当前界面");
                    startDownload();
                } else if (buttonText.contains("联系客服")) {
                    // Falls back to a fixed support page when the init result has no feedback URL.
                    if (initResult.feedbackUrl != null) {
                        LdUtils.intentBrowser(mContext, "2", initResult.feedbackUrl);
                    } else {
                        LdUtils.intentBrowser(mContext, "2", "https://support.example/");
                    }
                }
            }
        });
        // 退出游戏/取消更新
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 按钮点击上报
                DataReportMgr.getInstance().gameUpdateReport("sdk_update_cancel", "", mReportUpdateStatus);
                // "退出游戏" is set only for a forced update, so this path finishes the activity and
                // reports code 3 to the login callback instead of returning to the game.
                if (mCancelBtn.getText().equals("退出游戏")) {
                    restoreDownloadSslSettings();
                    context.finish();
                    //回调
                    UserAccountMgr.getInstance().callbackLogin(3, "退出游戏", null);
                } else {
                    restoreDownloadSslSettings();
                    // Records the declined version code under "appCancelUpdateCode" before
                    // leaving.
                    UserPreference.getUserPreference().setPrefInt(mContext, "appCancelUpdateCode", initResult.appCode);
                    // A throwaway view tagged 2 is clicked so the caller's listener handles
                    // navigation, the same way real buttons pass their tags.
                    View jumpView = new View(context);
                    jumpView.setTag(2);
                    jumpView.setOnClickListener(listener);
                    jumpView.performClick();
                }
            }
        });
        // Pauses the download when the window is hidden and resumes it when shown, but only while
        // isDownloaded is false, so it never touches a finished or failed id.
        UserAccountMgr.getInstance().setDisplayInWindowListener(new DisplayInWindowListener() {
            @Override
            public void listener(boolean display) {
                if (!isDownloaded) {
                    if (display) {
                        PRDownloader.resume(mDownloadId);
                    } else {
                        PRDownloader.pause(mDownloadId);
                    }
                }
            }
        });
    }

    private void startDownload() {
        try {
            isDownloaded = false;
            // Each attempt, including retries, replaces mDownloadId, so pause and resume always
            // target the latest request.
            mDownloadId = PRDownloader.download(mDownloadUrl, mDownloadDirPath, LD_UPDATE_FILE)
                    .build()
                    .setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // Guards against dividing by an unknown or zero total. Example: 25 MB
                            // of 100 MB gives 0.25, shown as 25.0.
                            if (progress.totalBytes > 0) {
                                double ratio = (double) progress.currentBytes / progress.totalBytes;
                                progressbar.setCurrentNum(ratio * 100);
                            }
                            // 初始化大小
                            if (LdUtils.isEmptyString(mAppSize)) {
                                // Integer division truncates: 52,428,800 bytes gives "50M". It is
                                // set only once, because mAppSize is non-empty afterwards.
                                mAppSize = progress.totalBytes / 1024 / 1024 + "M";
                                mUpdateDescTv.setText("下载文件大小" + mAppSize);
                            }
                            // 拼接下载大小文本
                            StringBuilder builder = new StringBuilder();
                            // Whole megabytes only, so 1,572,864 bytes shows as 1MB.
                            builder.append("更新包下载中...").append("（").append(progress.currentBytes / 1024 / 1024).append("MB")
                                    .append("/").append(progress.totalBytes / 1024 / 1024).append("MB").append(")");
                            progress_text.setText(builder.toString());
                        }
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            // Success ends the download, so settings are restored here, before the
                            // installer is launched.
                            restoreDownloadSslSettings();
                            isDownloaded = true;
                            progressbar.setCurrentNum(100);
                            // 上报下载结果
                            DataReportMgr.getInstance().gameUpdateReport("sdk_update_download", "success", mReportUpdateStatus);
                            mButtonLayout.setVisibility(View.VISIBLE);
                            mProgressLayout.setVisibility(View.GONE);
                            mDownloadBtn.setText("安装");
                            mUpdateTitleTv.setText("下载完成，等待安装");
                            // mDownloadDirPath is null only when getDiskCachePath found no cache
                            // directory.
                            if (mDownloadDirPath != null) {
                                mDownloadPath = mDownloadDirPath + "/" + LD_UPDATE_FILE;
                                LdUtils.installApk(mContext, mDownloadPath);
                            } else {
                                LdToastUitl.ToastMessage(mContext, "安装出错");
                            }
                        }

                        @Override
                        public void onError(com.ld.sdk.common.downloader.Error error) {
                            // Marked finished so the display listener stops pausing or resuming
                            // the failed id during the retry wait.
                            isDownloaded = true;
                            String errorMessage = error.getServerErrorMessage();
                            // Connection errors carry no server message, so the exception's text
                            // is used for reporting and the space check.
                            if (error.isConnectionError()) {
                                errorMessage = error.getConnectionException().toString();
                            }
                            // 超过两次下载则直接弹出联系客服
                            if (errorCount >= 2) {
                                restoreDownloadSslSettings();
                                DataReportMgr.getInstance().gameUpdateReport("sdk_update_download", "fail", mReportUpdateStatus, errorMessage);
                                mButtonLayout.setVisibility(View.VISIBLE);
                                progress_text.setText("更新失败，请联系客服");
                                mDownloadBtn.setText("联系客服");
                                return;
                            }
                            // 错误信息为空间不足
                            if (errorMessage != null && (errorMessage.contains("space") || errorMessage.contains("enospc"))) {
                                restoreDownloadSslSettings();
                                mButtonLayout.setVisibility(View.VISIBLE);
                                progress_text.setText("更新失败");
                                mDownloadBtn.setText("设备内存不足");
                                errorCount = 0;
                                return;
                            }
                            // 暂停 2s 后重试
                            mButtonLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startDownload();
                                    errorCount++;
                                }
                            }, 2000);
                        }
                    });
        } catch (Throwable throwable) {
            restoreDownloadSslSettings();
            DataReportMgr.getInstance().gameUpdateReport("sdk_update_download", "fail", mReportUpdateStatus, "下载异常 " + throwable);
            mButtonLayout.setVisibility(View.VISIBLE);
            progress_text.setText("更新失败");
        }
    }

    /**
     * Errors are only printed, so callers in click handlers and download callbacks never see an
     * exception.
     */
    private void restoreDownloadSslSettings() {
        try {
            SSLUtils.restoreOriginalSettings();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Detaching covers ways out that bypass both buttons, such as the view being removed by its
     * container.
     */
    private void registerSslRestoreOnDetach() {
        if (contentView == null) {
            return;
        }
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                restoreDownloadSslSettings();
            }
        });
    }

    private void getDiskCachePath(Context context) {
        // External cache is used when storage is mounted or built in, otherwise internal cache;
        // either getter can return null, leaving mDownloadDirPath unset.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File cachePath = context.getExternalCacheDir();
            if (cachePath != null) {
                mDownloadDirPath = cachePath.getPath();
            }
        } else {
            File cachePath = context.getCacheDir();
            if (cachePath != null) {
                mDownloadDirPath = cachePath.getPath();
            }
        }
    }
}
