/*
 * Checks the real-name verification dialog. With the realAuth flag set to 2, it appears after
 * login without a close icon and holds the game's login report until verification succeeds. When
 * the game asks again while one is open, the open one answers code 3 and is replaced, and
 * closeDialog answers the new one the same way.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.ld.sdk.LdSdkManger;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.common.util.ResIdManger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RealNameDialogTest extends DialogTestBase {
    /** An adult's ID card number (born 1990-03-07, valid check digit). */
    private static final String ADULT_CARD = "110105199003071239";

    /**
     * The dialog is found by its name field, not its class.
     */
    private Dialog verifyDialog() {
        waitFor(() -> shown() != null && shown().findViewById(ResIdManger.getResId(app, "id", "ld_login_account_verify_name")) != null);
        return shown();
    }

    @Test
    public void forcedRealNameAfterLoginCompletesTheLogin() {
        signIn.setInitFlag("realAuth", 2);
        initSdk();
        register("player01", "abc12345");
        loginAs("player01", "abc12345");
        Dialog dialog = verifyDialog();
        assertEquals(View.GONE, find(dialog, "close_dialog_img").getVisibility());
        // Submit stays disabled until the fields are filled.
        assertFalse(find(dialog, "ld_login_account_verify_submit").isEnabled());
        assertTrue(heard.isEmpty());

        type(dialog.getWindow().getDecorView(), "ld_login_account_verify_name", "张三");
        // Differs from ADULT_CARD only in the last character; it is refused with a format-error
        // toast, and the dialog stays open.
        type(dialog.getWindow().getDecorView(), "ld_login_account_verify_id_card", "110105199003071230");
        find(dialog, "ld_login_account_verify_submit").performClick();
        waitFor(() -> "身份证号码格式错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        type(dialog.getWindow().getDecorView(), "ld_login_account_verify_id_card", ADULT_CARD);
        find(dialog, "ld_login_account_verify_submit").performClick();
        waitFor(() -> !heard.isEmpty());
        // The login is reported only after verification succeeds.
        assertEquals("[loginSuccess " + AccountApiImpl.getInstance().getUserId() + "]", heard.toString());
        assertFalse(dialog.isShowing());
        // The verified name is stored on the current session.
        assertEquals("张三", AccountApiImpl.getInstance().getCurSession().realName);
    }

    @Test
    public void askingAgainReplacesTheOpenDialogAndCloseDialogClosesIt() {
        initSdk();
        login("player02", "abc12345");
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        LdSdkManger.getInstance().verifyIdCard(game, false, (code, s, adult) -> first.add(code));
        Dialog dialog = verifyDialog();
        assertEquals(View.VISIBLE, find(dialog, "close_dialog_img").getVisibility());

        LdSdkManger.getInstance().verifyIdCard(game, false, (code, s, adult) -> second.add(code));
        waitFor(() -> shown() != null && shown() != dialog);
        // The first request answers 3 when it is replaced.
        assertEquals("[3]", first.toString());
        assertFalse(dialog.isShowing());

        Dialog again = shown();
        LdSdkManger.getInstance().closeDialog();
        waitFor(() -> !second.isEmpty());
        // closeDialog answers the open request with 3 as well.
        assertEquals("[3]", second.toString());
        assertFalse(again.isShowing());
    }
}
