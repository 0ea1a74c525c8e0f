/*
 * File and preference helpers for the account module. They store strings on external storage
 * encrypted with AesUtil and keep the Session as encrypted JSON in UserPreference under
 * "ldLoginInfo". They also build cache paths under a lazily created root directory and read device
 * identifiers from system properties, each with a fallback key. mRootDir is static state that
 * initDirector sets and getAccountPhotoPath reuses. Storage methods first check that external
 * storage is mounted.
 */
package com.ld.sdk.account.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.entry.info.UserInfo;
import com.ld.sdk.common.tools.pref.UserPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class FileUtil {
    public static final String TAG = "FileUtil";
    /**
     * Null until initDirector runs with storage mounted; it is assigned before the directory is
     * created, so it stays non-null even when mkdir fails.
     */
    private static File mRootDir;

    /**
     * 判断SDCard是否可用
     */
    private static boolean sdcardAvailable() {
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                return true;
            } else {
                Logger.d(TAG,"SDCard无法正常使用...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 初始化 路径和文件名称
     *
     * @param fileName
     */
    private static boolean init(String fileName) {
        try {
            Logger.d(TAG,"fileName =" + fileName);
            String parent = fileName.substring(0, fileName.lastIndexOf("/") + 1);
            File file = new File(parent);
            if (file.exists() && file.isDirectory()) {

            } else {
                file.mkdirs();
            }
            // 检测文件是否存在
            file = new File(fileName);
            // The second test adds nothing once the first holds, so in effect a file is created
            // only when nothing exists at the path.
            if (!file.exists() && !file.isFile()) {
                file.createNewFile();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 检测文件是否存在
     */
    public boolean exists(String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 文件重命名
     */
    public String rename(String path) {
        try {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                Logger.d(TAG,"修改前文件名称是：" + file.getName());
                String newPath = path.replace("_temp", "");
                Logger.d(TAG,"newPath=" + newPath);
                File newFile = new File(newPath);

                Logger.d(TAG,"修改后文件名称是：" + newFile.getName());
                // 修改文件名称
                boolean isSuccess = file.renameTo(newFile);
                if (isSuccess) {
                    Logger.d(TAG,"修改成功!");
                    return newFile.getPath();
                } else {
                    Logger.d(TAG,"修改失败!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *  判断sdcard是否挂载
     */
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Scans the app's declared providers for that class name and returns its authority, or "" when
     * it is absent or the lookup throws.
     */
    private static String getAuthority(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : packageInfo.providers) {
                if (provider.name.equals("com.ld.sdk.ApkFileProvider")) {
                    return provider.authority;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 判断apk文件是否存在
     */

    public static boolean isApkFileexists(File path) {
        if (path == null) {
            return false;
        }
        return path.exists() && path.isFile() && path.getName().endsWith(".apk");
    }

    /**
     * 初始化目录
     */
    public static void initDirector() {
        Logger.d("init director");
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Logger.d("sdcard not mounted---------------");
            Log.d("wy", "sdcard not mounted -----------");
            return;
        }
        mRootDir = new File(Environment.getExternalStorageDirectory(),
                "ld");
        if (mRootDir.exists() && !mRootDir.isFile()) {
        } else {
            if (!mRootDir.mkdir()) {
                Logger.d("创建douwan目录失败");
                return;
            }
        }
        File cacheDir = new File(mRootDir, "cache");
        if ((!cacheDir.exists()) || cacheDir.isFile()) {
            if (!cacheDir.mkdir()) {
                Logger.d("创建cache目录失败");
            }
        }
    }

    public static String getAccountPhotoPath(String path) {
        if ((!isMounted()) || path == null) {
            return null;
        }
        if (mRootDir == null) {
            initDirector();
            if (mRootDir == null) {
                return null;
            }
        }
        return mRootDir + "/" + "cache" + "/"
                + path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * 加密后保存字符串到文件
     *
     * @param str
     * @param fileName
     */
    public static boolean writeString(String str, String fileName) {
        // 判断SDCard是否可用
        if (sdcardAvailable()) {
            // 初始化 路径和文件名称
            init(fileName);
            try {
                // 文件输出流对象
                FileWriter fw = new FileWriter(new File(fileName), false);
                AesUtil aes = new AesUtil();
                String save = aes.getEncString(str);
                fw.write(save);
                fw.flush();
                fw.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 读取文件并解密
     *
     * @param fileName
     */
    public static String readString(String fileName) {
        String szReturn = null;
        if (sdcardAvailable()) {
            init(fileName);
            try (BufferedReader br = new BufferedReader(new FileReader(new File(
                        fileName)))) {
                String str = "";
                StringBuffer sbr = new StringBuffer();
                while ((str = br.readLine()) != null) {
                    sbr.append(str);
                }
                szReturn = sbr.toString();
                if (szReturn == null || szReturn.equals("")) {
                    return szReturn;
                }
                AesUtil aes = new AesUtil();
                szReturn = aes.getDesString(szReturn);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return szReturn;
    }

    public static UserInfo getUserInfo(Context context) {
        // The configured path is appended to the storage directory with no separator added.
        String filename = Environment.getExternalStorageDirectory()
                + ApiConfig.getInstance().getAccountFilePath();
        // 如果sdcard不存在则返回
        if (!sdcardAvailable()) {
            return null;
        }
        // 文件不存在则返回
        if (!(new File(filename)).exists()) {
            return null;
        }
        return UserFileUtil.getInstance(filename).getUser(context);
    }

    /**
     * Falls back to the second property only when the first is null or empty; getMnqVersion and
     * getMnqOpenId follow the same pattern.
     */
    public static String getCmid(Context context) {
        String cmid = Utils.getProperty(context, "ro.product.cmid");
        if (cmid == null || cmid.equals("")) {
            cmid = Utils.getProperty(context, "phone.mechineid");
        }
        return cmid;
    }

    public static String getMnqVersion(Context context) {
        String cversion = Utils.getProperty(context, "phone.version");

        if (cversion == null || cversion.equals("")) {
            cversion = Utils.getProperty(context, "ro.product.cversion");
        }
        return cversion;
    }

    public static String getMnqOpenId(Context context) {
        String openId = Utils.getProperty(context, "ro.product.copenid");
        if (openId == null || openId.isEmpty()) {
            openId = Utils.getProperty(context, "phone.openid");
        }
        return openId;
    }

    public static void saveLoginInfo(Context context, Session session) {
        // HTML escaping is disabled so that characters such as < and = stay literal in the stored
        // JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(session);

        AesUtil aes = new AesUtil();
        String saveInfo = aes.getEncString(json);
        UserPreference.getUserPreference().setPrefString(context,"ldLoginInfo",saveInfo);

    }

    /**
     * The reverse of saveLoginInfo: it reads the stored string, decrypts it with AesUtil and
     * parses the JSON into a Session.
     */
    public static Session getLoginInfo(Context context) {
        String savedInfo = UserPreference.getUserPreference().getPrefString(context,"ldLoginInfo","");
        AesUtil aes = new AesUtil();
        String json = aes.getDesString(savedInfo);
        Gson gson = new Gson();
        return gson.fromJson(json, Session.class);
    }

}
