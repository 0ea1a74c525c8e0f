package com.dj.tools.manager;

/**
 * Stand-in for the host framework, not part of the SDK: the game's pay result (0 paid, 1 failed, 2 cancelled).
 */
public interface DJ_PayCallBack {
    void onPayCallback(int code, String msg);
}
