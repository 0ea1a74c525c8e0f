/*
 * Builds a rounded white prompt dialog entirely in code, with a title, a message and two
 * equal-width buttons, and shows it as soon as it is constructed. The confirm button runs
 * checkAppInstall. If the app is installed, it jumps to the game's page. If not, it installs an
 * APK that is already downloaded or starts a download. onDownload, the download callbacks and
 * setJumpText share isDownloading, errorCount and mDownloadPath. Together they switch the buttons
 * between an idle look and a loading look. Window size and dimming are applied later, in onCreate,
 * which show() triggers.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.common.downloader.OnDownloadListener;
import com.ld.sdk.common.downloader.PRDownloader;
import com.ld.sdk.common.util.LdUtils;

public class LdqYunPhoneDialog extends Dialog {
    /**
     * Prefix of the download address. onDownload appends the store game id at download time, so
     * the query string has to end with the game id parameter.
     */
    public static String LDQ_DOWNLOAD_URL = "https://dist.store.example/ldq/ldstore.apk?channelId=14600&subChannelId=14674&gameId=";
    private Button mCancelButton;
    private Button mConfirmButton;
    /**
     * Absolute path of the finished APK, set only in onDownloadComplete. Once it is non-empty,
     * later confirm taps install from it instead of downloading again.
     */
    private String mDownloadPath;
    /**
     * True from the start of a download until setJumpText resets it. It stops checkAppInstall from
     * starting a second download when confirm is tapped again.
     */
    private boolean isDownloading = false;
    /**
     * Counts the retries that have already been scheduled. onError compares it against 2, and
     * setJumpText resets it to 0.
     */
    private int errorCount = 0;

    /**
     * initView builds the content and calls show(), so constructing the dialog is enough to
     * display it.
     */
    public LdqYunPhoneDialog(Context context) {
        super(context);
        initView(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置Dialog窗口的宽度和高度
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Width depends on orientation. For example, a landscape 2400x1080 screen gives
            // 2400*0.36 = 864 px, and a portrait 1080x2400 screen gives 1080*0.8 = 864 px.
            int screenWidth = UserAccountMgr.getInstance().getWidthPixels();
            if(screenWidth > UserAccountMgr.getInstance().getHeightPixels()){//横屏
                params.width = (int) (screenWidth * 0.36);
            }else{//竖屏
                params.width = (int) (screenWidth * 0.8);

            }
            params.gravity = Gravity.CENTER;  // 居中显示
            params.dimAmount = 0.6f;          // 背景透明度
            window.setAttributes(params);

            // 设置背景透明，以便自定义圆角背景
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // 背景变暗
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * requestWindowFeature has to run before setContentView, or Android throws. show() comes last,
     * so onCreate sees a dialog that is already fully built.
     */
    private void initView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(layoutParams);
        int dp20 = LdUtils.dip2px(context, 20);
        layout.setPadding(dp20, dp20, dp20, dp20);
        // 自定义圆角背景的 Drawable
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(LdUtils.dip2px(context, 12));  // 圆角半径
        background.setColor(Color.parseColor("#ffffff"));  // 背景颜色
        background.setStroke(4,Color.parseColor("#ffffff"));
        layout.setBackground(background);

        // 创建并添加标题
        TextView titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.parseColor("#333333"));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText("云托管推荐");
        layout.addView(titleTextView);

        int dp16 = LdUtils.dip2px(context, 16);
        // 创建并添加消息文本
        TextView messageTextView = new TextView(context);
        messageTextView.setTextColor(Color.parseColor("#666666"));
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageTextView.setText("检测到你有长时间游戏挂机的习惯，推荐你使用雷电圈云托管功能，7*24小时在线挂机，收益加倍！");
        messageTextView.setPadding(0, dp16, 0, dp16); // 设置上下边距
        layout.addView(messageTextView);

        // 创建并添加按钮容器
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 创建 Cancel 按钮
        mCancelButton = new Button(context);
        mCancelButton.setText("取消");
        // With Back and outside touches disabled below, this button is the only way to close the
        // dialog while it is idle.
        mCancelButton.setOnClickListener(v -> dismiss());

        // 创建 Confirm 按钮
        mConfirmButton = new Button(context);
        mConfirmButton.setText("立即使用");
        mConfirmButton.setOnClickListener(v -> {
            // 设置确认逻辑
            checkAppInstall(context);
        });

        // Both buttons must be added before setButton runs. setButton casts and edits
        // getLayoutParams, which holds a LinearLayout.LayoutParams only after addView.
        buttonLayout.addView(mCancelButton);
        buttonLayout.addView(mConfirmButton);

        layout.addView(buttonLayout);

        //设置按钮样式
        setButton(mCancelButton, "#999999", 15);
        setButton(mConfirmButton, "#000000", 0);

        // 设置Dialog属性
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // 去除标题栏
        setContentView(layout);  // 将布局作为内容视图
        show();  // 显示 Dialog
    }

    /**
     * 检查app是否安装
     */
    private void checkAppInstall(Context context) {
        // Any throwable from the version lookup, the jump or the install returns the dialog to its
        // idle look through setJumpText.
        try {
            long versionCode = LdUtils.getLDQVersion(context);
            if (versionCode != 0) {//非0 已安装
                LdUtils.jumpLdqGameDetailsPage(context, AccountApiImpl.getInstance().getLdStoreGameId());
            } else {//未安装
                if (mDownloadPath != null && !mDownloadPath.isEmpty()) {//已下载
                    LdUtils.installApk(getContext(), mDownloadPath);
                } else if (!isDownloading) {//未下载并且未开始下载
                    onDownload();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            setJumpText();
        }

    }

    /**
     * Runs for the first attempt and for each retry. Every call hides cancel, switches confirm to
     * the loading look, and starts a fresh download into the disk cache under the same fixed file
     * name.
     */
    private void onDownload() {
        isDownloading = true;
        mCancelButton.setVisibility(View.GONE);
        setDownloadButtonStatus(20);
        String downloadUrl = LDQ_DOWNLOAD_URL + AccountApiImpl.getInstance().getLdStoreGameId();
        String downloadPath = LdUtils.getDiskCachePath(getContext());
        PRDownloader.download(downloadUrl, downloadPath, "ldq_apk.apk")
                .build()
                .setOnProgressListener(progress -> {
                    // The percentage is computed in double and then truncated. For example, 3 MB
                    // of 8 MB gives 37.5, which shows as 37%.
                    int progressPercent = (int) ((double) progress.currentBytes / progress.totalBytes * 100);
                    mConfirmButton.setText("雷电圈云托管加载中..." + progressPercent + "%");
                }).start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // The idle look is restored before installing. If the installer is left, a
                        // later confirm tap reinstalls from mDownloadPath instead of downloading
                        // again.
                        setJumpText();
                        // Joins the cache directory with the file name passed to download() above.
                        mDownloadPath = downloadPath + "/ldq_apk.apk";
                        LdUtils.installApk(getContext(), mDownloadPath);
                    }

                    @Override
                    public void onError(com.ld.sdk.common.downloader.Error error) {
                        // The first two errors each retry after 2 s, giving three attempts in all.
                        // isDownloading stays set while a retry waits; setJumpText clears it and
                        // errorCount.
                        if (errorCount >= 2) {
                            setJumpText();
                        } else {
                            mConfirmButton.postDelayed(() -> {
                                onDownload();
                                errorCount++;
                            }, 2000);
                        }
                    }
                });
    }

    /**
     * Restores the idle state by clearing both counters, restoring the label, setting zero margins
     * and showing cancel. It is reached after a completed download, after the final error, and on
     * any exception in checkAppInstall.
     */
    private void setJumpText() {
        isDownloading = false;
        errorCount = 0;
        mConfirmButton.setText("立即使用");
        setDownloadButtonStatus(0);
        mCancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the margin in dp to both sides of confirm, which narrows it inside its weighted
     * slot. A non-zero margin also sets the loading label, while 0 leaves the text to the caller.
     */
    private void setDownloadButtonStatus(int margin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mConfirmButton.getLayoutParams();
        layoutParams.rightMargin = LdUtils.dip2px(getContext(), margin);
        layoutParams.leftMargin = LdUtils.dip2px(getContext(), margin);
        mConfirmButton.setLayoutParams(layoutParams);
        if (margin != 0) {
            mConfirmButton.setText("雷电圈云托管加载中...");
        }
    }

    private void setButton(Button btn, String color, int right) {
        // 按字重创建 Typeface 需要 Android 9.0 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            btn.setTypeface(
                    Typeface.create(btn.getTypeface(), 500, false)
            );
        }
        // 设置字体大小（可选）
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btn.setTextColor(Color.parseColor(color));
        // 设置布局参数，例如宽高或者边距
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        // Width 0 with weight 1 splits the button row equally between the two buttons.
        layoutParams.width = 0;
        layoutParams.weight = 1;
        layoutParams.height = LdUtils.dip2px(getContext(), 40);
        layoutParams.rightMargin = LdUtils.dip2px(getContext(), right);
        btn.setLayoutParams(layoutParams);
        // 设置按钮背景为圆角矩形
        GradientDrawable roundedBg = new GradientDrawable();
        roundedBg.setShape(GradientDrawable.RECTANGLE);
        roundedBg.setCornerRadius(LdUtils.dip2px(getContext(), 8));  // 设置圆角半径

        // Only the cancel button is passed a non-zero margin, so it alone gets the white fill and
        // thin grey outline.
        if (right != 0) {
            roundedBg.setColor(Color.parseColor("#ffffff"));  // 背景颜色
            roundedBg.setStroke(LdUtils.dip2px(getContext(), 1), Color.parseColor("#4D999999")); // 半透明，相当于 rgba(153,153,153,0.3)
        } else {
            roundedBg.setColor(Color.parseColor("#FFD521"));  // 背景颜色
        }

        // 将自定义的背景应用到按钮上
        btn.setBackground(roundedBg);
    }
}
