package com.dj.tools.manager;

import com.dj.tools.utils.DJ_UserInfoVo;

/**
 * Stand-in for the host framework, not part of the SDK: the user info the game's app server gave back.
 */
public interface DJ_UserInfoListener {
    void onGotUserInfo(DJ_UserInfoVo info, boolean isLogin);
}
