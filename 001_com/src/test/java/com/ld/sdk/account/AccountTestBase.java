package com.ld.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.db.UserDataBase;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.InitInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.listener.RequestListener;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.SignInServer;

/**
 * Runs the real AccountApiImpl against the sign-in stand-in on 127.0.0.1; each test starts from a fresh process
 * state (singletons dropped) and a fresh server.
 */
public abstract class AccountTestBase {
    static final String GAME_ID = "5001";
    static final String SECRET = "secret-5001";

    SignInServer server;
    Context context;

    /** What a listener received. */
    static final class Result {
        int code;
        String msg;
        Session session;
    }

    @Before
    public void startServer() throws Exception {
        restart();
        context = RuntimeEnvironment.getApplication();
        server = new SignInServer(GAME_ID, SECRET);
        server.start();
        ApiConfig.getInstance().setHostUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Drops the in-memory state, as a new process would. */
    static void restart() throws Exception {
        for (Class<?> c : new Class<?>[]{AccountApiImpl.class, UserDataBase.class, AccountFileSystem.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof UserDataBase) {
                ((UserDataBase) f.get(null)).close();
            }
            f.set(null, null);
        }
    }

    Result init(String secret) {
        InitInfo info = new InitInfo();
        info.appSecret = secret;
        info.isAutoInit = true;
        info.gameId = GAME_ID;
        info.channel = "1";
        info.sunChannel = "2";
        return request(l -> AccountApiImpl.getInstance().init(context, info, l));
    }

    static Result request(Consumer<RequestListener> call) {
        AtomicReference<Result> ref = new AtomicReference<>();
        call.accept((code, msg) -> {
            Result r = new Result();
            r.code = code;
            r.msg = msg;
            ref.set(r);
        });
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    static Result login(Consumer<LoginListener> call) {
        AtomicReference<Result> ref = new AtomicReference<>();
        call.accept((code, msg, session) -> {
            Result r = new Result();
            r.code = code;
            r.msg = msg;
            r.session = session;
            ref.set(r);
        });
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    /** Runs the main looper until the condition holds (callbacks arrive there), failing after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers an account and logs it in with its password. */
    Session registerAndLogin(String userName, String password) {
        AccountInfo info = new AccountInfo();
        info.userName = userName;
        info.password = password;
        info.confirmNewPwd = password;
        assertEquals(1000, request(l -> AccountApiImpl.getInstance().accountReg(info, l)).code);
        Result r = login(l -> AccountApiImpl.getInstance().accountLogin(userName, password, l));
        assertEquals(r.msg, 1000, r.code);
        return r.session;
    }
}
