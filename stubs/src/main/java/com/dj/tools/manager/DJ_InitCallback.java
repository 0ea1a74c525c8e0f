package com.dj.tools.manager;

/**
 * Stand-in for the host framework, not part of the SDK: the game's init result.
 */
public interface DJ_InitCallback {
    void onSuccess(String msg);

    void onFailed(int code, String msg);
}
