package com.dj.tools.manager;

/**
 * Stand-in for the host framework, not part of the SDK: what a plug-in hears about the channel user.
 */
public interface DJ_UserVoListener {
    void onGotAuthorizationCode(DJ_User user);

    void onGotError(int code);
}
