/*
 * Third-party login result: login type, open id, nickname, avatar address, app id.
 */
package com.ld.sdk.account.entry.info;

/**
 * 雷电游戏中心返回的QQ/微信授权信息(resultData)
 */
public class QQWXLoginInfo {
    public String loginType; // wx / qq
    public String openId;
    public String nickName;
    public String portraitUrl;
    public String appId;
}
