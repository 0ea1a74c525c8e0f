/*
 * Runs the SDK as on a cloud phone: ShadowPhoneInfoReader supplies the phoneinfo fields, and a
 * CloudPhoneAgent, fresh for each test, plays the phone's local agent. Tests queue the agent's
 * replies with answerNext before the SDK acts, then check, in order, the messages the SDK sent to
 * it and what the game heard. Login goes through the login page's sync tab. Pay goes through
 * showChargeView, which asks the terminal to confirm and then sends the order, or falls back to
 * the SDK's own pay page.
 */
package com.ld.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ld.sdk.LdPayInfo;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.PayCallback;
import com.ld.sdk.charge.ui.PayDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import standin.CloudPhoneAgent;

/** The SDK on a cloud phone: the sync login tab and terminal pay, through the phone's local agent. */
@Config(shadows = ShadowPhoneInfoReader.class)
public class CloudPhoneTest extends SdkTestBase {
    /**
     * Action of the queued pay answers; their code extra decides how the pay goes on.
     */
    private static final String PAY_ACTION = "com.ld.sdk.pay.action";
    private CloudPhoneAgent agent;

    @Before
    public void startAgent() throws Exception {
        agent = new CloudPhoneAgent(app);
        agent.start();
    }

    @After
    public void stopAgent() {
        agent.stop();
    }

    @Test
    public void syncTabLogsInWithTheTerminalsAccount() {
        ShadowPhoneInfoReader.setFile("pool", "0");
        // loginElsewhere gives a uid and token, which the queued answer hands back for
        // get_login_info.
        String[] terminal = signIn.loginElsewhere("cloud01");
        agent.addUser(terminal[0], 1);
        // Queued before initSdk and the button press, so the answer is ready for the first
        // request.
        agent.answerNext(new Intent("com.ld.sdk.login.action").putExtra("uid", terminal[0]).putExtra("token", terminal[1]));
        initSdk();
        LoginActivity login = showLogin();
        assertEquals("雷电云手机", ((TextView) view(login, "yun_phone_sync_login_device_name")).getText().toString());

        click(login.getWindow().getDecorView(), "yun_phone_sync_login_btn");
        waitNow(() -> !agent.messages().isEmpty());
        waitFor(() -> !heard.isEmpty());

        assertEquals("get_login_info", agent.messages().get(0));
        assertEquals("loginSuccess " + terminal[0], heard.get(0));
        // After logging in, the SDK sends a second message whose JSON reports success true.
        waitFor(() -> agent.messages().size() == 2);
        assertTrue(agent.messages().get(1), agent.messages().get(1).contains("\"success\":true"));
    }

    /** The game logs the player in (with a token the player got before) and asks to pay for an order. */
    private void payAs(String[] player) {
        initSdk();
        // heard is cleared after the login callback so the pay tests see only the pay outcome.
        AccountApiImpl.getInstance().autoLogin(player[0], player[1], (code, msg, session) -> heard.add("login " + code));
        waitFor(() -> !heard.isEmpty());
        heard.clear();
        LdPayInfo payInfo = new LdPayInfo();
        payInfo.orderId = "game-order-1";
        payInfo.amount = "600";
        payInfo.productName = "60 gems";
        LdSdkManger.getInstance().showChargeView(game, payInfo, new PayCallback() {
            public void paySuccess(String uid, String billNo, String timestamp) {
                heard.add("paid " + uid + " " + billNo + " " + timestamp);
            }

            public void payFail(String msg) {
                heard.add("fail " + msg);
            }

            public void payCancel() {
                heard.add("cancel");
            }
        });
    }

    @Test
    public void terminalConfirmsAndPaysTheOrder() {
        ShadowPhoneInfoReader.setFile("pool", "0");
        String[] player = signIn.loginElsewhere("player01");
        agent.addUser(player[0], 1);
        // Answers go out in queue order. 1123 meets confirm_terminal_pay and lets the pay go on;
        // then code 0 with uid, billNo and timestamp meets the order message and is heard as paid.
        agent.answerNext(new Intent(PAY_ACTION).putExtra("code", 1123));
        agent.answerNext(new Intent(PAY_ACTION).putExtra("code", 0).putExtra("uid", player[0])
                .putExtra("billNo", "T-1").putExtra("timestamp", "1700000000"));
        payAs(player);
        waitFor(() -> !heard.isEmpty());

        assertEquals("paid " + player[0] + " T-1 1700000000", heard.get(0));
        assertEquals("confirm_terminal_pay", agent.messages().get(0));
        assertTrue(agent.messages().get(1), agent.messages().get(1).contains("\"orderId\":\"game-order-1\""));
        assertTrue(agent.messages().get(1), agent.messages().get(1).contains("\"amount\":\"600\""));
    }

    @Test
    public void anUnconfirmedTerminalFallsBackToTheSdksPayPage() {
        ShadowPhoneInfoReader.setFile("pool", "0");
        // No answer is queued: the confirm request is the only message, the SDK opens its
        // PayDialog, and the game hears nothing.
        agent.addUser("terminal-user", 1);
        payAs(signIn.loginElsewhere("player01"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);

        assertEquals(1, agent.messages().size());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void onTheStoreAppsCloudPhoneTheOrderGoesStraightToTheTerminal() {
        // pool 10004 with initParam game skips the confirm step: the one message carries the
        // order, and code 2 is heard as cancel.
        ShadowPhoneInfoReader.setFile("pool", "10004", "initParam", "game");
        agent.addUser("terminal-user", 1);
        agent.answerNext(new Intent(PAY_ACTION).putExtra("code", 2));
        payAs(signIn.loginElsewhere("player01"));
        waitFor(() -> !heard.isEmpty());

        assertEquals("cancel", heard.get(0));
        assertEquals(1, agent.messages().size());
        assertTrue(agent.messages().get(0).contains("\"orderId\":\"game-order-1\""));
    }
}
