package com.dj.tools.manager;

/**
 * Stand-in for the host framework, not part of the SDK: the game's login result.
 */
public interface DJ_LoginCallBack {
    void onLoginSuccess(DJ_User user);

    void onLoginFailed(int code, String msg);
}
