package com.dj.tools.manager;

/**
 * Stand-in for the host framework, not part of the SDK: the game's listener for a logout and a switched
 * user, set through {@link DJ_UserManagerBase#setUserListener}.
 */
public interface DJ_UserListener {
    void onLogout(int code, String msg);

    void onSwitchUser(DJ_User user, int code);
}
