package com.dj.game.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinonex.TcpManager;
import com.dj.tools.manager.DJ_InitCallback;
import com.dj.tools.manager.DJ_LoginCallBack;
import com.dj.tools.manager.DJ_PayCallBack;
import com.dj.tools.manager.DJ_User;
import com.dj.tools.manager.DJ_UserListener;
import com.dj.tools.utils.DJ_Constants;
import com.ld.sdk.DownloadMgr;
import com.ld.sdk.LdReportDataMgr;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.db.UserDataBase;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.ui.floatingball.BallImageView;
import com.ld.sdk.account.ui.floatingball.FlyingBall;
import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.http.PayNetApi;
import com.ld.sdk.report.DataReportMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameAppServer;
import standin.PayServer;
import standin.SignInServer;

/**
 * The aggregator framework's part in the plug-in's tests: a game activity, the stand-in servers on 127.0.0.1 (sign-in
 * and pay for the SDK, the game's app server for the plug-in) and a fresh process state for each test. What the game
 * hears from the plug-in is kept in {@link #heard}, one line a callback. {@link #waitFor} runs the main looper and
 * starts the activities the SDK starts. The game's ids come from src/test/AndroidManifest.xml.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTestBase {
    private static final Class<?>[] SINGLETONS = {LeiDian_ChannelManager.class, LdSdkManger.class,
            AccountApiImpl.class, UserAccountMgr.class, UserDataBase.class, AccountFileSystem.class, ApiConfig.class,
            FlyingBall.class, DataReportMgr.class, LdReportDataMgr.class, PayApiImpl.class, PayNetApi.class,
            DownloadMgr.class};

    protected SignInServer signIn;
    protected PayServer pay;
    protected GameAppServer appServer;
    protected Application app;
    protected Activity game;
    protected LeiDian_ChannelManager channel;
    protected final List<String> heard = new ArrayList<>();
    protected final List<Activity> launched = new ArrayList<>();

    /** The game's callbacks: each writes what it got into heard. */
    protected final Game listener = new Game();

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
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof UserDataBase) {
                        ((UserDataBase) f.get(null)).close();
                    }
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        signIn = new SignInServer("5001", "secret-5001");
        signIn.start();
        pay = new PayServer();
        pay.start();
        appServer = new GameAppServer();
        appServer.start();
        DataReportMgr.TEST_NET_IP = "127.0.0.1";
        DataReportMgr.SERVER_NET_IP = "127.0.0.1";
        ApiConfig.getInstance().setHostUrl(signIn.url());
        ApiConfig.getInstance().setPayHost(pay.url());
        // no H5 cashier host: the pay dialog opens the order's own page, which the pay stand-in serves
        ApiConfig.getInstance().setPayH5Host("");
        DJ_Constants.URL_LOGIN = appServer.loginUrl();
        DJ_Constants.URL_PAY = appServer.payUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        channel = LeiDian_ChannelManager.getInstance();
        channel.setUserListener(listener);
    }

    @After
    public void stopServers() {
        TcpManager.getInstance().stop();
        signIn.stop();
        pay.stop();
        appServer.stop();
    }

    protected void appInit() {
        channel.appInit(game, false, listener);
        waitFor(() -> !heard.isEmpty());
        assertEquals("init initSuccess", heard.remove(0));
    }

    /** Registers the account on the sign-in stand-in, then logs in on the SDK's page; the game hears the result. */
    protected void login(String userName, String password) {
        appInit();
        register(userName, password);
        loginOnPage(userName, password);
        waitFor(() -> !heard.isEmpty());
    }

    protected void register(String userName, String password) {
        AccountInfo info = new AccountInfo();
        info.userName = userName;
        info.password = password;
        info.confirmNewPwd = password;
        final int[] code = new int[1];
        AccountApiImpl.getInstance().accountReg(info, (c, m) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        assertEquals(1000, code[0]);
    }

    /** doLogin, then the user opens the password tab of the SDK's login page, types, ticks the agreement and logs in. */
    protected void loginOnPage(String userName, String password) {
        channel.doLogin(game, listener);
        waitFor(() -> open(LoginActivity.class) != null);
        View page = open(LoginActivity.class).getWindow().getDecorView();
        click(page, "pwd_login_layout");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(page);
        type(page, "login_account_username", userName);
        type(page, "login_account_password", password);
        click(page, "register_accept_agreement");
        click(page, "login_account_login");
    }

    /** Runs the main looper in 50 ms steps, launching the activities the SDK starts, until the condition holds (10 s). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; heard " + heard);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    try {
                        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                        launched.add(Robolectric.buildActivity(cls, intent).setup().get());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends Activity> T open(Class<T> cls) {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (cls.isInstance(launched.get(i)) && !launched.get(i).isFinishing()) {
                return cls.cast(launched.get(i));
            }
        }
        return null;
    }

    /** The view with that id name that the user sees on the screen (a pager also holds the pages beside). */
    protected <T extends View> T view(View root, String idName) {
        T v = find(root, app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        assertNotNull(idName, v);
        return v;
    }

    /** Does what drawing frames do to a scrolling view (Robolectric draws none): the login page's pager reaches its tab. */
    private static void settle(View v) {
        v.computeScroll();
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                settle(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static <T extends View> T find(View v, int id) {
        if (v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void type(View root, String idName, String text) {
        ((TextView) view(root, idName)).setText(text);
    }

    protected void click(View root, String idName) {
        view(root, idName).performClick();
    }

    /** Whether the SDK's floating ball is shown over the game. */
    protected boolean ballShown() {
        return ball(game.getWindow().getDecorView());
    }

    private static boolean ball(View v) {
        if (v instanceof BallImageView) {
            return v.isShown();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (ball(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
