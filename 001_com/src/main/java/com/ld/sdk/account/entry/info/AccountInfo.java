/*
 * Plain input fields shared by several account forms; unused fields stay null.
 */
package com.ld.sdk.account.entry.info;

/**
 * 注册、绑定手机、找回密码、实名认证的输入
 */
public class AccountInfo {
    public String userName;
    public String password;
    public String confirmNewPwd;
    public String phone;
    public String verifyCode;
    public String realName;
    public String card;
}
