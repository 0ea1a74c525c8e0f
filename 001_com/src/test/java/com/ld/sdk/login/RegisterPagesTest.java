/*
 * Drives the SDK's registration and password-recovery screens the way a player would: tap named
 * views, type into named fields, then check which page class is shown, which toast appeared and
 * what reached heard. Every test starts with initSdk. Most then open the login page with showLogin
 * and switch to the password tab through pwd_login_layout, because the register and
 * forgot-password links are reached from there. Pages 24 and 41 are instead opened straight from
 * the game with startLoginActivityByPageId. phoneAccount prepares a logged-out account with a
 * bound phone for the recovery tests.
 */
package com.ld.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.ui.stackview.AccountFastRegisterView;
import com.ld.sdk.account.ui.stackview.AccountRegisterView;
import com.ld.sdk.account.ui.stackview.AutoLoginView;
import com.ld.sdk.account.ui.stackview.BaseLoginView;
import com.ld.sdk.account.ui.stackview.ForgetPasswordView;
import com.ld.sdk.account.ui.stackview.OperateSuccessView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The registration page, the fast registration page (24) and forgot password (4, 41) with its success page. */
public class RegisterPagesTest extends LoginTestBase {

    @Test
    public void registrationLogsTheNewAccountIn() {
        initSdk();
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        // shown(a) is looked up again after every click, so each lookup targets whatever page the
        // previous click left on screen.
        click(shown(a), "register_view");
        assertTrue(page(a) instanceof AccountRegisterView);
        type(shown(a), "register_account_username", "newplayer");
        type(shown(a), "register_account_password", "abc12345");
        type(shown(a), "register_confirm_account_password", "abc12345");
        // The agreement is ticked before register_account_register; without it registration stops
        // at a toast, as the next test shows.
        click(shown(a), "agreement_layout");
        click(shown(a), "register_account_register");

        // Success is checked in a fixed order: the toast, then the switch to AutoLoginView with
        // the new name filled in, then the login callback in heard, and finally the activity
        // finishing.
        waitToast("注册成功，即将跳转自动登录");
        waitFor(() -> page(a) instanceof AutoLoginView);
        assertEquals("newplayer", this.<TextView>view(shown(a), "login_account_username").getText().toString());
        waitFor(() -> !heard.isEmpty());
        assertEquals("newplayer", AccountApiImpl.getInstance().getCurSession().userName);
        // The expected message is built from getUserId because it carries the id of the session
        // just created, which is not known in advance.
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void registrationRefusesAnUntickedAgreementAWeakPasswordAndATakenName() {
        initSdk();
        // newplayer is created beforehand so that the third attempt below reaches the
        // duplicate-name check.
        register("newplayer", "abc12345");
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        click(shown(a), "register_view");
        type(shown(a), "register_account_username", "newplayer");
        // 12345678 matches its confirmation but has no letters, so once the agreement is ticked it
        // fails the strength rule.
        type(shown(a), "register_account_password", "12345678");
        type(shown(a), "register_confirm_account_password", "12345678");
        click(shown(a), "register_account_register");
        // The agreement and strength refusals are local, so they are read from ShadowToast at
        // once; only the taken-name refusal further down waits, because it comes back from the
        // server.
        assertEquals("请勾选以上协议", ShadowToast.getTextOfLatestToast());
        click(shown(a), "agreement_layout");
        click(shown(a), "register_account_register");
        assertEquals("密码8-20个字符，必须包含数字和字母", ShadowToast.getTextOfLatestToast());

        // Only the password is corrected, so the remaining failure can come only from the name
        // check.
        type(shown(a), "register_account_password", "abc12345");
        type(shown(a), "register_confirm_account_password", "abc12345");
        click(shown(a), "register_account_register");
        waitToast("用户名已存在");
        assertTrue(page(a) instanceof AccountRegisterView);

        // Backing out returns to a BaseLoginView, and heard stays empty because no login happened.
        click(shown(a), "back_login");
        assertTrue(page(a) instanceof BaseLoginView);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void fastRegistrationPageRegistersTheOfferedAccountAndLogsItIn() {
        initSdk();
        showLogin();
        // Page 24 is launched from the game activity, so a second activity is expected in
        // launched, and the fast register page is the one at index 1.
        LoginActivityImpl.startLoginActivityByPageId(game, 24);
        waitFor(() -> launched.size() == 2);
        Activity a = launched.get(1);
        assertTrue(page(a) instanceof AccountFastRegisterView);
        // The page fills in the username itself; the test reads it instead of typing one, then
        // expects the new session to carry exactly that name.
        String offered = this.<TextView>view(shown(a), "register_account_username").getText().toString();
        click(shown(a), "register_account_register");

        waitFor(() -> !heard.isEmpty());
        assertEquals(offered, AccountApiImpl.getInstance().getCurSession().userName);
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
    }

    /** An account with a bound phone (made by an SMS login), logged out. */
    private String phoneAccount(String phone) {
        // Requests an SMS login code for the phone and waits until the callback stores a nonzero
        // code; the one-element array lets the lambda hand the value back.
        final int[] code = new int[1];
        AccountApiImpl.getInstance().waitCode(phone, VerifyCodeType.TYPE_USER_GET_PHONE_LOGIN_VERIFY_SMS, (c, m) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        final String[] name = new String[1];
        // The code that was sent is read back through signIn, and the phone login's session user
        // name becomes the account name returned.
        AccountApiImpl.getInstance().phoneLogin(phone, signIn.lastSmsCode(phone), (c, m, s) -> name[0] = s.userName);
        waitFor(() -> name[0] != null);
        // logoutPage(2) ends the session, and idling the main looper runs the queued logout work
        // before the caller opens the login page.
        AccountApiImpl.getInstance().logoutPage(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return name[0];
    }

    @Test
    public void forgotPasswordSetsANewOneAndTheSuccessPageLeadsBackToTheLogin() {
        initSdk();
        // The phone account gives the recovery page a number to fill in and a user name to log in
        // with at the end.
        String userName = phoneAccount("13800000002");
        LoginActivity a = showLogin();
        click(a, "pwd_login_layout");
        TextView forgot = view(shown(a), "login_get_code");
        assertEquals("忘记密码", forgot.getText().toString());
        forgot.performClick();
        assertTrue(page(a) instanceof ForgetPasswordView);
        // The number field is already filled with the phone of the account that logged in last.
        assertEquals("13800000002", this.<TextView>view(shown(a), "register_phone_number").getText().toString());

        click(shown(a), "find_account_password_get_code");
        waitFor(() -> signIn.lastSmsCode("13800000002") != null);
        // First attempt: a valid code with a digits-only password is refused locally with the 8-16
        // character rule, which differs from the 8-20 rule of registration.
        type(shown(a), "register_account_password", "12345678");
        type(shown(a), "register_phone_code", signIn.lastSmsCode("13800000002"));
        click(shown(a), "forget_phone_password");
        assertEquals("密码8-16个字符，必须包含数字和字母", ShadowToast.getTextOfLatestToast());
        type(shown(a), "register_account_password", "new12345");
        // Second attempt: the code is chosen to differ from the one sent (888888 if the sent code
        // is 999999, otherwise 999999), so the wrong-code refusal is certain.
        type(shown(a), "register_phone_code", "999999".equals(signIn.lastSmsCode("13800000002")) ? "888888" : "999999");
        click(shown(a), "forget_phone_password");
        waitToast("验证码错误");
        type(shown(a), "register_phone_code", signIn.lastSmsCode("13800000002"));
        click(shown(a), "forget_phone_password");

        // The success page appears first and then gives way to a BaseLoginView without any click,
        // so the two waits must stay in this order.
        waitFor(() -> page(a) instanceof OperateSuccessView);
        waitFor(() -> page(a) instanceof BaseLoginView);
        click(a, "pwd_login_layout");
        type(shown(a), "login_account_username", userName);
        type(shown(a), "login_account_password", "new12345");
        click(shown(a), "login_account_login");
        click(shown(a), "confirm_btn");
        waitFor(() -> !heard.isEmpty());
        // A login with new12345 succeeding shows that the new password was stored.
        assertEquals("loginSuccess " + AccountApiImpl.getInstance().getUserId(), heard.get(0));
    }

    @Test
    public void forgotPasswordFromOutsideClosesWithTheResultForTheCaller() {
        initSdk();
        phoneAccount("13800000003");
        // Page 41 opened from the game is the standalone recovery flow; nothing is filled in, so
        // the number is typed.
        LoginActivityImpl.startLoginActivityByPageId(game, 41);
        waitFor(() -> open(LoginActivity.class) != null);
        LoginActivity a = open(LoginActivity.class);
        assertTrue(page(a) instanceof ForgetPasswordView);
        type(shown(a), "register_phone_number", "13800000003");
        click(shown(a), "find_account_password_get_code");
        waitFor(() -> signIn.lastSmsCode("13800000003") != null);
        type(shown(a), "register_account_password", "new12345");
        type(shown(a), "register_phone_code", signIn.lastSmsCode("13800000003"));
        click(shown(a), "forget_phone_password");

        // Here success closes the activity instead of showing a success page. It returns RESULT_OK
        // with status 1000 and a description, and the game's launch used request code 41, so the
        // result can be matched to it.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1000, result.getIntExtra("status", 0));
        assertEquals("密码修改成功", result.getStringExtra("desc"));
        assertEquals(41, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void forgotPasswordFromOutsideClosesOnBack() {
        initSdk();
        LoginActivityImpl.startLoginActivityByPageId(game, 41);
        waitFor(() -> open(LoginActivity.class) != null);
        LoginActivity a = open(LoginActivity.class);
        // Backing out of the standalone recovery page finishes the activity at once and leaves
        // nobody logged in.
        click(shown(a), "back_login");
        assertTrue(a.isFinishing());
        assertFalse(AccountApiImpl.getInstance().isLogin());
    }
}
