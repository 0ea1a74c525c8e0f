/*
 * Kinds of SMS verification code a request can ask for, one constant each.
 */
package com.ld.sdk.account.entry;

/**
 * 短信验证码类型
 */
public enum VerifyCodeType {
    TYPE_USER_GET_PHONE_LOGIN_VERIFY_SMS, // 手机验证码登录
    TYPE_USER_GET_VERIFY_SMS_PHONE, // 验证已绑定的手机
    TYPE_FIND_PASSWORD_CODE, // 找回密码
    TYPE_BANG_PHONE_CODE // 绑定手机
}
