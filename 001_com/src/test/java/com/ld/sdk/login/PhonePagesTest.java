/*
 * Covers each route into the bind-phone and verify-phone pages: server flags that force binding or
 * verification at login, the offer to bind after registration, the screenshot tip's link and pages
 * opened directly by id. Helpers drive the UI (passwordLogin, bind, verify, registerOnPage) or the
 * account API (loggedIn). Each SMS code is taken from the sign-in server once it has issued one. A
 * test passes when the game hears loginSuccess and the session holds the expected phone or user.
 * The back button must also be shown or hidden as the route demands.
 */
package com.ld.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.ui.stackview.AccountCompleteView;
import com.ld.sdk.account.ui.stackview.AutoLoginView;
import com.ld.sdk.account.ui.stackview.BindPhoneView;
import com.ld.sdk.account.ui.stackview.VerifyPhoneView;

import org.junit.Test;

/** Bind phone (26/42/43/50/106/7777/10003/10005) and verify phone (60/90). */
public class PhonePagesTest extends LoginTestBase {

    /** The user logs in on the password tab (giving consent). */
    private LoginActivity passwordLogin(String userName, String password) {
        // Consent is confirmed right after the login click, because the tab has not been agreed to
        // yet.
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        type(shown(a), "login_account_username", userName);
        type(shown(a), "login_account_password", password);
        click(shown(a), "login_account_login");
        click(shown(a), "confirm_btn");
        return a;
    }

    /** The user asks for a code on the bind page and binds the phone with it. */
    private void bind(Activity a, String phone) {
        type(shown(a), "bind_phone_number", phone);
        click(shown(a), "bind_phone_get_code");
        // The code comes from the server once issued, so no test hard-codes it.
        waitFor(() -> signIn.lastSmsCode(phone) != null);
        type(shown(a), "bind_phone_code", signIn.lastSmsCode(phone));
        click(shown(a), "account_bind_phone");
    }

    /** The user asks for a code on the verify page and verifies with it. */
    private void verify(Activity a, String phone) {
        // The verify page shows the bound phone rather than asking for one.
        assertEquals(phone, this.<TextView>view(shown(a), "verify_phone_number").getText().toString());
        click(shown(a), "verify_phone_get_code");
        waitFor(() -> signIn.lastSmsCode(phone) != null);
        type(shown(a), "verify_phone_code", signIn.lastSmsCode(phone));
        click(shown(a), "account_verify_phone");
    }

    /** A logged-in account (through the account API) with this phone bound, or none if phone is null. */
    private void loggedIn(String userName, String phone) {
        register(userName, "abc12345");
        // A single array slot carries each callback's result code out of the lambda; it is reset
        // to 0 before every call so that each wait sees the new answer.
        final int[] code = new int[1];
        AccountApiImpl.getInstance().accountLogin(userName, "abc12345", (c, m, s) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        if (phone != null) {
            code[0] = 0;
            // A code of the bind type is requested first so that bindPhone has one to use.
            AccountApiImpl.getInstance().waitCode(phone, VerifyCodeType.TYPE_BANG_PHONE_CODE, (c, m) -> code[0] = c);
            waitFor(() -> code[0] != 0);
            AccountInfo info = new AccountInfo();
            info.phone = phone;
            info.verifyCode = signIn.lastSmsCode(phone);
            code[0] = 0;
            AccountApiImpl.getInstance().bindPhone(info, (c, m) -> code[0] = c);
            waitFor(() -> code[0] != 0);
            // Only the bind result is required to be 1000; the login and code results just need to
            // arrive.
            assertEquals(1000, code[0]);
        }
    }

    private void assertGameHeardSuccess() {
        waitFor(() -> !heard.isEmpty());
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
    }

    @Test
    public void loginThatMustBindFirstBindsOnAPageWithoutBackThenLogsIn() {
        // The flag makes login go to the bind page before anything is reported.
        signIn.setForceBindPhone(true);
        initSdk();
        register("player01", "abc12345");
        LoginActivity a = passwordLogin("player01", "abc12345");
        waitFor(() -> page(a) instanceof BindPhoneView);
        // A forced bind hides the back button, so the user cannot skip it.
        assertEquals(View.INVISIBLE, view(shown(a), "account_back").getVisibility());
        assertTrue(heard.isEmpty());

        type(shown(a), "bind_phone_number", "13800000004");
        click(shown(a), "bind_phone_get_code");
        waitFor(() -> signIn.lastSmsCode("13800000004") != null);
        // Picks a wrong code that surely differs from the one sent: 888888 if the server sent
        // 999999, otherwise 999999.
        type(shown(a), "bind_phone_code", "999999".equals(signIn.lastSmsCode("13800000004")) ? "888888" : "999999");
        click(shown(a), "account_bind_phone");
        waitToast("验证码错误");
        // A wrong code keeps the user on the bind page.
        assertTrue(page(a) instanceof BindPhoneView);
        type(shown(a), "bind_phone_code", signIn.lastSmsCode("13800000004"));
        click(shown(a), "account_bind_phone");

        assertGameHeardSuccess();
        assertEquals("13800000004", AccountApiImpl.getInstance().getCurSession().mobile);
    }

    @Test
    public void loginThatMustVerifyThePhoneGoesThroughTheVerifyPage() {
        initSdk();
        loggedIn("player01", "13800000005");
        AccountApiImpl.getInstance().logoutPage(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The phone is bound before the verify flag is turned on, so the later login finds a phone
        // to verify.
        signIn.setVerifyPhone(true);
        LoginActivity a = passwordLogin("player01", "abc12345");
        waitFor(() -> page(a) instanceof VerifyPhoneView);
        assertTrue(heard.isEmpty());
        verify(a, "13800000005");
        assertGameHeardSuccess();
        assertEquals("player01", AccountApiImpl.getInstance().getCurSession().userName);
    }

    @Test
    public void loginThatMustVerifyWithoutAPhoneBindsOneInANewActivityThenVerifies() {
        initSdk();
        register("player01", "abc12345");
        signIn.setVerifyPhone(true);
        LoginActivity a = passwordLogin("player01", "abc12345");
        // The first login activity finishes, and a second one starts on page 43 to bind a phone.
        waitFor(() -> launched.size() == 2);
        assertTrue(a.isFinishing());
        Activity b = launched.get(1);
        assertEquals(43, b.getIntent().getIntExtra("pageId", 0));
        assertTrue(page(b) instanceof BindPhoneView);
        assertEquals(View.INVISIBLE, view(shown(b), "account_back").getVisibility());
        bind(b, "13800000006");
        // Binding leads on to verification in the same activity.
        waitFor(() -> page(b) instanceof VerifyPhoneView);
        verify(b, "13800000006");
        assertGameHeardSuccess();
        assertEquals("player01", AccountApiImpl.getInstance().getCurSession().userName);
    }

    @Test
    public void loginWhoseSessionMustBindClosesAndBindsOnPage7777() {
        // The must-bind flag sends the login to page 7777 in a new activity; nothing is reported
        // until the bind is done.
        signIn.setMustBindPhone(true);
        initSdk();
        register("player01", "abc12345");
        LoginActivity a = passwordLogin("player01", "abc12345");
        waitFor(() -> launched.size() == 2);
        assertTrue(a.isFinishing());
        Activity b = launched.get(1);
        assertEquals(7777, b.getIntent().getIntExtra("pageId", 0));
        assertTrue(page(b) instanceof BindPhoneView);
        assertTrue(heard.isEmpty());
        bind(b, "13800000007");
        assertGameHeardSuccess();
        assertTrue(b.isFinishing());
        assertEquals("13800000007", AccountApiImpl.getInstance().getCurSession().mobile);
    }

    /** Registers newplayer on the registration page. */
    private LoginActivity registerOnPage() {
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        click(shown(a), "register_view");
        type(shown(a), "register_account_username", "newplayer");
        type(shown(a), "register_account_password", "abc12345");
        type(shown(a), "register_confirm_account_password", "abc12345");
        // agreement_layout is tapped so the registration is agreed to before it is submitted.
        click(shown(a), "agreement_layout");
        click(shown(a), "register_account_register");
        return a;
    }

    @Test
    public void registrationOffersTheBindPage106AndTheNewAccountGetsThePhone() {
        signIn.setInitFlag("bindPhoneReg", 1);
        initSdk();
        // an earlier account saved on this device must not get the phone
        loggedIn("player01", null);
        AccountApiImpl.getInstance().logoutPage(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LoginActivity a = registerOnPage();
        waitFor(() -> page(a) instanceof BindPhoneView);
        // A bind offered after registration keeps its back button, so it can be skipped.
        assertEquals(View.VISIBLE, view(shown(a), "account_back").getVisibility());
        bind(a, "13800000008");
        assertGameHeardSuccess();
        assertEquals("newplayer", AccountApiImpl.getInstance().getCurSession().userName);
        assertEquals("13800000008", AccountApiImpl.getInstance().getCurSession().mobile);
    }

    @Test
    public void registrationsBindPage106CanBeSkipped() {
        signIn.setInitFlag("bindPhoneReg", 1);
        initSdk();
        LoginActivity a = registerOnPage();
        waitFor(() -> page(a) instanceof BindPhoneView);
        // Back skips the bind and still logs the new account in.
        click(shown(a), "account_back");
        assertGameHeardSuccess();
        assertEquals("newplayer", AccountApiImpl.getInstance().getCurSession().userName);
    }

    @Test
    public void bindPageOfferedAfterAForcedBindInTheSameWindowHasItsBackButton() {
        signIn.setForceBindPhone(true);
        signIn.setInitFlag("bindPhoneReg", 1);
        initSdk();
        register("player01", "abc12345");
        LoginActivity a = passwordLogin("player01", "abc12345");
        waitFor(() -> page(a) instanceof BindPhoneView);
        bind(a, "13800000014");
        // the user leaves the auto-login page that follows the bind before it logs in
        waitNow(() -> page(a) instanceof AutoLoginView);
        // Back leaves the auto-login page for the login page.
        a.onBackPressed();
        click(a, "pwd_login_layout");
        click(shown(a), "register_view");
        type(shown(a), "register_account_username", "newplayer");
        type(shown(a), "register_account_password", "abc12345");
        type(shown(a), "register_confirm_account_password", "abc12345");
        ((CheckBox) view(shown(a), "register_accept_agreement")).setChecked(true);
        click(shown(a), "register_account_register");
        waitFor(() -> page(a) instanceof BindPhoneView);
        // The earlier forced bind in this window must not leave the offered bind page without
        // back.
        assertEquals(View.VISIBLE, view(shown(a), "account_back").getVisibility());
    }

    @Test
    public void registrationThatMustBindUsesPage10005ThenLogsIn() {
        // With the flag at 2, the bind after registration is mandatory, so back is hidden.
        signIn.setInitFlag("bindPhoneReg", 2);
        initSdk();
        LoginActivity a = registerOnPage();
        waitFor(() -> page(a) instanceof BindPhoneView);
        assertEquals(View.INVISIBLE, view(shown(a), "account_back").getVisibility());
        bind(a, "13800000009");
        assertGameHeardSuccess();
        assertEquals("newplayer", AccountApiImpl.getInstance().getCurSession().userName);
        assertEquals("13800000009", AccountApiImpl.getInstance().getCurSession().mobile);
    }

    @Test
    public void fastLoginsScreenshotTipOffersTheBindPage10003() {
        signIn.setInitFlag("screenshotTips", 1);
        initSdk();
        LoginActivity a = showLogin();
        click(a, "fast_login_layout");
        TextView name = view(shown(a), "login_account_username");
        waitFor(() -> name.getText().toString().startsWith("ld"));
        click(shown(a), "login_account_login");
        click(shown(a), "confirm_btn");
        // The tip's link hands over to the bind page in the same activity.
        click(waitDialog("bind_phone_text"), "bind_phone_text");
        assertTrue(page(a) instanceof BindPhoneView);
        bind(a, "13800000010");
        assertGameHeardSuccess();
        assertEquals("13800000010", AccountApiImpl.getInstance().getCurSession().mobile);
    }

    @Test
    public void bindFromOutsideClosesWithTheResultForTheCaller() {
        initSdk();
        loggedIn("player01", null);
        // Page 42 is opened from outside with a logged-in account that has no phone.
        LoginActivityImpl.startLoginActivityByPageId(game, 42);
        waitFor(() -> open(LoginActivity.class) != null);
        LoginActivity a = open(LoginActivity.class);
        assertTrue(page(a) instanceof BindPhoneView);
        bind(a, "13800000011");
        waitFor(a::isFinishing);
        // The finished activity hands status 1000 and the success text to its caller in the result
        // intent.
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1000, result.getIntExtra("status", 0));
        assertEquals("绑定成功", result.getStringExtra("desc"));
    }

    @Test
    public void accountCompletePageShowsTheAccountAndItsBindButtonOpensPage26() {
        initSdk();
        loggedIn("player01", null);
        // Page 31 opens the account complete page for the logged-in account.
        LoginActivityImpl.startLoginActivityByPageId(game, 31);
        waitFor(() -> open(LoginActivity.class) != null);
        LoginActivity a = open(LoginActivity.class);
        assertTrue(page(a) instanceof AccountCompleteView);
        assertEquals("账号：player01", this.<TextView>view(shown(a), "login_account_username").getText().toString());
        assertEquals("继续游戏", this.<TextView>view(shown(a), "account_start_game").getText().toString());
        click(shown(a), "account_bind_phone");
        assertTrue(page(a) instanceof BindPhoneView);
        assertEquals(View.VISIBLE, view(shown(a), "account_back").getVisibility());
        bind(a, "13800000012");
        // Here binding only confirms with a toast and stays on the page; back then closes the
        // activity.
        waitToast("绑定成功");
        assertEquals("13800000012", AccountApiImpl.getInstance().getCurSession().mobile);
        click(shown(a), "account_back");
        assertTrue(a.isFinishing());
    }

    @Test
    public void verifyPage90FromOutsideLogsInWithTheCodeSentToThePhone() {
        initSdk();
        // A login activity is already open, so page 90 arrives as the second launched activity.
        showLogin();
        loggedIn("player01", "13800000013");
        LoginActivityImpl.startLoginActivityByPageId(game, 90);
        waitFor(() -> launched.size() == 2);
        Activity a = launched.get(1);
        assertTrue(page(a) instanceof VerifyPhoneView);
        verify(a, "13800000013");
        assertGameHeardSuccess();
        // Verifying logs in and closes this activity as well.
        assertTrue(a.isFinishing());
    }
}
