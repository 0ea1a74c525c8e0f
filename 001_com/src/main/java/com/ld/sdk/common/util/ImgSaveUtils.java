/*
 * Saves a Bitmap as a PNG in an ldsdk folder, named after the app label plus the given name. On
 * API 29 and up it inserts a pending MediaStore entry under Pictures/ldsdk, writes the image, then
 * clears the pending flag. On older versions it writes a file under the external storage root and
 * sends a media-scanner broadcast. Each path reports success as a boolean.
 */
package com.ld.sdk.common.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片保存工具
 */
public class ImgSaveUtils {

    /**
     * 保存图片到相册的ldsdk文件夹，文件名为 应用名_fileName.png
     */
    public static boolean saveImage(Activity context, String fileName, Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        String appName = getAppName(context);
        // Example: app label "Demo" and fileName "qr" give "Demo_qr.png". If getAppName returns
        // null, string concatenation gives "null_qr.png".
        fileName = appName + "_" + fileName + ".png";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return saveImageToMediaStore(context, bmp, fileName);
        } else {
            return saveImageToGallery(context, bmp, fileName);
        }
    }

    private static boolean saveImageToGallery(Context context, Bitmap bmp, String fileName) {
        // 首先保存图片
        String appDirString = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ldsdk";
        File appDir = new File(appDirString);
        if (!appDir.exists()) {
            // mkdir creates only the last folder, and its result is ignored. If the folder still
            // is not there, FileOutputStream throws FileNotFoundException, which is caught below,
            // and the method returns false.
            appDir.mkdir();
        }
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 60 has no effect on the output.
            boolean isSuccess = bmp.compress(Bitmap.CompressFormat.PNG, 60, fos);
            fos.flush();
            fos.close();
            // 通知图库更新
            Uri uri = Uri.fromFile(file);
            // Asks the media scanner to index the new file so it shows in the gallery.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return isSuccess;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //截图保存图片兼容Android 10
    private static boolean saveImageToMediaStore(Context context, Bitmap bitmap, String fileName) {
        long timeStamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        //图片保存目录(相对路径)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "ldsdk");
        //设置文件名称
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        //设置文件类型
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        //开始时间戳
        values.put(MediaStore.MediaColumns.DATE_ADDED, timeStamp / 1000);
        //修改时间戳
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, timeStamp / 1000);
        //设置文件过期时间戳
        values.put(MediaStore.MediaColumns.DATE_EXPIRES, (timeStamp + DateUtils.DAY_IN_MILLIS) / 1000);
        //标记一下，此时文件处于pending状态
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        //生成uri
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        //写入文件
        boolean isSuccess;
        try (OutputStream out = contentResolver.openOutputStream(uri)) {
            isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // 若失败则删除这条记录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                contentResolver.delete(uri, null, null);
            }
            return false;
        }
        if (!isSuccess) {
            return false;
        }
        //写入完再次更新下
        values.clear();
        // Clearing IS_PENDING makes the entry visible to other apps. Nulling DATE_EXPIRES removes
        // the one-day expiry set on insert.
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
        contentResolver.update(uri, values, null, null);
        return true;   //true代表保存成功
    }

    //获取应用名
    private static String getAppName(Context context) {
        // Looks up the application label through its string resource id. Any exception, such as a
        // label with no resource id (labelRes 0), makes this return null.
        try {
            //获得包管理器
            PackageManager pm = context.getPackageManager();
            //获得包对象
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            //获取packageInfo中的ApplicationInfo对象
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
