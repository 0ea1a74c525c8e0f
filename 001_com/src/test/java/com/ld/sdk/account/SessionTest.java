/*
 * Checks what AccountApiImpl keeps across a restart and a logout, and how a login that needs a
 * bound phone is finished. Each test initialises with SECRET and logs in through the base class.
 * The first two then wait until UserDataBase holds the user's session row, because the reload and
 * logout checks depend on that saved row. After restart the saved session is current but not
 * logged in, and autoLogin accepts only its stored loginInfo. logoutPage broadcasts ld_exit_login
 * and clears the user id while keeping the session. A forced phone binding holds a login at code
 * 3005 until bindPhone succeeds.
 */
package com.ld.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ld.sdk.account.db.UserDataBase;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.Session;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AccountTestBase {

    @Test
    public void savedSessionReloadsAfterRestartAndItsTokenLogsIn() throws Exception {
        init(SECRET);
        Session first = registerAndLogin("player02", "abc12345");
        // Waiting for the row before restart makes the reload read what was saved rather than race
        // the write.
        waitFor(() -> UserDataBase.getInstance(app).getSessionByUserName("player02") != null);

        restart();
        init(SECRET);
        Session saved = AccountApiImpl.getInstance().getCurSession();
        assertNotNull(saved);
        assertEquals(first.sessionId, saved.sessionId);
        assertEquals(first.loginInfo, saved.loginInfo);
        // Reloading restores sessionId and loginInfo but does not count as a login.
        assertFalse(AccountApiImpl.getInstance().isLogin());

        // The right sessionId paired with a token other than the stored loginInfo is refused with
        // 1003.
        Result forged = login(l -> AccountApiImpl.getInstance().autoLogin(saved.sessionId, "not-a-token", l));
        assertEquals(1003, forged.code);
        Result auto = login(l -> AccountApiImpl.getInstance().autoLogin(saved.sessionId, saved.loginInfo, l));
        assertEquals(1000, auto.code);
        assertTrue(AccountApiImpl.getInstance().isLogin());
        assertEquals("player02", auto.session.userName);
    }

    @Test
    public void logoutPageTellsTheGameAndKeepsTheSavedSession() {
        init(SECRET);
        Session session = registerAndLogin("player03", "abc12345");
        waitFor(() -> UserDataBase.getInstance(app).getSessionByUserName("player03") != null);
        AtomicReference<Intent> received = new AtomicReference<>();
        // The receiver only records the last intent it gets; waitFor below polls that record.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.set(intent);
            }
        }, new IntentFilter("ld_exit_login"), Context.RECEIVER_NOT_EXPORTED);

        AccountApiImpl.getInstance().logoutPage(4);
        waitFor(() -> received.get() != null);
        assertEquals(4, received.get().getIntExtra("code", 0));
        assertEquals("账号已注销", received.get().getStringExtra("desc"));
        assertFalse(AccountApiImpl.getInstance().isLogin());
        assertEquals("", AccountApiImpl.getInstance().getUserId());
        // The user id reads "" after logout, yet getCurSession still returns the session with the
        // same id.
        assertEquals(session.sessionId, AccountApiImpl.getInstance().getCurSession().sessionId);
    }

    @Test
    public void forcedPhoneBindingCompletesTheLogin() {
        init(SECRET);
        registerAndLogin("player04", "abc12345");
        // logoutPage(2) ends the login made by registerAndLogin, so the next accountLogin runs
        // with forced binding switched on.
        AccountApiImpl.getInstance().logoutPage(2);
        signIn.setForceBindPhone(true);
        Result pending = login(l -> AccountApiImpl.getInstance().accountLogin("player04", "abc12345", l));
        // Code 3005 leaves the player logged out until bindPhone succeeds below.
        assertEquals(3005, pending.code);
        assertFalse(AccountApiImpl.getInstance().isLogin());

        String phone = "13800000004";
        request(l -> AccountApiImpl.getInstance().waitCode(phone, VerifyCodeType.TYPE_BANG_PHONE_CODE, l));
        AccountInfo info = new AccountInfo();
        info.phone = phone;
        // The code is read from signIn's record of the SMS sent by waitCode, so waitCode must run
        // first.
        info.verifyCode = signIn.lastSmsCode(phone);
        assertEquals(1000, request(l -> AccountApiImpl.getInstance().bindPhone(info, l)).code);
        assertTrue(AccountApiImpl.getInstance().isLogin());
        assertEquals(phone, AccountApiImpl.getInstance().getCurSession().mobile);
    }
}
