/*
 * Exercises the plug-in the way the aggregator framework would, calling channel's job methods on
 * the game activity. Results are read from heard, appServer, pay, signIn, toasts and dialogs. Most
 * tests begin with doLogin, which leaves a logged-in session. Tests that need a failed or
 * interrupted login use appInit, register and loginOnPage separately. The payment tests set role
 * data before doStartPay, and sixtyGems and role build the same fixed order and role for every
 * test.
 */
package com.dj.game.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.dj.tools.manager.DJ_GameRoleInfo;
import com.dj.tools.manager.DJ_PayParams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.ui.dlg.TipsDialog;
import com.ld.sdk.charge.ui.PayDialog;
import com.ld.sdk.charge.ui.PayWebViewJs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameAppServer;
import standin.PayServer;

/** The plug-in's jobs as the aggregator framework calls them, one test a job. */
public class ChannelJobsTest extends ChannelTestBase {

    @Test
    public void appInitInitsTheSdkWithTheManifestIds() {
        appInit();
        assertEquals("5001", AccountApiImpl.getInstance().getGameId());
        assertEquals("2", AccountApiImpl.getInstance().getSunChannelId());
    }

    @Test
    public void loginOnTheSdkPageReachesTheGameAsTheAppServerUser() {
        doLogin("player01", "abc12345");
        // The game is told the app server's userId together with the SDK session id, so the
        // app-server user is looked up by that session id.
        String uid = AccountApiImpl.getInstance().getCurSession().sessionId;
        GameAppServer.User user = appServer.user(uid);
        assertNotNull(user);
        assertEquals("login " + user.userId + " " + uid, heard.get(0));
    }

    @Test
    public void aWrongPasswordIsRefusedOnThePage() {
        appInit();
        // 1000 is the success code from register, the same value the recovery result uses for
        // success.
        assertEquals(1000, register("player01", "abc12345").code);
        loginOnPage("player01", "wrong123");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // heard.toString() is the failure message, so any unexpected callback is shown if this
        // assertion fails.
        assertTrue(heard.toString(), heard.isEmpty());
    }

    @Test
    public void roleDataReachesTheSignInServer() {
        doLogin("player01", "abc12345");
        channel.setRoleData(game, role());
        waitFor(() -> !signIn.roles().isEmpty());
        assertEquals("r1", signIn.roles().get(0).get("roleId").getAsString());
    }

    @Test
    public void payOrdersOnTheAppServerOpensTheCashierAndACancelReachesTheGameUnpaid() {
        doLogin("player01", "abc12345");
        // heard is cleared after login, so the pay callback is the first entry.
        heard.clear();
        channel.setRoleData(game, role());
        DJ_PayParams params = sixtyGems();
        channel.doStartPay(game, params, listener);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
        // The order is first created on the app server with the amount 6 from sixtyGems, before
        // the cashier dialog is checked.
        assertEquals(6, appServer.order(params.getOrderId()).amount);
        WebView cashier = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        waitFor(() -> shadowOf(cashier).getLastLoadedUrl() != null);
        String url = shadowOf(cashier).getLastLoadedUrl();
        // The pay order id is the last path segment of the cashier URL (a URL ending in /ABC gives
        // ABC), and it must equal appOrderId from the bridge registered as AndroidSdk.
        String payOrderId = url.substring(url.lastIndexOf('/') + 1);
        PayWebViewJs bridge = (PayWebViewJs) shadowOf(cashier).getJavascriptInterface("AndroidSdk");
        JsonObject payInfo = JsonParser.parseString(bridge.getPayInfo()).getAsJsonObject();
        assertEquals(payOrderId, payInfo.get("appOrderId").getAsString());
        assertEquals("6", payInfo.get("amount").getAsString());

        // Cancelling through the bridge reports code 2 to the game but leaves the pay-server order
        // waiting for payment.
        bridge.payCancel();
        waitFor(() -> !heard.isEmpty());
        assertEquals("pay 2 取消支付", heard.get(0));
        assertEquals(PayServer.WAIT_BUYER_PAY, pay.orderStatus(payOrderId));
    }

    @Test
    public void aLoginAfterTheFrameworkReportsAnErrorReachesTheGame() {
        appInit();
        assertEquals(1000, register("player01", "abc12345").code);
        // onGotError(0) comes before the login, to show that an error reported by the framework
        // does not swallow the later login callback.
        channel.onGotError(0);
        loginOnPage("player01", "abc12345");
        waitFor(() -> !heard.isEmpty());
        assertTrue(heard.toString(), heard.get(0).startsWith("login 1"));
    }

    @Test
    public void aPaymentAfterTheLoginProgressWasCancelledOrdersOnTheAppServer() {
        appInit();
        assertEquals(1000, register("player01", "abc12345").code);
        loginOnPage("player01", "abc12345");
        // The login's progress dialog is cancelled and the looper idled, yet the login still
        // reaches the game and ordering afterwards works normally.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !heard.isEmpty());
        channel.setRoleData(game, role());
        DJ_PayParams params = sixtyGems();
        channel.doStartPay(game, params, listener);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertEquals(6, appServer.order(params.getOrderId()).amount);
    }

    @Test
    public void aNetworkFailureOfTheOrderReachesThePayCallback() {
        doLogin("player01", "abc12345");
        heard.clear();
        channel.setRoleData(game, role());
        // With the app server stopped, ordering fails; the only thing heard is pay code 1 with the
        // network error text.
        appServer.stop();
        channel.doStartPay(game, sixtyGems(), listener);
        waitFor(() -> !heard.isEmpty());
        assertEquals("[pay 1 网络异常，请稍候重试]", heard.toString());
    }

    @Test
    public void lifecycleHooksShowAndHideTheBallAndDestroyReleasesIt() {
        doLogin("player01", "abc12345");
        // onResume and onPause show and hide the ball repeatedly, while onDestroy hides it at the
        // end.
        channel.onResume(game);
        assertTrue(ballShown());
        channel.onPause(game);
        assertFalse(ballShown());
        channel.onResume(game);
        assertTrue(ballShown());
        channel.onDestroy(game);
        assertFalse(ballShown());
    }

    @Test
    public void doLogoutTellsTheGame() {
        doLogin("player01", "abc12345");
        channel.doLogout(game, null);
        // The last entry is checked because the login already added messages to heard.
        assertEquals("logout 0 注销成功", heard.get(heard.size() - 1));
    }

    @Test
    public void exitDialogFinishesTheGameOnExitAndTheGameHearsTheExit() {
        doLogin("player01", "abc12345");
        channel.doExitQuit(game, null);
        Dialog tips = waitForDialog(TipsDialog.class);
        // Tapping phone_exit in the tips dialog finishes the game activity and reports logout code
        // 0 with the exit text.
        click(tips.getWindow().getDecorView(), "phone_exit");
        waitFor(() -> game.isFinishing());
        assertEquals("logout 0 退出成功", heard.get(heard.size() - 1));
    }

    private static DJ_PayParams sixtyGems() {
        DJ_PayParams params = new DJ_PayParams();
        params.setAmount(6);
        params.setProductId("p6");
        params.setProductName("60 gems");
        params.setBody("60 gems");
        return params;
    }

    private static DJ_GameRoleInfo role() {
        // typeId is static, so it is reset on every call to stop a value set by another test from
        // leaking into this role.
        DJ_GameRoleInfo.typeId = 0;
        DJ_GameRoleInfo role = new DJ_GameRoleInfo();
        role.setUrId("u1");
        role.setZoneId("s1");
        role.setZoneName("Server 1");
        role.setRoleId("r1");
        role.setRoleName("Hero");
        role.setRoleLevel("10");
        role.setVip("2");
        role.setBalance("100");
        role.setPartyName("Guild");
        return role;
    }
}
