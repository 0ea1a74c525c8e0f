package com.ld.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinonex.config.GameClientConfig;
import com.dj.tools.utils.DJ_Constants;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.ui.dlg.TipsDialog;
import com.ld.sdk.account.ui.floatingball.BallImageView;
import com.ld.sdk.charge.ui.PayDialog;
import com.ld.sdk.charge.ui.PayWebViewJs;
import com.ld.sdk.report.DataReportMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameAppServer;
import standin.PayServer;
import standin.PushServer;
import standin.SignInServer;

/**
 * The example game's run: the stand-in servers on 127.0.0.1 (sign-in, pay and push for the SDK, the game's app server
 * for the framework), then appInit, doLogin (typed on the SDK's login page), setRoleData, doStartPay (cancelled on the
 * cashier), onPause/onResume, doLogout and doExitQuit, printing what the game and the user see at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Walk {
    private final List<Activity> launched = new ArrayList<>();
    private Application app;

    @Test
    public void walk() throws Exception {
        String account = System.getProperty("start.account");
        String password = System.getProperty("start.password");
        int amount = Integer.parseInt(System.getProperty("start.amount"));
        ShadowLog.stream = System.err;
        app = RuntimeEnvironment.getApplication();
        SignInServer signIn = new SignInServer("5001", "secret-5001");
        PayServer pay = new PayServer();
        GameAppServer appServer = new GameAppServer();
        PushServer push = new PushServer().start();
        signIn.start();
        pay.start();
        appServer.start();
        DataReportMgr.TEST_NET_IP = "127.0.0.1";
        DataReportMgr.SERVER_NET_IP = "127.0.0.1";
        ApiConfig.getInstance().setHostUrl(signIn.url());
        ApiConfig.getInstance().setPayHost(pay.url());
        // no H5 cashier host: the pay dialog opens the order's own page, which the pay stand-in serves
        ApiConfig.getInstance().setPayH5Host("");
        GameClientConfig.setHost(push.getHost());
        GameClientConfig.setPort(push.getPort());
        GameClientConfig.setRsaPrivateKey(push.getClientPrivateKey());
        DJ_Constants.URL_LOGIN = appServer.loginUrl();
        DJ_Constants.URL_PAY = appServer.payUrl();
        say("stand-ins: sign-in " + signIn.url() + ", pay " + pay.url() + ", game app server " + appServer.url()
                + ", push " + push.getHost() + ":" + push.getPort());

        step("appInit (GameActivity.onCreate)");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        waitFor(() -> game.received.size() == 1);

        String registered = System.getProperty("start.registered");
        step("the account " + account + " (password " + registered + ") is registered on the sign-in stand-in");
        AccountInfo info = new AccountInfo();
        info.userName = account;
        info.password = registered;
        info.confirmNewPwd = registered;
        String[] reg = new String[1];
        AccountApiImpl.getInstance().accountReg(info, (code, msg) -> reg[0] = code + " " + msg);
        waitFor(() -> reg[0] != null);
        say("   sign-in stand-in: " + reg[0]);

        step("doLogin: the user types " + account + " / " + password + " on the SDK's login page");
        game.login();
        waitFor(() -> open(LoginActivity.class) != null);
        View page = open(LoginActivity.class).getWindow().getDecorView();
        click(page, "pwd_login_layout");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(page);
        ((TextView) view(page, "login_account_username")).setText(account);
        ((TextView) view(page, "login_account_password")).setText(password);
        click(page, "register_accept_agreement");
        click(page, "login_account_login");
        waitFor(() -> game.received.size() == 2 || ShadowToast.getTextOfLatestToast() != null);
        if (game.received.size() == 1) {
            say("   SDK's login page: " + ShadowToast.getTextOfLatestToast() + " (the game hears nothing; the page stays open)");
        } else {
            String uid = AccountApiImpl.getInstance().getCurSession().sessionId;
            say("   game app server user: " + appServer.user(uid).userId + " for the SDK's user " + uid);
            waitFor(() -> push.isOnline(uid));
            say("   push stand-in: " + uid + " online");

            step("setRoleData");
            game.enterGame("r1", "Hero", "s1", "Server 1");
            waitFor(() -> adapterLog("登录角色") != null);
            say("   plug-in's log: " + adapterLog("登录角色") + " (sign-in stand-in roles: " + signIn.roles().size() + ")");

            step("doStartPay " + amount);
            game.buy(amount, "p" + amount, amount + " gems");
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
            say("   game app server order: " + game.payParams.getOrderId() + ", amount " + appServer.order(game.payParams.getOrderId()).amount);
            WebView cashier = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            waitFor(() -> shadowOf(cashier).getLastLoadedUrl() != null);
            String url = shadowOf(cashier).getLastLoadedUrl();
            String payOrderId = url.substring(url.lastIndexOf('/') + 1);
            say("   SDK's cashier: " + url + " (pay stand-in order " + payOrderId + ": " + pay.orderStatus(payOrderId) + ")");
            say("   the user cancels on the cashier page");
            ((PayWebViewJs) shadowOf(cashier).getJavascriptInterface("AndroidSdk")).payCancel();
            waitFor(() -> game.received.size() == 3);
            say("   pay stand-in order " + payOrderId + ": " + pay.orderStatus(payOrderId));

            step("onPause");
            controller.pause();
            say("   floating ball shown: " + ballShown(game));
            step("onResume");
            controller.resume();
            say("   floating ball shown: " + ballShown(game));

            step("doLogout");
            int heard = game.received.size();
            game.logout();
            waitFor(() -> game.received.size() > heard);
        }

        step("doExitQuit");
        game.quit();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipsDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog tips = ShadowDialog.getLatestDialog();
        say("   SDK's exit dialog shown; the user clicks " + ((TextView) view(tips.getWindow().getDecorView(), "phone_exit")).getText());
        click(tips.getWindow().getDecorView(), "phone_exit");
        waitFor(game::isFinishing);
        say("   game activity finishing: " + game.isFinishing());
        controller.pause().stop().destroy();
        say("   game activity destroyed (onDestroy -> DoRelease)");
        signIn.stop();
        pay.stop();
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
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LeiDian_ChannelManager")) {
            if (item.msg.contains(text)) {
                return item.msg.substring(item.msg.indexOf(text));
            }
        }
        return null;
    }

    /** Runs the main looper in 50 ms steps, starting the activities the SDK starts, until the condition holds (20 s). */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    try {
                        launched.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private <T extends Activity> T open(Class<T> cls) {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (cls.isInstance(launched.get(i)) && !launched.get(i).isFinishing()) {
                return cls.cast(launched.get(i));
            }
        }
        return null;
    }

    /** The view with that id name that the user sees on the screen (a pager also holds the pages beside). */
    private View view(View root, String idName) {
        View v = find(root, app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (v == null) {
            throw new AssertionError("no view " + idName);
        }
        return v;
    }

    private static View find(View v, int id) {
        if (v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(View root, String idName) {
        view(root, idName).performClick();
    }

    /** Does what drawing frames do to a scrolling view (Robolectric draws none): the login page's pager reaches its tab. */
    private static void settle(View v) {
        v.computeScroll();
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            settle(((ViewGroup) v).getChildAt(i));
        }
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean ballShown(Activity game) {
        return ball(game.getWindow().getDecorView());
    }

    private static boolean ball(View v) {
        if (v instanceof BallImageView) {
            return v.isShown();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (ball(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
