/*
 * Three string fields for a user from the older account file.
 */
package com.ld.sdk.account.entry.info;

/**
 * 旧版账号文件中保存的用户
 */
public class UserInfo {
    public String userName;
    public String userid;
    public String loginInfo;
}
