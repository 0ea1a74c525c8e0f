/*
 * Renders text as a QR code bitmap with ZXing: the bit matrix is painted black on white pixel by
 * pixel, then an optional logo bitmap is scaled into a centred square. The short createQRCode
 * overload fixes the logo at a fifth of the width and a one-module border. getAppIcon gives the
 * app's icon as a Drawable, or null if it can't be read.
 */
package com.ld.sdk.charge.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code images with the app icon in the middle.
 */
public class QRCodeUtils {

    public static Drawable getAppIcon(Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap createQRCode(String content, int width, int height, Bitmap logo) {
        return createQRCode(content, width, height, logo, 5, 1);
    }

    /**
     * The logo covers 1/logoScale of the code's width; margin is the white border in modules.
     * The highest error correction keeps the code readable under the logo. Returns null when
     * the code cannot be made.
     */
    public static Bitmap createQRCode(String content, int width, int height, Bitmap logo, int logoScale, int margin) {
        // An empty text or a non-positive size returns null before any encoding work.
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets non-ASCII text, such as Chinese, pass through the code intact.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, margin);
            // The matrix is scaled to at least the requested width and height, so the loop below
            // reads one matrix cell per bitmap pixel.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major: the pixel at (x, y) sits at y * width + x, the layout that setPixels
            // expects with a stride of width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null && logoScale > 0) {
                // Example: 300 by 300 with logoScale 5 gives a 60-pixel logo at left = top = 120,
                // covering 120 to 180 on both axes.
                int size = Math.min(width, height) / logoScale;
                int left = (width - size) / 2;
                int top = (height - size) / 2;
                // A null source rect draws the whole logo, stretched to fill the square.
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + size, top + size), null);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
