package com.dj.tools.manager;

/**
 * Stand-in for the host framework, not part of the SDK: the user the game gets after a login, made of the
 * app server's user id and token and the channel's user id, name and token.
 */
public class DJ_User {
    private final String userId;
    private final String token;
    private final String channelUserId;
    private final String channelUserName;
    private final String channelToken;

    public DJ_User(String userId, String token, String channelUserId, String channelUserName, String channelToken) {
        this.userId = userId;
        this.token = token;
        this.channelUserId = channelUserId;
        this.channelUserName = channelUserName;
        this.channelToken = channelToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    @Override
    public String toString() {
        return "DJ_User{userId=" + userId + ", channelUserId=" + channelUserId + ", channelUserName=" + channelUserName + "}";
    }
}
