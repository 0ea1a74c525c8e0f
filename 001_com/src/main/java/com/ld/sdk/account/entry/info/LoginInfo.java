/*
 * Login request fields: mode, credentials, uid and auth, plus game, channel and sunChannel ids.
 */
package com.ld.sdk.account.entry.info;

/**
 * 登录参数，loginmode: username / quick / auto / login_by_other_business
 */
public class LoginInfo {
    public String loginmode;
    public String username;
    public String password;
    public String uid;
    public String auth;
    public String gameId;
    public String channelId;
    public String sunChannelId;
}
