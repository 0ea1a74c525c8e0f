/*
 * Drives GameActivity under Robolectric as one JUnit test, reading account, password, amount and
 * registered password from the properties Start sets. Run without them, parsing start.amount fails
 * at once. Progress is judged by the size of game.received: one line after init, two after a login
 * result, three after the pay result. When the login gives no second line, everything between
 * login and exit is skipped, so a wrong password still ends with doExitQuit.
 */
package com.ld.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.brinonex.config.GameClientConfig;
import com.dj.tools.utils.DJ_Constants;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.ui.dlg.TipsDialog;
import com.ld.sdk.charge.ui.PayDialog;
import com.ld.sdk.charge.ui.PayWebViewJs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.GameAppServer;
import standin.PushServer;

/**
 * The example game's run on the SDK's test host: the stand-in servers on 127.0.0.1 (the host's sign-in and pay, push
 * for the SDK, the game's app server for the framework), then appInit, doLogin (typed on the SDK's login page),
 * setRoleData, doStartPay (cancelled on the cashier), onPause/onResume, doLogout and doExitQuit, printing what the
 * game and the user see at each step.
 */
public class Walk extends SdkTestBase {

    @Test
    public void walk() throws Exception {
        String account = System.getProperty("start.account");
        String password = System.getProperty("start.password");
        int amount = Integer.parseInt(System.getProperty("start.amount"));
        // Robolectric's log goes to standard error, which Start has pointed at the log file.
        ShadowLog.stream = System.err;
        GameAppServer appServer = new GameAppServer();
        PushServer push = new PushServer().start();
        appServer.start();
        // Points GameClientConfig at the local PushServer and its client key before the activity
        // is built, so the push session that isOnline later checks is with this server.
        GameClientConfig.setHost(push.getHost());
        GameClientConfig.setPort(push.getPort());
        GameClientConfig.setRsaPrivateKey(push.getClientPrivateKey());
        // Static addresses the plug-in posts to, set before appInit just as ChannelTestBase does.
        DJ_Constants.URL_LOGIN = appServer.loginUrl();
        DJ_Constants.URL_PAY = appServer.payUrl();
        say("stand-ins: sign-in " + signIn.url() + ", pay " + pay.url() + ", game app server " + appServer.url()
                + ", push " + push.getHost() + ":" + push.getPort());

        step("appInit (GameActivity.onCreate)");
        // setup runs onCreate through onResume, so appInit has already been called; the first
        // received line is its result.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        this.game = game; // the host's game, over which the SDK shows its ball
        waitFor(() -> game.received.size() == 1);

        String registered = System.getProperty("start.registered");
        step("the account " + account + " (password " + registered + ") is registered on the sign-in stand-in");
        // The reply is printed, not checked, so a failed registration shows up later as a failed
        // login.
        Result reg = register(account, registered);
        say("   sign-in stand-in: " + reg.code + " " + reg.msg);

        step("doLogin: the user types " + account + " / " + password + " on the SDK's login page");
        game.login();
        waitFor(() -> open(LoginActivity.class) != null);
        submitPassword(passwordPage(), account, password);
        // A failed login shows a toast on the page and sends the game nothing, so either event
        // ends the wait.
        waitFor(() -> game.received.size() == 2 || ShadowToast.getTextOfLatestToast() != null);
        if (game.received.size() == 1) {
            say("   SDK's login page: " + ShadowToast.getTextOfLatestToast() + " (the game hears nothing; the page stays open)");
        } else {
            // The SDK's current session id serves as its user id for both the app server lookup
            // and the push check.
            String uid = AccountApiImpl.getInstance().getCurSession().sessionId;
            say("   game app server user: " + appServer.user(uid).userId + " for the SDK's user " + uid);
            waitFor(() -> push.isOnline(uid));
            say("   push stand-in: " + uid + " online");

            step("setRoleData");
            game.enterGame("r1", "Hero", "s1", "Server 1");
            // Waits until the plug-in has logged the role report under the LeiDian_ChannelManager
            // tag.
            waitFor(() -> adapterLog("登录角色") != null);
            say("   plug-in's log: " + adapterLog("登录角色") + " (sign-in stand-in roles: " + signIn.roles().size() + ")");

            step("doStartPay " + amount);
            game.buy(amount, "p" + amount, amount + " gems");
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
            // The order id was filled in on payParams from the app server's reply before the
            // cashier dialog appeared.
            say("   game app server order: " + game.payParams.getOrderId() + ", amount " + appServer.order(game.payParams.getOrderId()).amount);
            WebView cashier = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
            waitFor(() -> shadowOf(cashier).getLastLoadedUrl() != null);
            String url = shadowOf(cashier).getLastLoadedUrl();
            // The pay order id is the last path segment of the cashier's URL; for example, a URL
            // ending in /42 gives 42.
            String payOrderId = url.substring(url.lastIndexOf('/') + 1);
            say("   SDK's cashier: " + url + " (pay stand-in order " + payOrderId + ": " + pay.orderStatus(payOrderId) + ")");
            say("   the user cancels on the cashier page");
            ((PayWebViewJs) shadowOf(cashier).getJavascriptInterface("AndroidSdk")).payCancel();
            // The object registered under the name AndroidSdk was called directly, without the
            // page; the third received line is the game's pay result.
            waitFor(() -> game.received.size() == 3);
            say("   pay stand-in order " + payOrderId + ": " + pay.orderStatus(payOrderId));

            step("onPause");
            controller.pause();
            say("   floating ball shown: " + ballShown());
            step("onResume");
            controller.resume();
            say("   floating ball shown: " + ballShown());

            step("doLogout");
            // The count is taken before the call, so any new line, from onLogout or otherwise,
            // ends the wait.
            int heard = game.received.size();
            game.logout();
            waitFor(() -> game.received.size() > heard);
        }

        step("doExitQuit");
        game.quit();
        Dialog tips = waitForDialog(TipsDialog.class);
        say("   SDK's exit dialog shown; the user clicks " + text(tips, "phone_exit"));
        // Clicks the view found by the same name that was passed to text above.
        click(tips.getWindow().getDecorView(), "phone_exit");
        waitFor(game::isFinishing);
        say("   game activity finishing: " + game.isFinishing());
        // After finishing, the remaining lifecycle is run by hand, so the activity's onDestroy
        // reaches the plug-in.
        controller.pause().stop().destroy();
        say("   game activity destroyed (onDestroy -> DoRelease)");
        appServer.stop();
        push.stop();
    }

    private static void step(String name) {
        say("== " + name);
    }

    private static void say(String line) {
        GameActivity.CONSOLE.println(line);
    }

    private static String adapterLog(String text) {
        // Takes the first message under the plug-in's tag that contains text and returns its part
        // from text onward; for example, "x: T r1" gives "T r1". It returns null until such a
        // message is logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LeiDian_ChannelManager")) {
            if (item.msg.contains(text)) {
                return item.msg.substring(item.msg.indexOf(text));
            }
        }
        return null;
    }
}
