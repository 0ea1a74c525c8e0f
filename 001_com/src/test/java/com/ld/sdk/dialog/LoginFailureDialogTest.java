/*
 * Configures signIn to refuse a registered account's login with a kind ("out_link" or "popups")
 * and two texts, then logs in and checks the dialog that follows. In both cases the game is told
 * nothing about the refused login.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ld.sdk.account.ui.dlg.OutLinkDialog;
import com.ld.sdk.account.ui.dlg.PopupsDialog;

import org.junit.Test;

public class LoginFailureDialogTest extends DialogTestBase {

    @Test
    public void refusedLoginWithALinkOffersToHandleIt() {
        initSdk();
        register("player01", "abc12345");
        // The last argument here is the link the confirm button opens.
        signIn.refuseLogin("player01", "out_link", "账号已被冻结，请前往申诉", "http://127.0.0.1/appeal");
        loginAs("player01", "abc12345");
        OutLinkDialog dialog = waitForDialog(OutLinkDialog.class);
        assertEquals("提示", text(dialog, "dialog_title_tv"));
        assertEquals("账号已被冻结，请前往申诉", text(dialog, "dialog_desc_tv"));
        assertEquals("取消", text(dialog, "dialog_cancel_button"));

        find(dialog, "dialog_confirm_button").performClick();
        // The link is opened through an ACTION_VIEW intent.
        waitFor(() -> startedIntents.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        assertEquals("http://127.0.0.1/appeal", startedIntents.get(startedIntents.size() - 1).getDataString());
        // Opening the link leaves the dialog showing.
        assertTrue(dialog.isShowing());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void refusedLoginWithAPopupShowsTheMessage() {
        initSdk();
        register("player02", "abc12345");
        // For "popups" both texts are shown, as title and description.
        signIn.refuseLogin("player02", "popups", "登录受限", "该账号存在异常，暂时无法登录");
        loginAs("player02", "abc12345");
        PopupsDialog dialog = waitForDialog(PopupsDialog.class);
        assertEquals("登录受限", text(dialog, "dialog_title_tv"));
        assertEquals("该账号存在异常，暂时无法登录", text(dialog, "dialog_desc_tv"));
        // The popup offers only the confirm button.
        assertEquals(View.GONE, find(dialog, "dialog_cancel_button").getVisibility());
        find(dialog, "dialog_confirm_button").performClick();
        waitFor(() -> !dialog.isShowing());
        // Closing it still tells the game nothing.
        assertTrue(heard.isEmpty());
    }
}
