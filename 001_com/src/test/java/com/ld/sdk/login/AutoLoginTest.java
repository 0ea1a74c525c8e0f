/*
 * Exercises the auto-login page that a saved session brings up. The page fills in the saved user
 * name and logs in by itself after a delay. Switching account cancels it, and the page falls back
 * to the login page when the server rejects the saved token. loggedInBefore leaves one saved,
 * logged-out session and clears what the game heard, so each test starts from that state.
 */
package com.ld.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.ui.stackview.AccountLoginView;
import com.ld.sdk.account.ui.stackview.AutoLoginView;
import com.ld.sdk.account.ui.stackview.BaseLoginView;

import org.junit.Test;

import java.time.Duration;

import standin.SignInServer;

/** Auto login of the saved session (80's page), switching account (1) and the way back to the login page (11/115). */
public class AutoLoginTest extends LoginTestBase {

    /** player01 logged in on the password tab before, and logged out in the user centre. */
    private void loggedInBefore() {
        login("player01", "abc12345");
        // logoutPage(2) ends the session but keeps the account saved; idling the main looper lets
        // the logout finish before heard is cleared.
        AccountApiImpl.getInstance().logoutPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping the earlier loginSuccess means the assertions only see what this test causes.
        heard.clear();
    }

    @Test
    public void savedSessionLogsInByItselfAfterTwoSeconds() {
        initSdk();
        loggedInBefore();
        LoginActivity a = showLogin();
        assertTrue(page(a) instanceof AutoLoginView);
        assertEquals("player01", this.<TextView>view(shown(a), "login_account_username").getText().toString());
        // No click is made: the page logs in on its own once the looper runs past its delay.
        waitFor(() -> !heard.isEmpty());
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
        assertEquals("player01", AccountApiImpl.getInstance().getCurSession().userName);
        assertTrue(a.isFinishing());
    }

    @Test
    public void switchingAccountStopsTheAutoLoginAndShowsTheLoginPage() {
        initSdk();
        loggedInBefore();
        LoginActivity a = showLogin();
        click(shown(a), "login_change_account");
        assertTrue(page(a) instanceof BaseLoginView);
        assertTrue(tab(a) instanceof AccountLoginView);
        // Runs the looper past the auto-login delay to prove the cancelled login never fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(heard.isEmpty());
        assertFalse(AccountApiImpl.getInstance().isLogin());
    }

    @Test
    public void aRefusedSessionLeadsToTheLoginPage() throws Exception {
        initSdk();
        loggedInBefore();
        // the server no longer knows the saved token
        signIn.stop();
        // The new server knows none of the earlier sessions, and the host URL is repointed so the
        // SDK reaches it.
        signIn = new SignInServer(GAME_ID, SECRET);
        signIn.start();
        ApiConfig.getInstance().setHostUrl(signIn.url());
        LoginActivity a = showLogin();
        waitToast("自动登录验证失败，请重新登录");
        // After the failure toast the activity stays open on the login page, and nothing is
        // reported to the game.
        waitFor(() -> page(a) instanceof BaseLoginView);
        assertTrue(heard.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void autoLoginFailurePage115ShowsTheLoginPage() {
        initSdk();
        // Opening page 115 directly must land on the plain login page.
        LoginActivityImpl.startLoginActivityByPageId(game, 115);
        waitFor(() -> open(LoginActivity.class) != null);
        assertTrue(page(open(LoginActivity.class)) instanceof BaseLoginView);
    }
}
