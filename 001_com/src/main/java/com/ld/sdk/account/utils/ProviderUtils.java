/*
 * Reads and writes the account list shared through the content provider, keyed by user name, and
 * checks whether that provider and the store package are on the device. A write updates the row
 * for userName or inserts one, a read turns each row into a PublicUserInfo, and getNewAccountList
 * builds the most-recent-first list in memory. Every provider call catches its own exceptions, so
 * a missing or failing provider gives an empty list or does nothing instead of crashing.
 */
package com.ld.sdk.account.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ld.sdk.account.entry.info.PublicUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 雷电游戏中心共享的账号列表（content provider）。未安装时调用方改用SD卡文件。
 */
public class ProviderUtils {
    private static final String AUTHORITY = "com.ld.phonestore.app.shared";
    private static final Uri URI = Uri.parse("content://" + AUTHORITY);
    private static final String LD_STORE_PACKAGE = "com.android.flysilkworm";

    public static boolean existLdAppStore(Context context) {
        try {
            // resolveContentProvider gives null when no installed app declares this authority.
            return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 新增或更新一个账号
     */
    public static void updateUserInfo(Context context, PublicUserInfo info) {
        ContentValues values = new ContentValues();
        values.put("userName", info.username);
        values.put("password", info.password);
        values.put("loginInfo", info.login_info);
        values.put("loginWay", info.login_way);
        values.put("portrait_url", info.portrait_url);
        values.put("userid", info.userid);
        values.put("phoneNumber", info.phoneNumber);
        values.put("gameId", info.gameId);
        values.put("packageName", info.packageName);
        try {
            // update returns the number of rows changed; zero means no row has this userName yet,
            // so the same values are inserted as a new row.
            if (context.getContentResolver().update(URI, values, "userName=?", new String[]{info.username}) <= 0) {
                context.getContentResolver().insert(URI, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<PublicUserInfo> getUserInfo(Context context) {
        List<PublicUserInfo> list = new ArrayList<PublicUserInfo>();
        Cursor cursor = null;
        try {
            // A provider that can't be reached gives a null cursor, which skips the loop and
            // returns an empty list.
            cursor = context.getContentResolver().query(URI, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                PublicUserInfo info = new PublicUserInfo();
                info.username = getString(cursor, "userName");
                info.password = getString(cursor, "password");
                info.login_info = getString(cursor, "loginInfo");
                String loginWay = getString(cursor, "loginWay");
                // A missing loginWay column becomes 0; a value that is not a number throws, the
                // catch ends the loop, and only the rows read before it are returned.
                info.login_way = loginWay == null ? 0 : Integer.parseInt(loginWay);
                info.portrait_url = getString(cursor, "portrait_url");
                info.userid = getString(cursor, "userid");
                info.phoneNumber = getString(cursor, "phoneNumber");
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when a row fails to parse.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static void deleteUserInfo(Context context, String userName) {
        try {
            context.getContentResolver().delete(URI, "userName=?", new String[]{userName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把 info 放到列表最前，并去掉同一账号的旧记录
     */
    public static List<PublicUserInfo> getNewAccountList(List<PublicUserInfo> list, PublicUserInfo info) {
        // Example: list [A, B, A-old] with info A gives [A, B]. The new record comes first, items
        // with the same non-null username and null items are dropped, and the rest keep their
        // order. If info.username is null, no item counts as the same account. The input list is
        // left unchanged.
        List<PublicUserInfo> newList = new ArrayList<PublicUserInfo>();
        newList.add(info);
        if (list != null) {
            for (PublicUserInfo item : list) {
                if (item != null && !(item.username != null && item.username.equals(info.username))) {
                    newList.add(item);
                }
            }
        }
        return newList;
    }

    /**
     * 雷电游戏中心的版本号，未安装返回 0
     */
    public static int getLdStoreVersion(Activity activity) {
        try {
            // Any failure, including the package not being installed, gives 0, so a positive value
            // means the package is present.
            return activity.getPackageManager().getPackageInfo(LD_STORE_PACKAGE, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 列值，列不存在返回 null
     */
    public static String getString(Cursor cursor, String column) {
        // getColumnIndex gives -1 for an unknown column; the check keeps getString from being
        // called with that index.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
