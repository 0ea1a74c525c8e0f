/*
 * Static helpers that resolve resources by name at runtime through getIdentifier in the app's own
 * package, convert between px and dp, decode Base64 images and test for a system library file. A
 * name that does not resolve gives id 0, so the helpers that use the id then fail or return
 * nothing.
 */
package com.ld.sdk.account.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

public class LdUtils {

    /**
     * base64转为bitmap
     *
     * @param base64Data
     */
    public static Bitmap stringToBitmap(String base64Data) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Only the presence of the file is checked, not its contents.
     */
    public static boolean isLdPlayer() {
        File file = new File("/system/lib/libldutils.so");
        return file.exists();
    }


    /**
     * Adding 0.5 before truncating rounds positive values to the nearest integer: 100px at density
     * 3.0 gives 33.33 + 0.5, which becomes 33.
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * For example, 10dp at density 2.75 gives 27.5 + 0.5, which becomes 28.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getResId(Context context, String type, String resName) {
        return context.getResources().getIdentifier(resName, type,
                context.getPackageName());
    }

    public static View getResViewId(Context context, String resName,
                                    View contentView) {
        return contentView.findViewById(context.getResources().getIdentifier(
                resName, "id", context.getPackageName()));
    }

    /**
     * getDimensionPixelSize rounds to whole pixels and ensures a nonzero size becomes at least one
     * pixel.
     */
    public static int getResDimen(Context context, String resName) {
        return context.getResources().getDimensionPixelSize(
                LdUtils.getResId(context, "dimen", resName));
    }

    public static int getResDrawable(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "drawable",
                context.getPackageName());
    }

    /**
     * Inflating with a null root means the layout's root layout_ attributes have no parent to
     * apply them to until the view is added elsewhere.
     */
    public static View getResLayout(Context context, String resName) {
        return LayoutInflater.from(context).inflate(
                LdUtils.getResId(context, "layout", resName), null);
    }

}
