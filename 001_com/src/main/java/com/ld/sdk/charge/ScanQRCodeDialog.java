/*
 * Non-cancelable dialog that shows a payment QR code with the app icon at its centre and a
 * 120-second countdown. showQRCode inflates the layout, wires the close and refresh buttons to a
 * ScanQRCodeListener, sizes the code from the screen width and shows the dialog. resetQRCode
 * regenerates the image for a new URL and restarts the countdown. showQRCode must run before
 * resetQRCode, because the views and mQRCodeWidth are set only on the first load.
 */
package com.ld.sdk.charge;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.charge.util.QRCodeUtils;
import com.ld.sdk.common.util.ResIdManger;

public class ScanQRCodeDialog extends Dialog {
    /**
     * Countdown length in seconds; one tick is posted per second.
     */
    private static final int WAIT_TIME = 120;
    private int waitTime = WAIT_TIME;
    private ScanQRCodeListener mScanQRCodeListener;
    private TextView mCountdownTv;
    private TextView mDuplicatePayHintTv;
    private int mQRCodeWidth;
    private ImageView mQrcodeImage;
    private FrameLayout mQrcodeLayout;
    private LinearLayout mExpiredLayout;
    private Runnable mCountdownTask;
    /**
     * When true, the running countdown stops after its next text update, and the flag returns to
     * false.
     */
    private boolean isStop = false;

    public ScanQRCodeDialog(Context context) {
        super(context, ResIdManger.getResId(context, "style", "kkk_gift_dialog"));
    }

    /**
     * Sets the window width at creation: 85% of the screen width in portrait and 50% in landscape.
     * For example, a 1080x1920 portrait screen gives 918 px.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //当对话框第一次出现时调用
        Context context = getContext();
        Resources resources = context.getResources();
        if (getWindow() != null) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if( width < height) {
                params.width = (int) (metrics.widthPixels * 0.85);
            } else {
                params.width = (int) (metrics.widthPixels * 0.5);
            }
            getWindow().setAttributes(params);
        }
    }

    /**
     * Removes the pending countdown tick so it stops updating the views of a dismissed dialog.
     */
    @Override
    public void dismiss() {
        if (mCountdownTv != null && mCountdownTask != null) {
            mCountdownTv.removeCallbacks(mCountdownTask);
        }
        super.dismiss();
    }

    /**
     * 显示二维码
     *
     * @param qrCodeUrl 二维码url
     * @param listener  二维码点击操作回调接口
     */
    public void showQRCode(String qrCodeUrl, ScanQRCodeListener listener) {
        // The listener must be non-null, because both buttons call it without a check.
        mScanQRCodeListener = listener;
        Context context = getContext();
        View view = ResIdManger.getResLayout(context, "ld_sdk_pay_scan_qrcode_layout");
        ImageView closeImage = (ImageView) ResIdManger.getResViewId(context, "close_image", view);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanQRCodeListener.closePay();
            }
        });

        mExpiredLayout = (LinearLayout) ResIdManger.getResViewId(context, "expired_layout", view);
        View button = ResIdManger.getResViewId(context, "refresh_qrcode_button", view);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanQRCodeListener.resetQRCode();
            }
        });

        mQrcodeImage = (ImageView) ResIdManger.getResViewId(context, "qrcode_image", view);
        mQrcodeLayout = (FrameLayout) ResIdManger.getResViewId(context, "qrcode_layout", view);
        mCountdownTv = (TextView) ResIdManger.getResViewId(context, "countdown_text", view);
        mDuplicatePayHintTv = (TextView) ResIdManger.getResViewId(context, "duplicate_payment_hint_tv", view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The views are looked up and the content set before loadQRCode, which reads and changes
        // their layout params.
        setContentView(view, params);
        loadQRCode(context, qrCodeUrl, true);
        // Neither the back key nor a touch outside closes the dialog; closing goes through the
        // close button's listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        show();
    }

    /**
     * 刷新二维码
     *
     * @param qrCodeUrl 二维码url
     */
    public void resetQRCode(String qrCodeUrl) {
        Context context = getContext();
        loadQRCode(context, qrCodeUrl, false);
    }

    /**
     * isInit is true only on the first load. That load sizes the views and stores mQRCodeWidth,
     * which later refreshes reuse.
     */
    private void loadQRCode(Context context, String qrCodeUrl, boolean isInit) {
        if (isInit) {
            int width = getContext().getResources().getDisplayMetrics().widthPixels;

            /**
             * 设置二维码扫码窗口大小
             */
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mQrcodeImage.getLayoutParams();
            // The code image is a square of 54% of the screen width; for example, 1080 px gives
            // 583 px.
            mQRCodeWidth = (int) (width * 0.54);
            layoutParams.width = mQRCodeWidth;
            layoutParams.height = mQRCodeWidth;
            mQrcodeImage.setLayoutParams(layoutParams);

            /**
             * 设置二维码背景框大小
             */
            FrameLayout.LayoutParams backLayoutParams = (FrameLayout.LayoutParams) mQrcodeLayout.getLayoutParams();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;
            // The 15 dp border is rounded to pixels. At density 3.0 that is 45, so the frame is
            // 583 + 45 = 628 px square.
            int frameBorder = (int) (density * 15 + 0.5f);
            backLayoutParams.width = mQRCodeWidth + frameBorder;
            backLayoutParams.height = backLayoutParams.width;
            mQrcodeLayout.setLayoutParams(backLayoutParams);

            // Resized after 2 seconds so the expired overlay matches the image's laid-out width
            // rather than the requested width.
            mQrcodeImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mExpiredLayout.getLayoutParams();
                    params.width = mQrcodeImage.getWidth();
                    params.height = mQrcodeImage.getWidth();
                    mExpiredLayout.setLayoutParams(params);
                }
            }, 2000);
        }

        /**
         * 获取应用图标作为二维码中心的logo
         */
        Drawable drawable = QRCodeUtils.getAppIcon(context);
        Bitmap logo = null;
        if (drawable != null) {
            // 判断当前版本是否大于或等于 Android O(即8.0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
                logo = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(logo);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } else {
                logo = ((BitmapDrawable) drawable).getBitmap();
            }
        }

        /**
         * 生成二维码
         */
        Bitmap bitmap = QRCodeUtils.createQRCode(qrCodeUrl, (int) (mQRCodeWidth * 0.6), (int) (mQRCodeWidth * 0.6), logo);
        mQrcodeImage.setImageBitmap(bitmap);
        // Each load hides the expired overlay and restarts the countdown.
        mExpiredLayout.setVisibility(View.GONE);
        setWaitTime();
    }

    /**
     * 设置二维码刷新时间
     */
    protected void setWaitTime() {
        // Each call builds a new task and resets the count to 120 seconds.
        waitTime = WAIT_TIME;
        mCountdownTv.setText(waitTime + " 秒后刷新二维码，");
        mDuplicatePayHintTv.setVisibility(View.VISIBLE);

        mCountdownTask = new Runnable() {
            public void run() {
                // The count starts at 120 and the first tick shows 119. At the 120th tick it
                // reaches 0, the overlay and expiry text appear, and no further tick is posted.
                // waitTime is back at 120 for the next load.
                waitTime -= 1;
                if (waitTime <= 0) {
                    waitTime = WAIT_TIME;
                    mExpiredLayout.setVisibility(View.VISIBLE);
                    mCountdownTv.setText("二维码已过期，请点击刷新");
                    mDuplicatePayHintTv.setVisibility(View.GONE);
                } else {
                    mCountdownTv.setText(waitTime + " 秒后刷新二维码，");
                    if (isStop) {
                        isStop = false;
                        return;
                    }
                    mCountdownTv.postDelayed(mCountdownTask, 1000);
                }
            }
        };
        mCountdownTv.postDelayed(mCountdownTask, 1000);
    }
}
