/*
 * Checks that once a minor's allowed play time runs out after login, the SDK shows the offline
 * notice without a cancel button, reports logout after the login success and leaves no logged-in
 * session.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.ui.dlg.TimeOutDialog;

import org.junit.Test;

public class TimeOutDialogTest extends DialogTestBase {

    @Test
    public void minorsPlayTimeRunningOutLogsOut() {
        // Three minutes of play is set before init and login so that the limit applies to this
        // session.
        signIn.setMinorMinutes(3);
        initSdk();
        login("player01", "abc12345");
        TimeOutDialog dialog = waitForDialog(TimeOutDialog.class);
        assertEquals("下线通知", text(dialog, "dialog_title_tv"));
        assertEquals("今日已超过游玩时间，请重新登录完成实名认证", text(dialog, "dialog_desc_tv"));
        assertEquals(View.GONE, find(dialog, "dialog_cancel_button").getVisibility());
        // substring(13) drops the 13 characters of "loginSuccess " so that the expected text
        // reuses whatever user id was reported; the list must hold exactly the success and then
        // the logout.
        assertEquals("[loginSuccess " + heard.get(0).substring(13) + ", loginLogout]", heard.toString());
        assertFalse(AccountApiImpl.getInstance().isLogin());
    }
}
