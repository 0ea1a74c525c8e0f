/*
 * A dialog that suggests a cloud hosting feature and then either opens the store app, installs a
 * cached APK, or downloads that APK with a progress display. The constructor builds the whole view
 * tree in code and shows the dialog at once, and onCreate sizes the window on that first show. The
 * downloading flag, retryCount and apkPath carry state between clicks and download callbacks, so a
 * second click never starts a parallel download and a finished download is reused. resetState
 * returns the buttons and flags to the idle layout after success, final failure or an exception.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.common.downloader.Error;
import com.ld.sdk.common.downloader.OnDownloadListener;
import com.ld.sdk.common.downloader.OnProgressListener;
import com.ld.sdk.common.downloader.Progress;
import com.ld.sdk.common.downloader.PRDownloader;
import com.ld.sdk.common.util.LdUtils;

public class CloudHostDialog extends Dialog {
    private Button cancelButton;
    private Button confirmButton;

    /**
     * True from the start of a download until resetState runs; it blocks a second startDownload
     * from the confirm button.
     */
    private boolean downloading = false;
    /**
     * Set only when a download completes; once set, confirm installs this file instead of
     * downloading again.
     */
    private String apkPath;
    /**
     * Counts retries after failed downloads; with a limit of 2 there are at most three attempts in
     * all.
     */
    private int retryCount = 0;

    public CloudHostDialog(Context context) {
        super(context);
        buildLayout(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window == null) return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        int widthPixels = UserAccountMgr.getInstance().getWidthPixels();
        int heightPixels = UserAccountMgr.getInstance().getHeightPixels();
        // In landscape the dialog takes 36% of the width, for example 1920 px wide gives (int)
        // 691.2 = 691; in portrait it takes 80%, for example 1080 px gives 864.
        if (widthPixels > heightPixels) {
            params.width = (int) (widthPixels * 0.36);
        } else {
            params.width = (int) (widthPixels * 0.8);
        }
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Builds the card, title, message and two weighted buttons in code and then shows the dialog,
     * so creating an instance is enough to display it.
     */
    private void buildLayout(final Context context) {
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        rootLayout.setLayoutParams(rootLayoutParams);
        int padding = LdUtils.dip2px(context, 20);
        rootLayout.setPadding(padding, padding, padding, padding);

        GradientDrawable rootLayoutDrawable = new GradientDrawable();
        rootLayoutDrawable.setShape(GradientDrawable.RECTANGLE);
        rootLayoutDrawable.setCornerRadius(LdUtils.dip2px(context, 12));
        rootLayoutDrawable.setColor(Color.parseColor("#ffffff"));
        rootLayoutDrawable.setStroke(4, Color.parseColor("#ffffff"));
        rootLayout.setBackground(rootLayoutDrawable);

        TextView titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.parseColor("#333333"));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText("云托管推荐");
        rootLayout.addView(titleTextView);

        int margin = LdUtils.dip2px(context, 16);
        TextView messageTextView = new TextView(context);
        messageTextView.setTextColor(Color.parseColor("#666666"));
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageTextView.setText("检测到你有长时间游戏挂机的习惯，推荐你使用雷电圈云托管功能，7*24小时在线挂机，收益加倍！");
        messageTextView.setPadding(0, margin, 0, margin);
        rootLayout.addView(messageTextView);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        cancelButton = new Button(context);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton = new Button(context);
        confirmButton.setText("立即使用");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick(context);
            }
        });
        buttonLayout.addView(cancelButton);
        buttonLayout.addView(confirmButton);
        rootLayout.addView(buttonLayout);

        // styleButton reads the layout params the LinearLayout created during addView, so it must
        // run after both buttons are added or the cast would get null.
        styleButton(cancelButton, "#999999", 15);
        styleButton(confirmButton, "#000000", 0);

        // Neither back nor an outside tap closes it; only the cancel button calls dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootLayout);
        show();
    }

    /**
     * The checks run in order: a nonzero installed version code opens the game page in the store
     * app, then a cached APK is installed, and only if neither applies is a download started.
     */
    private void onConfirmClick(Context context) {
        try {
            long ldqVersionCode = LdUtils.getLDQVersion(context);
            if (ldqVersionCode != 0) {
                LdUtils.jumpLdqGameDetailsPage(context, AccountApiImpl.getInstance().getLdStoreGameId());
                return;
            }
            if (apkPath != null && !apkPath.isEmpty()) {
                LdUtils.installApk(getContext(), apkPath);
                return;
            }
            if (!downloading) {
                startDownload();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            resetState();
        }
    }

    /**
     * Hides cancel and widens the confirm margins to show a loading state, then downloads the APK
     * into the disk cache directory under a fixed file name.
     */
    private void startDownload() {
        downloading = true;
        cancelButton.setVisibility(View.GONE);
        updateButtonMargin(20);

        // The store game id is appended as the last query parameter, so each game requests its own
        // download.
        String url = "https://dist.store.example/app/store.apk?channelId=14600&subChannelId=14674&gameId=" +
                AccountApiImpl.getInstance().getLdStoreGameId();
        String cachePath = LdUtils.getDiskCachePath(getContext());
        PRDownloader.download(url, cachePath, "ldq_apk.apk")
                .build()
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        // Uses double division so the ratio is not cut to zero, for example 512 of
                        // 2048 bytes gives 0.25 * 100 = 25%.
                        int percent = (int) ((double) progress.currentBytes / progress.totalBytes * 100);
                        confirmButton.setText("雷电圈云托管加载中..." + percent + "%");
                    }
                }).start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // resetState runs before apkPath is set, so the flags clear and later
                        // confirm clicks go straight to installing the cached file.
                        resetState();
                        apkPath = cachePath + "/ldq_apk.apk";
                        LdUtils.installApk(getContext(), apkPath);
                    }

                    @Override
                    public void onError(Error error) {
                        // retryCount starts at 0: the first and second failures each schedule a
                        // retry, and the third failure, with retryCount at 2, resets state and
                        // stops.
                        if (retryCount >= 2) {
                            resetState();
                            return;
                        }
                        // Posting through the confirm button runs the retry on the UI thread after
                        // 2000 ms; downloading stays true meanwhile, so clicks do not start
                        // another download.
                        confirmButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startDownload();
                                retryCount++;
                            }
                        }, 2000);
                    }
                });
    }

    /**
     * Undoes everything startDownload changed, including the retry count, so a later click starts
     * again with a full set of attempts.
     */
    private void resetState() {
        downloading = false;
        retryCount = 0;
        confirmButton.setText("立即使用");
        updateButtonMargin(0);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * A nonzero margin also means the loading state, so the label switches to the loading text;
     * margin 0 leaves the text to the caller.
     */
    private void updateButtonMargin(int margin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
        params.rightMargin = LdUtils.dip2px(getContext(), margin);
        params.leftMargin = LdUtils.dip2px(getContext(), margin);
        confirmButton.setLayoutParams(params);
        if (margin != 0) {
            confirmButton.setText("雷电圈云托管加载中...");
        }
    }

    /**
     * The margin doubles as a style switch: nonzero (cancel, 15) gives a white button with a thin
     * grey border and a right gap, zero (confirm) gives a solid yellow button.
     */
    private void styleButton(Button button, String color, int margin) {
        // The weight-taking Typeface.create overload exists only from API 28, so older devices
        // keep the default weight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setTypeface(Typeface.create(button.getTypeface(), 500, false));
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setTextColor(Color.parseColor(color));
        // Width 0 with weight 1 splits the row evenly between the two buttons.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = 0;
        params.weight = 1;
        params.height = LdUtils.dip2px(getContext(), 40);
        params.rightMargin = LdUtils.dip2px(getContext(), margin);
        button.setLayoutParams(params);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(LdUtils.dip2px(getContext(), 8));
        if (margin != 0) {
            drawable.setColor(Color.parseColor("#ffffff"));
            drawable.setStroke(LdUtils.dip2px(getContext(), 1), Color.parseColor("#4D999999"));
        } else {
            drawable.setColor(Color.parseColor("#FFD521"));
        }
        button.setBackground(drawable);
    }
}
