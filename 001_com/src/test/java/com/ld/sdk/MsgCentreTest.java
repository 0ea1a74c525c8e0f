/*
 * Checks the message page that the SDK prepares at login when init carries an "h5MsgUrl" flag. A
 * bridge call asks for the page's window, which shows it in a MsgWebViewDialog with a
 * LoginActivity open beside it. The page's own closeWindow call closes both. Server setup, login
 * and the looper-driven waits all come from SdkTestBase.
 */
package com.ld.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ld.sdk.account.ui.dlg.MsgWebViewDialog;

import org.json.JSONObject;
import org.junit.Test;

public class MsgCentreTest extends SdkTestBase {

    @Test
    public void messagePageMadeAtLoginShowsItsWindowAndClosesIt() throws Exception {
        signIn.setInitFlag("h5MsgUrl", signIn.url() + "h5/msg");
        initSdk();
        login("player01", "abc12345");

        // the message page, loaded in the background since login, asks for its window
        new NewMsgJs(app).showWindow(true);
        MsgWebViewDialog dialog = waitForDialog(MsgWebViewDialog.class);
        WebView msgPage = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(signIn.url() + "h5/msg", msgPage.getUrl());
        assertTrue(open(LoginActivity.class) != null);

        // The object registered as "AndroidSdk" on the shown WebView is the one that page script
        // calls, so the user info and the close go through the dialog's own bridge.
        NewMsgJs js = (NewMsgJs) shadowOf(msgPage).getJavascriptInterface("AndroidSdk");
        // the page reads the session and device fields at the top of the object
        JSONObject userInfo = new JSONObject(js.getUserInfo());
        assertEquals("player01", userInfo.getString("userName"));
        assertEquals(GAME_ID, userInfo.getString("gameId"));
        js.closeWindow();
        waitFor(() -> !dialog.isShowing());
        assertFalse(open(LoginActivity.class) != null);
    }
}
