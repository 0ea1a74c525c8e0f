/*
 * Checks the system notice dialog built from a JSON notice served by the sign-in server. A
 * closable notice shows only its confirm button, and confirming it leaves no login activity open.
 * A notice flagged isCannotClose shows no buttons and ignores back.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.account.ui.dlg.SystemNoticeDialog;

import org.junit.Test;

public class SystemNoticeTest extends DialogTestBase {

    /**
     * Builds the notice with the title, desc and isCannotClose fields whose effects these tests
     * check.
     */
    private static JsonObject notice(String title, String desc, boolean cannotClose) {
        JsonObject notice = new JsonObject();
        notice.addProperty("title", title);
        notice.addProperty("desc", desc);
        notice.addProperty("isCannotClose", cannotClose);
        return notice;
    }

    @Test
    public void noticeShowsOnInitAndClosesWithOk() {
        signIn.setNotice(notice("维护公告", "今晚 2:00-4:00 停服维护", false));
        initSdk();
        SystemNoticeDialog dialog = waitForDialog(SystemNoticeDialog.class);
        assertEquals("维护公告", text(dialog, "dialog_title_tv"));
        assertEquals("今晚 2:00-4:00 停服维护", text(dialog, "dialog_desc_tv"));
        assertEquals("确定", text(dialog, "dialog_confirm_button"));
        // A closable notice offers neither cancel nor the close icon; only confirm remains.
        assertEquals(View.GONE, find(dialog, "dialog_cancel_button").getVisibility());
        assertEquals(View.GONE, find(dialog, "dialog_close_img").getVisibility());

        find(dialog, "dialog_confirm_button").performClick();
        // Both must hold: the dialog is gone and no login activity follows it.
        waitFor(() -> !dialog.isShowing() && open(LoginActivity.class) == null);
    }

    @Test
    public void noticeThatCannotBeClosedShowsWhenTheBallIsHidden() {
        initSdk();
        // Here the notice is set after init, so it is shown when the floating view is hidden
        // rather than at startup.
        signIn.setNotice(notice("停服公告", "服务器维护中，请稍后再来", true));
        LdSdkManger.getInstance().hideFlowView(game);
        SystemNoticeDialog dialog = waitForDialog(SystemNoticeDialog.class);
        assertEquals("服务器维护中，请稍后再来", text(dialog, "dialog_desc_tv"));
        assertEquals(View.GONE, find(dialog, "dialog_confirm_button").getVisibility());
        assertEquals(View.GONE, find(dialog, "dialog_cancel_button").getVisibility());
        // Back must not dismiss a notice that cannot be closed.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
