/*
 * Walks the login page as a user would. It covers the password tab with its consent step and field
 * checks, saved accounts that prefill the tab and can be deleted, the phone tab's SMS code login
 * and the fast tab's generated account. Each test starts the SDK and opens the login activity,
 * then reads the current page and tab through the LoginTestBase helpers, so assertions follow what
 * is on screen. Success is judged by the first message the game hears and by the fields of the
 * current session.
 */
package com.ld.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.ui.stackview.AccountLoginView;
import com.ld.sdk.account.ui.stackview.AgreementAgreeView;
import com.ld.sdk.account.ui.stackview.BaseLoginView;
import com.ld.sdk.account.ui.stackview.FastAccountLoginView;
import com.ld.sdk.account.ui.stackview.PhoneLoginView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login page's tabs: password (with the saved accounts), phone SMS code, fast login; the consent page. */
public class LoginPagesTest extends LoginTestBase {

    @Test
    public void passwordLoginAsksConsentFirstAndTheGameHearsTheUser() {
        initSdk();
        register("player01", "abc12345");
        LoginActivity a = showLogin();
        assertTrue(page(a) instanceof BaseLoginView);
        // The password tab is not the first tab shown when no account is saved, so it is picked
        // first.
        click(a, "pwd_login_layout");
        assertTrue(tab(a) instanceof AccountLoginView);
        type(shown(a), "login_account_username", "player01");
        type(shown(a), "login_account_password", "abc12345");
        click(shown(a), "login_account_login");

        // Consent has not been given on this tab, so the login click opens the consent page
        // instead of logging in.
        assertTrue(page(a) instanceof AgreementAgreeView);
        click(shown(a), "confirm_btn");
        waitFor(() -> !heard.isEmpty());
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
        assertEquals("player01", AccountApiImpl.getInstance().getCurSession().userName);
        // The activity finishes once the login has been reported.
        assertTrue(a.isFinishing());
    }

    @Test
    public void enterKeyOnTheLoginPageSubmitsThePasswordTab() {
        initSdk();
        register("player01", "abc12345");
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        type(shown(a), "login_account_username", "player01");
        type(shown(a), "login_account_password", "abc12345");
        // Enter is sent to the activity, not to a field, and acts like the password tab's login
        // button.
        a.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(page(a) instanceof AgreementAgreeView);
        click(shown(a), "confirm_btn");
        waitFor(() -> !heard.isEmpty());
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
    }

    @Test
    public void refusingConsentGoesBackToTheLoginPageWithoutLoggingIn() {
        initSdk();
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        type(shown(a), "login_account_username", "player01");
        type(shown(a), "login_account_password", "abc12345");
        click(shown(a), "login_account_login");
        // Cancelling consent returns to the same tab, and nothing logs in.
        click(shown(a), "cancel_btn");
        assertTrue(page(a) instanceof BaseLoginView);
        assertTrue(tab(a) instanceof AccountLoginView);
        assertFalse(a.isFinishing());
        assertFalse(AccountApiImpl.getInstance().isLogin());
    }

    @Test
    public void passwordLoginRefusesEmptyFieldsAndAWrongPassword() {
        initSdk();
        register("player01", "abc12345");
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        type(shown(a), "login_account_username", "");
        click(shown(a), "login_account_login");
        // Only after consent is the empty user name checked, and that gives the empty-name toast.
        click(shown(a), "confirm_btn");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(shown(a), "login_account_username", "player01");
        // The consent given once still holds, so this click goes straight to the empty-password
        // check.
        click(shown(a), "login_account_login");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        type(shown(a), "login_account_password", "abc99999");
        click(shown(a), "login_account_login");
        // A wrong password is refused by the server, so the test waits for the toast instead of
        // reading it at once.
        waitToast("账号或密码错误");
        assertTrue(tab(a) instanceof AccountLoginView);
        assertFalse(a.isFinishing());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void savedAccountsFillThePasswordTabAndLogInAgainAndOneCanBeDeleted() {
        initSdk();
        savedAccount("player01", "abc12345");
        // player02 is saved last, so it is the account used to fill the tab.
        savedAccount("player02", "abc12345");

        LoginActivity b = showLogin();
        // the saved accounts put the password tab in front, filled with the last one
        assertTrue(tab(b) instanceof AccountLoginView);
        assertEquals("player02", this.<TextView>view(shown(b), "login_account_username").getText().toString());
        // The saved password is shown masked, not as it was typed.
        assertEquals("******", this.<TextView>view(shown(b), "login_account_password").getText().toString());
        // Opens the list of saved accounts under the user name field.
        click(shown(b), "login_account_select_chick");
        ListView list = view(shown(b), "account_list_view");
        assertEquals(2, list.getAdapter().getCount());

        // deleting the shown account clears the fields
        View item = list.getAdapter().getView(0, null, list);
        // Row 0 of the list is the most recently saved account.
        assertEquals("player02", this.<TextView>view(item, "login_select_account_username").getText().toString());
        click(item, "delete_account_img");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Deletion only happens after the separate confirm dialog is accepted.
        click(confirm.getWindow().getDecorView(), "dialog_confirm_button");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The deletion reaches the stored account list as well as the adapter.
        assertEquals(1, AccountFileSystem.getInstance().getUserAccountList(app).size());
        assertEquals("", this.<TextView>view(shown(b), "login_account_username").getText().toString());

        // picking the other one logs it in with its saved token
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("player01", this.<TextView>view(shown(b), "login_account_username").getText().toString());
        click(shown(b), "login_account_login");
        // Consent is still needed on this tab before the saved-token login goes ahead.
        click(shown(b), "confirm_btn");
        waitFor(() -> !heard.isEmpty());
        assertEquals("player01", AccountApiImpl.getInstance().getCurSession().userName);
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
    }

    @Test
    public void consentFromTheSavedAccountsTabTicksThatTabsAgreementBox() {
        initSdk();
        savedAccount("player01", "abc12345");
        LoginActivity a = showLogin();
        assertTrue(tab(a) instanceof AccountLoginView);
        CheckBox agreed = view(shown(a), "register_accept_agreement");
        assertFalse(agreed.isChecked());
        // wx_login is used only to bring up the consent page from this tab; the test checks that
        // confirming ticks this tab's agreement box.
        click(shown(a), "wx_login");
        assertTrue(page(a) instanceof AgreementAgreeView);
        click(shown(a), "confirm_btn");
        assertTrue(tab(a) instanceof AccountLoginView);
        assertTrue(agreed.isChecked());
    }

    @Test
    public void passwordTabsUserNameTakesOnlyLettersDigitsAndUnderscore() {
        initSdk();
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        EditText name = view(shown(a), "login_account_username");
        name.requestFocus();
        // Text committed through the input connection is filtered, so the space and the
        // exclamation mark are dropped and the rest is kept in order.
        name.onCreateInputConnection(new EditorInfo()).commitText("player 01!_x", 1);
        assertEquals("player01_x", name.getText().toString());
    }

    @Test
    public void phoneTabLogsInWithTheSmsCodeTheServerSent() {
        initSdk();
        LoginActivity a = showLogin();
        // With no saved account, the phone tab is the one shown first.
        assertTrue(tab(a) instanceof PhoneLoginView);
        type(shown(a), "login_account_username", "13800000001");
        click(shown(a), "login_get_code");
        waitFor(() -> signIn.lastSmsCode("13800000001") != null);
        // The code button's label changes once the code has gone out; waiting for it keeps the
        // next typing from racing the send.
        waitFor(() -> this.<TextView>view(shown(a), "login_get_code").getText().toString().startsWith("已发送"));

        // Picks a code that surely differs from the one sent: 111111 if the server sent 000000,
        // otherwise 000000.
        type(shown(a), "login_account_password", signIn.lastSmsCode("13800000001").equals("000000") ? "111111" : "000000");
        click(shown(a), "login_account_login");
        click(shown(a), "confirm_btn");
        waitToast("验证码错误");
        assertTrue(heard.isEmpty());

        // No consent click this time, because consent from the first attempt still holds.
        type(shown(a), "login_account_password", signIn.lastSmsCode("13800000001"));
        click(shown(a), "login_account_login");
        waitFor(() -> !heard.isEmpty());
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
        // A phone login fills the session's mobile field.
        assertEquals("13800000001", AccountApiImpl.getInstance().getCurSession().mobile);
    }

    @Test
    public void phoneTabRefusesAnEmptyCode() {
        initSdk();
        LoginActivity a = showLogin();
        // With both fields empty, consent comes first and then the empty-phone message.
        click(shown(a), "login_account_login");
        click(shown(a), "confirm_btn");
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(shown(a), "login_account_username", "13800000001");
        click(shown(a), "login_account_login");
        // A phone number alone is refused until a code is typed.
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fastTabEntersTheGameWithTheGeneratedAccountAfterTheScreenshotTip() {
        signIn.setInitFlag("screenshotTips", 1);
        initSdk();
        LoginActivity a = showLogin();
        click(a, "fast_login_layout");
        assertTrue(tab(a) instanceof FastAccountLoginView);
        TextView name = view(shown(a), "login_account_username");
        // Generated names start with ld, and waiting for that prefix avoids reading the field
        // before it is filled.
        waitFor(() -> name.getText().toString().startsWith("ld"));
        String generated = name.getText().toString();
        // On the fast tab the login button reads as entering the game.
        assertEquals("进入游戏", this.<TextView>view(shown(a), "login_account_login").getText().toString());
        click(shown(a), "login_account_login");
        click(shown(a), "confirm_btn");

        View tip = waitDialog("ld_submit_btn");
        // The tip holds back the login result until its button is pressed.
        assertTrue(heard.isEmpty());
        click(tip, "ld_submit_btn");
        waitFor(() -> !heard.isEmpty());
        assertEquals(generated, AccountApiImpl.getInstance().getCurSession().userName);
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
    }

    @Test
    public void fastTabRefusesAnAllDigitName() {
        initSdk();
        LoginActivity a = showLogin();
        click(a, "fast_login_layout");
        type(shown(a), "login_account_username", "12345678");
        type(shown(a), "login_account_password", "abc12345");
        click(shown(a), "login_account_login");
        click(shown(a), "confirm_btn");
        // An all-digit name is refused on the client after consent, and the fast tab stays in
        // place.
        assertEquals("用户名不能为纯数字", ShadowToast.getTextOfLatestToast());
        assertTrue(tab(a) instanceof FastAccountLoginView);
    }
}
