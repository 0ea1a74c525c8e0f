/*
 * Gives every plug-in test a new LeiDian_ChannelManager whose app-server calls go to a
 * GameAppServer started for that test, and records the game's callbacks in heard. The helpers are
 * meant to be chained. appInit must come first, and it removes its own line, so the later waits
 * for a non-empty heard see only the next result.
 */
package com.dj.game.handle;

import static org.junit.Assert.assertEquals;

import com.dj.tools.manager.DJ_InitCallback;
import com.dj.tools.manager.DJ_LoginCallBack;
import com.dj.tools.manager.DJ_PayCallBack;
import com.dj.tools.manager.DJ_User;
import com.dj.tools.manager.DJ_UserListener;
import com.dj.tools.utils.DJ_Constants;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;

import org.junit.After;
import org.junit.Before;

import standin.GameAppServer;

/**
 * The aggregator framework's part in the plug-in's tests, on the SDK's test host: the game's app server on 127.0.0.1
 * for the plug-in and a fresh plug-in for each test. What the game hears from the plug-in is kept in {@link #heard},
 * one line a callback. The game's ids come from src/test/AndroidManifest.xml.
 */
public abstract class ChannelTestBase extends SdkTestBase {
    protected GameAppServer appServer;
    protected LeiDian_ChannelManager channel;

    /** The game's callbacks: each writes what it got into heard. */
    protected final Game listener = new Game();

    /**
     * Each line starts with a word naming the callback, so tests compare whole strings; for
     * example, a user with app id u1 and channel id c1 gives "login u1 c1".
     */
    protected class Game implements DJ_InitCallback, DJ_LoginCallBack, DJ_PayCallBack, DJ_UserListener {
        public void onSuccess(String msg) { heard.add("init " + msg); }
        public void onFailed(int code, String msg) { heard.add("init failed " + code + " " + msg); }
        public void onLoginSuccess(DJ_User user) { heard.add("login " + user.getUserId() + " " + user.getChannelUserId()); }
        public void onLoginFailed(int code, String msg) { heard.add("login failed " + code + " " + msg); }
        public void onPayCallback(int code, String msg) { heard.add("pay " + code + " " + msg); }
        public void onLogout(int code, String msg) { heard.add("logout " + code + " " + msg); }
        public void onSwitchUser(DJ_User user, int code) { heard.add("switch " + user.getUserId()); }
    }

    @Before
    public void startGame() throws Exception {
        // Cleared before getInstance below, so the manager built for this test carries nothing
        // from an earlier one.
        resetSingletons(LeiDian_ChannelManager.class);
        appServer = new GameAppServer();
        appServer.start();
        // These are static fields the plug-in reads when it posts, so each test overwrites them
        // with its own server's addresses before any job runs.
        DJ_Constants.URL_LOGIN = appServer.loginUrl();
        DJ_Constants.URL_PAY = appServer.payUrl();
        channel = LeiDian_ChannelManager.getInstance();
        channel.setUserListener(listener);
    }

    @After
    public void stopAppServer() {
        appServer.stop();
    }

    protected void appInit() {
        channel.appInit(game, false, listener);
        // Removing the init line leaves heard empty, which the waits in doLogin rely on.
        waitFor(() -> !heard.isEmpty());
        assertEquals("init initSuccess", heard.remove(0));
    }

    /** Registers the account on the sign-in stand-in, then logs in on the SDK's page; the game hears the result. */
    protected void doLogin(String userName, String password) {
        appInit();
        // Registration must answer code 1000 before the page is used; otherwise the test stops
        // here instead of failing later on the login page.
        assertEquals(1000, register(userName, password).code);
        loginOnPage(userName, password);
        // The login result line, success or failure, is left in heard for the caller to check.
        waitFor(() -> !heard.isEmpty());
    }

    /** doLogin, then the user opens the password tab of the SDK's login page, types, ticks the agreement and logs in. */
    protected void loginOnPage(String userName, String password) {
        // This does not call appInit itself, so the caller must have done it. The wait keeps
        // submitPassword from acting before LoginActivity is open.
        channel.doLogin(game, listener);
        waitFor(() -> open(LoginActivity.class) != null);
        submitPassword(passwordPage(), userName, password);
    }
}
