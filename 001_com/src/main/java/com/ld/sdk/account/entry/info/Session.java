/*
 * Mutable login state. UserDataBase saves the whole object as Gson JSON under userName and
 * rebuilds it either from that JSON or from a shared-account cursor, so renaming or retyping a
 * field changes how stored records load.
 */
package com.ld.sdk.account.entry.info;

/**
 * 登录会话（服务器返回的用户信息，也是本地保存的登录记录）
 */
public class Session {
    public String sessionId; // 用户id
    public String userName;
    public String password;
    public String loginInfo; // 登录凭证(token)
    public int loginWay; // 2 手机号登录，3/4 不在账号列表中显示
    public String avatarUrl;
    public String mobile;
    public String nickName;
    public int autoLogin; // 1 可自动登录
    public int hideBindPhone;
    public boolean isSharedAccount;
    public boolean isLogin;
    public String realName;
    public String cardId;
    public boolean isAdult;
    public String timestamp;
    public String sign;
    public boolean firstlogin;
    public boolean mustBindPhone;
    public boolean isVerifyPhone;
    public String errorType; // out_link / popups / toast
    public String errorTitle;
    public String errorMessage;
}
