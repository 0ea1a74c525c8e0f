/*
 * Shows a prompt that offers to exit the game or keep playing, optionally with a QR code and an
 * entry that opens, downloads or installs the ldq store app. The constructor inflates the layout
 * by resource name and wires each section in turn. onCreate later sizes the window from the screen
 * pixels in UserAccountMgr and the init result's cphLead flag. Every button cancels the dialog and
 * then calls whichever of the three listeners is set, and every close path ends in dismiss, which
 * also closes the login activity. The download flow keeps its state in isDownloading, errorCount
 * and mDownloadPath, so repeated clicks neither restart a running download nor fetch the file
 * twice.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.result.GameInfoBean;
import com.ld.sdk.account.listener.GameInfoListener;
import com.ld.sdk.charge.util.QRCodeUtils;
import com.ld.sdk.charge.util.ScreenFitUtils;
import com.ld.sdk.common.downloader.OnDownloadListener;
import com.ld.sdk.common.downloader.OnProgressListener;
import com.ld.sdk.common.downloader.PRDownloader;
import com.ld.sdk.common.downloader.Progress;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

import java.net.URLEncoder;

public class TipsDialog extends Dialog {
    /**
     * Base download address; onDownload appends the store game id to the end of it, so the string
     * must end with the gameId parameter.
     */
    public static String LDQ_DOWNLOAD_URL = "https://dist.vendor.example/ldq/ldstore.apk?channelId=14600&subChannelId=14674&gameId=";
    /**
     * Style name resolved at runtime through ResIdManger rather than through a compiled R id.
     */
    private static final String CUSTOM_DIALOG_STYLE = "KKKDialog";
    private TipsActionListener actionListener;
    private TipsCancelListener cancelListener;
    private TipsCloseListener closeListener;
    private int mWidth;
    private boolean mPortrait;
    private TextView mJumpLdqAppTv;
    private ImageView mJumpLdqAppImg;
    /**
     * True only when cphLead is 1 and the device is not a yun phone; it decides whether the ldq
     * section is wired or hidden.
     */
    private boolean isLoadLdqYunPhone;
    /**
     * Set while a download is running so clicks on the ldq entry do not start a second one;
     * setJumpText clears it.
     */
    private boolean isDownloading = false;
    /**
     * Counts retries of a failed download; setJumpText resets it to zero.
     */
    private int errorCount = 0;
    /**
     * Full path of the downloaded apk, set only after a successful download; while it is null or
     * empty, a click downloads instead of installing.
     */
    private String mDownloadPath;

    @Override
    public void dismiss() {
        // Dialog.cancel also ends in dismiss, so the close button and both button listeners also
        // close the login activity here.
        super.dismiss();
        UserAccountMgr.getInstance().closeLoginActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int width = UserAccountMgr.getInstance().getWidthPixels();
            int height = UserAccountMgr.getInstance().getHeightPixels();
            // Landscape branch. On an LD player with cphLead not 1, the width ratio depends on
            // isBigDpi and the screen width: for example, 1920x1080 with big dpi gives 1920 * 0.52
            // = 998 px, and without big dpi gives 1920 * 0.32 = 614 px.
            if (width > UserAccountMgr.getInstance().getHeightPixels()) {
                // 横屏
                if (AccountApiImpl.getInstance().getInitResult().cphLead != 1 && LdUtils.isLdPlayer()) {
                    if (UserAccountMgr.getInstance().isBigDpi()
                            && width >= 1920) {
                        lp.width = (int) (width * 0.52);
                    } else if (UserAccountMgr.getInstance().isBigDpi()) {
                        lp.width = (int) (width * 0.44);
                    } else {
                        lp.width = (int) (width * 0.32);
                    }
                } else {
                    // A landscape height of 1920 means the width is above 1920, so a slightly
                    // larger ratio is used: 0.5 instead of 0.48.
                    if (height == 1920) {
                        lp.width = (int) (width * 0.5);
                    } else {
                        lp.width = (int) (width * 0.48);
                    }
                }
            } else {
                // Portrait branch, checked in order. cphLead 1 with height 1920 gives 0.95 (1080 →
                // 1026 px). Taller screens give 0.75. cphLead 1 alone, or height 1920 alone, gives
                // 0.88. Everything else gives 0.8.
                if (AccountApiImpl.getInstance().getInitResult().cphLead == 1 && height == 1920) {
                    lp.width = (int) (width * 0.95);
                } else if (height > 1920) {
                    lp.width = (int) (width * 0.75);
                } else if (AccountApiImpl.getInstance().getInitResult().cphLead == 1 || height == 1920) {
                    lp.width = (int) (width * 0.88);
                } else {
                    lp.width = (int) (width * 0.8);
                }
            }
            // Records the width actually applied to the window.
            mWidth = lp.width;
            window.setAttributes(lp);
        }
    }

    public TipsDialog(Context context) {
        super(context, ResIdManger.getResId(context, "style", CUSTOM_DIALOG_STYLE));
        // Together with onKeyDown swallowing the back key, this leaves the buttons as the only way
        // to close the dialog.
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = UserAccountMgr.getInstance().getWidthPixels();
        int height = UserAccountMgr.getInstance().getHeightPixels();
        // Fixed at construction; loadQRCode uses it to choose the last argument passed to
        // createQRCode.
        mPortrait = width < height;
        View contentView = ResIdManger.getResLayout(context, "ld_dialog_tips");
        setContentView(contentView);
        ImageView close = (ImageView) ResIdManger.getResViewId(context, "kkk_dialog_close", contentView);
        // Only this flag decides whether the ldq section is wired with click handling or removed
        // from the layout with GONE.
        isLoadLdqYunPhone = AccountApiImpl.getInstance().getInitResult().cphLead == 1 && !LdUtils.isYunPhone();
        if (isLoadLdqYunPhone) {
            // 加载下载ldq布局
            loadDownloadLdq(context, contentView);
        } else {
            ResIdManger.getResViewId(context, "ldq_yun_phone_layout", contentView).setVisibility(View.GONE);
        }
        // 加载当前游戏名
        loadCurrentGameName(context, contentView);
        // 加载按钮
        loadButton(context, contentView);
        // 加载二维码
        loadQRCode(context, contentView);
        // The close button exists only on LD player; elsewhere it is hidden and the user must pick
        // one of the two buttons.
        if (LdUtils.isLdPlayer()) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isShowing()) {
                        cancel();
                    }
                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                }
            });
        } else {
            close.setVisibility(View.GONE);
        }
    }

    private void loadCurrentGameName(Context context, View contentView) {
        final TextView currentGameName = (TextView) ResIdManger.getResViewId(context, "game_name", contentView);
        String appName = LdUtils.getAppName(getContext());
        if (appName.length() > 4) {
            // Shortens long names to three characters, an ellipsis and the last character. For
            // example, "ABCDEFG" becomes "ABC...G"; a name of exactly four characters is kept
            // whole.
            appName = appName.substring(0, 3) + "..." + appName.substring(appName.length() - 1);
        }
        String tipsStr;
        if (LdUtils.isLdPlayer()) {
            tipsStr = "关电脑也能挂";
        } else {
            tipsStr = "退游戏也能继续挂";
        }
        currentGameName.setText(tipsStr + "《" + appName + "》！");
    }

    private void loadDownloadLdq(final Context context, View contentView) {
        mJumpLdqAppTv = (TextView) ResIdManger.getResViewId(context, "jump_ldq_app_tv", contentView);
        mJumpLdqAppImg = (ImageView) ResIdManger.getResViewId(context, "jump_ldq_app_img", contentView);
        ResIdManger.getResViewId(context, "jump_ldq_app_layout", contentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A non-zero version means the store app is installed, so the click jumps
                    // straight to this game's detail page.
                    if (LdUtils.getLDQVersion(context) != 0) {
                        LdUtils.jumpLdqGameDetailsPage(context, AccountApiImpl.getInstance().getLdStoreGameId());
                    } else { // 雷电圈商店没有安装
                        // The first click downloads; once mDownloadPath is set, later clicks
                        // reinstall from the saved file without downloading again.
                        if (mDownloadPath == null || mDownloadPath.isEmpty()) {
                            if (!isDownloading) { // 是否下载中
                                onDownload();
                            }
                        } else {
                            LdUtils.installApk(getContext(), mDownloadPath);
                        }
                    }
                } catch (Throwable throwable) {
                    // Any failure, including one thrown while installing, restores the idle label
                    // and icon and clears the download flags.
                    throwable.printStackTrace();
                    setJumpText();
                }
            }
        });

    }

    /**
     * 下载安装雷电圈商店
     */
    private void onDownload() {
        // Set before the request starts, so a second click during the download is ignored by the
        // click handler.
        isDownloading = true;
        mJumpLdqAppImg.setVisibility(View.GONE); // 隐藏跳转图标
        String downloadUrl = LDQ_DOWNLOAD_URL + AccountApiImpl.getInstance().getLdStoreGameId();
        if (LdUtils.isLdPlayer()) {
            // On LD player one channel value in the query string is swapped for another.
            downloadUrl = downloadUrl.replace("14674", "14673");
        }
        String downloadPath = LdUtils.getDiskCachePath(getContext());
        PRDownloader.download(downloadUrl, downloadPath, "ldq_apk.apk")
                .build()
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        // Progress is a whole-number percentage; for example, 512 of 2048 bytes
                        // gives 25%.
                        int percent = (int) (((double) progress.currentBytes / progress.totalBytes) * 100);
                        mJumpLdqAppTv.setText("雷电圈云托管加载中..." + percent + "%");
                    }
                }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // The label is reset before the install starts, and the saved path lets later
                // clicks install without downloading again.
                setJumpText();
                mDownloadPath = downloadPath + "/ldq_apk.apk";
                LdUtils.installApk(getContext(), mDownloadPath);
            }

            @Override
            public void onError(com.ld.sdk.common.downloader.Error error) {
                // errorCount is raised only after each retry is started. The first two errors each
                // schedule a retry 2 s later, so a third error gives up and resets the state, for
                // three attempts in all. isDownloading stays true during the wait.
                if (errorCount >= 2) {
                    setJumpText();
                } else {
                    mJumpLdqAppTv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDownload();
                            errorCount++;
                        }
                    }, 2000);
                }
            }
        });
    }

    private void setJumpText() {
        // Returns the ldq entry to its idle state: not downloading, zero retries, default label
        // and icon shown.
        isDownloading = false;
        errorCount = 0;
        mJumpLdqAppTv.setText("立即使用");
        mJumpLdqAppImg.setVisibility(View.VISIBLE); // 显示跳转图标
    }

    private void loadButton(Context context, View contentView) {
        Button exitMnq = (Button) ResIdManger.getResViewId(context, "mnq_exit", contentView);
        Button exitPhone = (Button) ResIdManger.getResViewId(context, "phone_exit", contentView);
        Button continueMnqGame = (Button) ResIdManger.getResViewId(context, "mnq_continue_game", contentView);
        Button continuePhoneGame = (Button) ResIdManger.getResViewId(context, "phone_continue_game", contentView);
        View phoneLayout = ResIdManger.getResViewId(context, "phone_layout", contentView);
        View mnqLayout = ResIdManger.getResViewId(context, "mnq_layout", contentView);
        // The layout shows the mnq buttons by default; off LD player they are swapped for the
        // phone buttons.
        if (!LdUtils.isLdPlayer()) {
            mnqLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
        }
        // 监听
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowing()) {
                    cancel();
                }
                // logoutPage is reported only when a confirm listener is set; the dialog is
                // cancelled either way.
                if (actionListener != null) {
                    AccountApiImpl.getInstance().logoutPage(89);
                    actionListener.onConfirm();
                }
            }
        };
        exitPhone.setOnClickListener(listener);
        exitMnq.setOnClickListener(listener);
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    cancel();
                }
                // Qualified with TipsDialog.this because the local variable of the same name hides
                // the field.
                if (TipsDialog.this.cancelListener != null) {
                    TipsDialog.this.cancelListener.onCancel();
                }
            }
        };
        continueMnqGame.setOnClickListener(cancelListener);
        continuePhoneGame.setOnClickListener(cancelListener);
    }

    private void loadQRCode(Context context, View contentView) {
        final ImageView image_ad = (ImageView) ResIdManger.getResViewId(context, "image_ad", contentView);
        View qr_code_layout = ResIdManger.getResViewId(context, "qrcode_layout", contentView);
        final boolean fileExists = ScreenFitUtils.isFileExists();
        // Without the file or a store game id, the QR section is removed. When cphLead is not 1,
        // the title is raised to 80 dp to fill the space.
        if (!fileExists || AccountApiImpl.getInstance().getLdStoreGameId() == 0) {
            if (AccountApiImpl.getInstance().getInitResult().cphLead != 1) {
                TextView title_tv = (TextView) ResIdManger.getResViewId(context, "title_tv", contentView);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) title_tv.getLayoutParams();
                layoutParams.height = LdUtils.dip2px(context, 80);
                title_tv.setLayoutParams(layoutParams);
            }
            qr_code_layout.setVisibility(View.GONE);
        } else {
            // The result may arrive after the constructor returns; a null bean leaves the QR area
            // as the layout left it.
            AccountApiImpl.getInstance().getGiftData(new GameInfoListener() {
                @Override
                public void listener(final GameInfoBean bean) {
                    if (bean != null) {
                        try {
                            // The download URL is percent-encoded so that it can be carried as a
                            // single query value.
                            final String url = "https://www.vendor.example/app/" + bean.id + ".html?url=" + URLEncoder.encode(bean.app_download_url, "UTF-8") + "&source=sdk";
                            image_ad.setVisibility(View.VISIBLE);
                            // Posting runs after layout, so getWidth returns the measured size
                            // instead of 0.
                            image_ad.post(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap icon = LdUtils.getAppIcon(context);
                                    int width = image_ad.getWidth();
                                    // Both sides use the view's width, so the code is square.
                                    int height = image_ad.getWidth();
                                    // On an LD player with a screen width of 1920, the code
                                    // shrinks to 80%; for example, a 300 px view gives 240x240.
                                    if (LdUtils.isLdPlayer() && UserAccountMgr.getInstance().getWidthPixels() == 1920) {
                                        width = (int) (image_ad.getWidth() * 0.8);
                                        height = width;
                                    }
                                    // The last argument is 1 in landscape and 0 in portrait, based
                                    // on mPortrait.
                                    Bitmap qrCode = QRCodeUtils.createQRCode(url, width, height, icon,
                                            4, !mPortrait ? 1 : 0);
                                    image_ad.setImageBitmap(qrCode);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 点击确认按钮监听
     */
    public void setOnConfirmListener(TipsActionListener listener) {
        actionListener = listener;
    }

    /**
     * 点击取消按钮监听
     */
    public void setOnCancelListener(TipsCancelListener listener) {
        cancelListener = listener;
    }

    public void setOnCloseListener(TipsCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it cannot close the dialog; other keys go through normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called after the exit button cancels the dialog.
     */
    public interface TipsActionListener {
        void onConfirm();
    }

    /**
     * Called after a continue button cancels the dialog.
     */
    public interface TipsCancelListener {
        void onCancel();
    }

    /**
     * Called after the close button, which only exists on LD player.
     */
    public interface TipsCloseListener {
        void onClose();
    }

    /**
     * Applies text sizes and margins to the ldq and QR labels: smaller sizes from the dp variants
     * on LD player, and larger ones from getResDimen elsewhere. The same margin value is used for
     * the top and bottom of the jump layout, the top of the hint and the top padding of the ldq
     * section.
     */
    private void mnq1920(Context context, View contentView) {
        TextView jumpLdqAppTv = (TextView) ResIdManger.getResViewId(context, "jump_ldq_app_tv", contentView);
        TextView yunPhoneHintTv = (TextView) ResIdManger.getResViewId(context, "yun_phone_hint_tv", contentView);
        TextView currentGameName = (TextView) ResIdManger.getResViewId(context, "game_name", contentView);
        TextView scanToPhoneTv = (TextView) ResIdManger.getResViewId(context, "scan_to_phone_tv", contentView);
        int topMargin = ResIdManger.getResDimenDp(context, "ld_dp_10");
        int tvSize = ResIdManger.getResDimenDp(context, "ld_sp_7");
        int currentSize = ResIdManger.getResDimenDp(context, "ld_sp_9");
        if (!LdUtils.isLdPlayer()) { // 非雷电模拟器
            topMargin = ResIdManger.getResDimenDp(context, "ld_dp_12");
            tvSize = ResIdManger.getResDimen(context, "ld_sp_9");
            currentSize = ResIdManger.getResDimen(context, "ld_sp_11");
        } else {
            if (mPortrait) {
                int scanSize = ResIdManger.getResDimenDp(context, "ld_sp_8");
            }
        }
        currentGameName.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        jumpLdqAppTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvSize);
        yunPhoneHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvSize);
        scanToPhoneTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvSize);
        LinearLayout jumpLdqAppLayout = (LinearLayout) ResIdManger.getResViewId(context, "jump_ldq_app_layout", contentView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) jumpLdqAppLayout.getLayoutParams();
        params.topMargin = topMargin;
        params.bottomMargin = params.topMargin;
        jumpLdqAppLayout.setLayoutParams(params);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) yunPhoneHintTv.getLayoutParams();
        params2.topMargin = topMargin;
        yunPhoneHintTv.setLayoutParams(params2);
        ResIdManger.getResViewId(context, "ldq_yun_phone_layout", contentView).setPadding(0, topMargin, 0, 0);
    }
}
