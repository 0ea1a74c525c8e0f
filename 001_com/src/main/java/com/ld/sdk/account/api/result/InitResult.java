/*
 * Settings returned by initialisation: latest version and update link, H5 page addresses,
 * real-name and phone-binding rules, which registration and login ways are on, and hang-up prompt
 * timing. Most of these are integer flags whose values are noted on the individual fields.
 */
package com.ld.sdk.account.api.result;

/**
 * 初始化返回的配置
 */
public class InitResult {
    public int appCode; // 游戏最新版本号
    public int isUpdate; // 1 强制更新
    public String appDownloadUrl;
    public String h5MsgUrl;
    public String h5UserCenterUrl;
    public String feedbackUrl;
    public int realAuth; // 1 登录后实名，2 强制实名
    public boolean isPayVerifyCard; // 支付前需实名
    public int bindPhoneReg; // 注册后绑定手机 0/1/2
    public int accountReg; // 账号注册
    public int quickReg; // 快速注册
    public int wxLogin;
    public int qqLogin;
    public int isQrCode;
    public int screenshotTips;
    public int ldStoreGameId; // 雷电圈游戏id，0 无
    public int cphLead;
    public int cphOnHookLead;
    public int cphOnHookFrequency; // 1 每24小时，2 仅一次
    public int cphOnHookTime; // 挂机提示时长(秒)，0 关闭
}
