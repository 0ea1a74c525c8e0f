/*
 * Covers initialisation and the two sign-in routes of AccountApiImpl: account and password, and
 * phone with an SMS code. A wrong secret is refused with 1006 and leaves no init result. Flags set
 * on signIn beforehand come back through getInitResult, getRealAuth and isPayVerifyCard. Account
 * login answers 1001 for an unknown user and 1002 for a wrong password. Phone login answers 1004
 * for a code other than the one issued; each refusal leaves the player logged out.
 */
package com.ld.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ld.sdk.account.entry.VerifyCodeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountTestBase {

    @Test
    public void initFlagsReachInitResultAndAWrongSecretIsRefused() {
        assertEquals(1006, init("wrong-secret").code);
        assertFalse(AccountApiImpl.getInstance().isInit());
        assertNull(AccountApiImpl.getInstance().getInitResult());

        // The flags are set after the refused init and before the accepted one, so the values read
        // below come from the second init.
        signIn.setInitFlag("accountReg", 0);
        signIn.setInitFlag("bindPhoneReg", 2);
        signIn.setInitFlag("realAuth", 2);
        signIn.setInitFlag("isPayVerifyCard", true);
        assertEquals(1000, init(SECRET).code);
        assertTrue(AccountApiImpl.getInstance().isInit());
        assertEquals(0, AccountApiImpl.getInstance().getInitResult().accountReg);
        assertEquals(2, AccountApiImpl.getInstance().getInitResult().bindPhoneReg);
        assertEquals(2, AccountApiImpl.getInstance().getRealAuth());
        assertTrue(AccountApiImpl.getInstance().isPayVerifyCard());
    }

    @Test
    public void registeredAccountLogsInAndWrongPasswordOrUnknownAccountIsRefused() {
        init(SECRET);
        Result unknown = login(l -> AccountApiImpl.getInstance().accountLogin("player01", "abc12345", l));
        assertEquals(1001, unknown.code);

        registerAndLogin("player01", "abc12345");
        // logoutPage(2) ends the login made by registerAndLogin, so the attempts below start
        // logged out.
        AccountApiImpl.getInstance().logoutPage(2);
        Result wrong = login(l -> AccountApiImpl.getInstance().accountLogin("player01", "abc99999", l));
        assertEquals(1002, wrong.code);
        assertFalse(AccountApiImpl.getInstance().isLogin());

        Result ok = login(l -> AccountApiImpl.getInstance().accountLogin("player01", "abc12345", l));
        assertEquals(1000, ok.code);
        assertTrue(AccountApiImpl.getInstance().isLogin());
        assertEquals("player01", AccountApiImpl.getInstance().getCurSession().userName);
        // The user id the SDK reports is the session's sessionId.
        assertEquals(ok.session.sessionId, AccountApiImpl.getInstance().getUserId());
        assertFalse(AccountApiImpl.getInstance().getUserToken().isEmpty());
    }

    @Test
    public void smsLoginTakesOnlyTheIssuedCode() {
        init(SECRET);
        String phone = "13800000001";
        assertEquals(1000, request(l -> AccountApiImpl.getInstance().waitCode(phone,
                VerifyCodeType.TYPE_USER_GET_PHONE_LOGIN_VERIFY_SMS, l)).code);
        String code = signIn.lastSmsCode(phone);
        // The wrong code always differs from the issued one: if signIn issued "000000" the test
        // sends "111111", otherwise "000000".
        String wrongCode = code.equals("000000") ? "111111" : "000000";

        Result wrong = login(l -> AccountApiImpl.getInstance().phoneLogin(phone, wrongCode, l));
        assertEquals(1004, wrong.code);
        assertFalse(AccountApiImpl.getInstance().isLogin());

        Result ok = login(l -> AccountApiImpl.getInstance().phoneLogin(phone, code, l));
        assertEquals(1000, ok.code);
        assertEquals(phone, AccountApiImpl.getInstance().getCurSession().mobile);
        // A phone login also counts as a bound phone.
        assertTrue(AccountApiImpl.getInstance().isBindPhone());
    }
}
