/*
 * Drives the consent dialog that SdkApiImpl.checkUserEmpower shows and records each answer in
 * answers. Agreeing answers true at once and stores consent, so a second check answers true
 * without any dialog. Declining takes two steps: cancel reveals a confirmation layout, and the
 * second cancel answers false.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkApiImpl;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.ui.dlg.UserEmpowerDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ConsentTest extends DialogTestBase {
    private final List<Boolean> answers = new ArrayList<>();

    @Test
    public void agreeingAnswersTrueAndIsNotAskedAgain() {
        SdkApiImpl sdk = new SdkApiImpl();
        sdk.checkUserEmpower(game, "", answers::add);
        UserEmpowerDialog dialog = waitForDialog(UserEmpowerDialog.class);
        assertTrue(text(dialog, "content_view").contains("《用户协议》"));

        find(dialog, "confirm_btn").performClick();
        assertEquals("[true]", answers.toString());
        // The dialog must close and no login activity may open after agreeing.
        waitFor(() -> !dialog.isShowing() && open(LoginActivity.class) == null);
        assertTrue(UserAccountMgr.getInstance().getEmpowerStatus(app));

        sdk.checkUserEmpower(game, "", answers::add);
        // The second answer arrives synchronously, without waitFor, which shows no dialog was
        // needed.
        assertEquals("[true, true]", answers.toString());
    }

    @Test
    public void decliningTwiceAnswersFalse() {
        new SdkApiImpl().checkUserEmpower(game, "", answers::add);
        UserEmpowerDialog dialog = waitForDialog(UserEmpowerDialog.class);
        find(dialog, "cancel_btn").performClick();
        // The first cancel gives no answer; it only shows confirm_layout.
        assertEquals(View.VISIBLE, find(dialog, "confirm_layout").getVisibility());
        assertTrue(text(dialog, "confirm_content_view").startsWith("取消《用户协议》"));

        find(dialog, "more_cancel_btn").performClick();
        // Only the second cancel produces the answer.
        waitFor(() -> !answers.isEmpty());
        assertEquals("[false]", answers.toString());
        assertFalse(dialog.isShowing());
        assertFalse(UserAccountMgr.getInstance().getEmpowerStatus(app));
    }
}
