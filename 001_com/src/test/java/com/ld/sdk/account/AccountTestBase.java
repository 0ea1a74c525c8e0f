/*
 * Lets account-layer tests call AccountApiImpl directly instead of going through screens. init
 * sends the same ids as SdkTestBase, login turns a LoginListener's answer into a Result that
 * carries the session, and registerAndLogin chains registration and password login, asserting code
 * 1000 for each. restart clears only the account singletons, so a test can begin a new process
 * state partway through.
 */
package com.ld.sdk.account;

import static org.junit.Assert.assertEquals;

import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.db.UserDataBase;
import com.ld.sdk.account.entry.info.InitInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Runs the real AccountApiImpl against the sign-in stand-in on 127.0.0.1 (the test host's {@link #signIn}); each test
 * starts from a fresh process state (singletons dropped) and a fresh server.
 */
public abstract class AccountTestBase extends SdkTestBase {

    /** Drops the in-memory account state, as a new process would. */
    static void restart() throws Exception {
        // Only these three classes are reset, and resetSingletons closes the database it finds
        // among them.
        resetSingletons(AccountApiImpl.class, UserDataBase.class, AccountFileSystem.class);
    }

    Result init(String secret) {
        InitInfo info = new InitInfo();
        info.appSecret = secret;
        // The secret is a parameter so a test can initialise with any value; isAutoInit is always
        // set.
        info.isAutoInit = true;
        info.gameId = GAME_ID;
        info.channel = "1";
        info.sunChannel = "2";
        return request(l -> AccountApiImpl.getInstance().init(app, info, l));
    }

    Result login(Consumer<LoginListener> call) {
        AtomicReference<Result> ref = new AtomicReference<>();
        // The listener's three arguments go into one Result, and waitFor turns the looper until it
        // arrives.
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

    /** Registers an account and logs it in with its password. */
    Session registerAndLogin(String userName, String password) {
        assertEquals(1000, register(userName, password).code);
        Result r = login(l -> AccountApiImpl.getInstance().accountLogin(userName, password, l));
        assertEquals(r.msg, 1000, r.code);
        return r.session;
    }
}
