/*
 * Starts a local PushServer before each test and points GameClientConfig at its host, port and
 * client private key, then clears them afterwards. loginOnline logs in and waits until the server
 * sees that user online. The tests then push a notice, which opens NoticeDialog, or force the user
 * offline, which logs out and opens TimeOutDialog.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.brinonex.config.GameClientConfig;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.ui.dlg.NoticeDialog;
import com.ld.sdk.account.ui.dlg.TimeOutDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.PushServer;

public class PushTest extends DialogTestBase {
    private PushServer push;

    @Before
    public void startPushServer() throws Exception {
        push = new PushServer().start();
        GameClientConfig.setHost(push.getHost());
        GameClientConfig.setPort(push.getPort());
        GameClientConfig.setRsaPrivateKey(push.getClientPrivateKey());
    }

    @After
    public void stopPushServer() {
        push.stop();
        // Clears the static settings this class set before the test.
        GameClientConfig.setHost(null);
        GameClientConfig.setPort(0);
        GameClientConfig.setRsaPrivateKey(null);
    }

    /** Logs in and waits until the push client is online. */
    private String loginOnline() {
        initSdk();
        login("player01", "abc12345");
        String uid = AccountApiImpl.getInstance().getUserId();
        // Pushing before the client is online would reach no one.
        waitFor(() -> push.isOnline(uid));
        return uid;
    }

    @Test
    public void pushedMessageShowsInTheNoticeDialog() {
        String uid = loginOnline();
        // Arguments: user, title, description, image, page to open, and jump type 2.
        push.push(uid, "活动通知", "今晚 8 点双倍经验", signIn.url() + "img/1.png", "http://127.0.0.1/event", 2);
        NoticeDialog dialog = waitForDialog(NoticeDialog.class);
        assertEquals("活动通知", text(dialog, "notice_title"));
        assertEquals("今晚 8 点双倍经验", text(dialog, "notice_desc"));

        find(dialog, "notice_img").performClick();
        waitFor(() -> startedIntents.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && "http://127.0.0.1/event".equals(i.getDataString())));

        find(dialog, "dialog_close").performClick();
        // Closing the notice needs no wait.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedOfflineLogsOutAndShowsTheReason() {
        signIn.setInitFlag("feedbackUrl", "http://127.0.0.1/feedback");
        String uid = loginOnline();
        push.forceOffline(uid, "你的账号已在其他设备登录，如有疑问请联系客服");
        TimeOutDialog dialog = waitForDialog(TimeOutDialog.class);
        // heard shows the logout right after the login.
        assertEquals("[loginSuccess " + uid + ", loginLogout]", heard.toString());
        assertFalse(AccountApiImpl.getInstance().isLogin());
        TextView desc = (TextView) find(dialog, "dialog_desc_tv");
        assertEquals("你的账号已在其他设备登录，如有疑问请联系客服", desc.getText().toString());

        Spanned text = (Spanned) desc.getText();
        // Invoking the first clickable span of the description, as a tap would, opens the feedback
        // URL set as an init flag.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc);
        waitFor(() -> startedIntents.stream().anyMatch(i -> "http://127.0.0.1/feedback".equals(i.getDataString())));
    }
}
