/*
 * Singleton that forwards each call unchanged to AccountApiImpl's instance. It keeps no state of
 * its own, so every result, and the thread it arrives on, comes from AccountApiImpl.
 */
package com.ld.sdk.account.api;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.info.LoginInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;

/**
 * 账号接口的另一入口，全部交给 AccountApiImpl
 */
public class AccountMgr {
    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final AccountMgr instance = new AccountMgr();

    private AccountMgr() {
    }

    public static AccountMgr getInstance() {
        return instance;
    }

    public boolean isInit() {
        return AccountApiImpl.getInstance().isInit();
    }

    public boolean isLogin() {
        return AccountApiImpl.getInstance().isLogin();
    }

    public String getGameId() {
        return AccountApiImpl.getInstance().getGameId();
    }

    public String getChannelId() {
        return AccountApiImpl.getInstance().getChannelId();
    }

    public String getSunChannelId() {
        return AccountApiImpl.getInstance().getSunChannelId();
    }

    public Session getCurSession() {
        return AccountApiImpl.getInstance().getCurSession();
    }

    public void login(LoginInfo info, LoginListener listener) {
        AccountApiImpl.getInstance().login(info, listener);
    }

    /**
     * All six values are passed on in order; this class adds nothing to the signature.
     */
    public String getSignHeader(String gameId, String channel, String sunChannel, String appSecret, String deviceId, String body) {
        return AccountApiImpl.getInstance().getSignHeader(gameId, channel, sunChannel, appSecret, deviceId, body);
    }
}
