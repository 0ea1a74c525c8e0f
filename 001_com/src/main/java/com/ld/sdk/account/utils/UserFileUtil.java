/*
 * Reads an account record from a path given at creation and parses its text as UserInfo JSON with
 * Gson.
 */
package com.ld.sdk.account.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ld.sdk.account.entry.info.UserInfo;

/**
 * 旧版账号文件（AES加密的 UserInfo JSON）
 */
public class UserFileUtil {
    private final String mPath;

    private UserFileUtil(String path) {
        mPath = path;
    }

    /**
     * Each call makes a new object; instances share nothing.
     */
    public static UserFileUtil getInstance(String path) {
        return new UserFileUtil(path);
    }

    public UserInfo getUser(Context context) {
        String json = FileUtil.readString(mPath);
        // An empty read and a parse failure both give null, so callers need only one check.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, UserInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
