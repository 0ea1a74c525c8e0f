package com.dj.tools.utils;

import android.text.TextUtils;

/**
 * Stand-in for the host framework, not part of the SDK: the channel user (id, name, token from the
 * channel SDK) and the app server's user (id and token) it was exchanged for.
 */
public class DJ_UserInfoVo {
    private String channelUserId;
    private String channelUserName;
    private String channelToken;
    private String userId;
    private String token;

    /** True once the app server has given a user id and token. */
    public boolean isValid() {
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public String getChannelUserName() {
        return channelUserName;
    }

    public void setChannelUserName(String channelUserName) {
        this.channelUserName = channelUserName;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
