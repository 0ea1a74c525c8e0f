/*
 * Shared account entry; SelectItemAdapter shows phoneNumber or username with portrait_url and
 * deletes by username.
 */
package com.ld.sdk.account.entry.info;

/**
 * 共享账号列表中的一条记录
 */
public class PublicUserInfo {
    public String username;
    public String userid;
    public String password;
    public String login_info;
    public int login_way;
    public String portrait_url;
    public String phoneNumber;
    public String gameId;
    public String packageName;
}
