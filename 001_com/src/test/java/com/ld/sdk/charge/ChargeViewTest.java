/*
 * Drives LdSdkManger.showChargeView from a logged-in game and records in paid whatever reaches the
 * game's PayCallback. For most games the SDK opens a PayDialog whose WebView loads a cashier URL
 * on PayServer; openedCashier finishes the page load by hand and returns the PayWebViewJs bridge
 * that the page would call. For the package com.q1.ld the SDK starts ChargeActivity with the same
 * kind of page. Tests call bridge methods to end the pay and check several other cases: refusals
 * shown before an order exists, server errors, the ID card step, and the bridge existing only on
 * the cashier's host. Pay requests must be separated by nextClick, or the later one is dropped.
 */
package com.ld.sdk.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ld.sdk.ChargeActivity;
import com.ld.sdk.LdPayInfo;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.api.PayCallback;
import com.ld.sdk.account.ui.dlg.BaseHintDialog;
import com.ld.sdk.charge.ui.PayDialog;
import com.ld.sdk.charge.ui.PayWebViewJs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LocalHttpServer;
import standin.PayServer;

/** The game pays through LdSdkManger.showChargeView: checks, order on the stand-in, cashier page and its bridge. */
public class ChargeViewTest extends SdkTestBase {
    /** What the game's PayCallback paid, in order. */
    private final List<String> paid = new ArrayList<>();
    /**
     * Each method appends one line, so a pay that ends twice or not at all shows up in paid's size
     * and order.
     */
    private final PayCallback callback = new PayCallback() {
        @Override
        public void paySuccess(String uid, String billNo, String timestamp) {
            paid.add("success " + uid + " " + billNo + " " + timestamp);
        }

        @Override
        public void payFail(String msg) {
            paid.add("fail " + msg);
        }

        @Override
        public void payCancel() {
            paid.add("cancel");
        }
    };

    @Test
    public void cashierPageSuccessReachesTheGame() throws Exception {
        // The uid is the sessionId, which the SDK passes to paySuccess.
        String uid = login("payer01");
        PayWebViewJs bridge = openCashier("GO-1");
        // The platform order id is the last segment of the cashier URL the dialog loaded.
        String orderId = loadedOrderId();
        // getPayInfo echoes the game's amount and product name, the platform order as appOrderId
        // and the logged-in uid as openUid.
        JSONObject payInfo = new JSONObject(bridge.getPayInfo());
        assertEquals("6", payInfo.getString("amount"));
        assertEquals("60 gems", payInfo.getString("productName"));
        assertEquals(orderId, payInfo.getString("appOrderId"));
        assertEquals(uid, payInfo.getString("openUid"));

        bridge.paySuccess("{\"orderId\":\"" + orderId + "\"}");
        waitFor(() -> !paid.isEmpty());
        // paySuccess hands on the uid, the order id as billNo and the page's whole JSON string as
        // the third argument.
        assertEquals("success " + uid + " " + orderId + " {\"orderId\":\"" + orderId + "\"}", paid.get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The SDK trusts the page; the server's order stays as it was.
        assertEquals(PayServer.WAIT_BUYER_PAY, pay.orderStatus(orderId));
    }

    @Test
    public void cashierFailCancelAndUserCentreReachTheGame() {
        login("payer02");
        PayWebViewJs bridge = openCashier("GO-2");
        String orderId = loadedOrderId();
        // payFail passes the page's message through, and the server's order is left waiting.
        bridge.payFail("余额不足");
        waitFor(() -> paid.size() == 1);
        assertEquals(PayServer.WAIT_BUYER_PAY, pay.orderStatus(orderId));
        // Without the pause, GO-3 would come within a second of GO-2 and be dropped.
        nextClick();
        openCashier("GO-3").payCancel();
        waitFor(() -> paid.size() == 2);
        nextClick();
        // jumpUserCenter ends the pay through payCancel, which is why paid ends with two "cancel"
        // entries.
        openCashier("GO-4").jumpUserCenter("coupon");
        waitFor(() -> paid.size() == 3);
        assertEquals(List.of("fail 余额不足", "cancel", "cancel"), paid);
    }

    @Test
    public void userCentreEndsThePayOnce() {
        login("payer10");
        // The game starts its next pay as soon as it hears that the first one ended.
        LdSdkManger.getInstance().showChargeView(game, payInfo("GO-14", "6"), new PayCallback() {
            @Override
            public void paySuccess(String uid, String billNo, String timestamp) {
            }

            @Override
            public void payFail(String msg) {
            }

            // Starting GO-15 from inside payCancel checks that the first pay does not end a second
            // time once a new one is under way.
            @Override
            public void payCancel() {
                paid.add("user centre");
                LdSdkManger.getInstance().showChargeView(game, payInfo("GO-15", "6"), callback);
            }
        });
        PayWebViewJs first = openedCashier();
        // The pause lets GO-15, started from payCancel, be accepted instead of being dropped as a
        // double click.
        nextClick();
        first.jumpUserCenter("coupon");
        waitFor(() -> !paid.isEmpty());
        PayWebViewJs second = openedCashier();
        // A single "user centre" entry shows that the first pay ended once, even though the second
        // began inside its callback.
        assertEquals(List.of("user centre"), paid);
        second.payCancel();
        waitFor(() -> paid.size() == 2);
        assertEquals(List.of("user centre", "cancel"), paid);
    }

    @Test
    public void cashierBridgeServesOnlyThePayHost() {
        login("payer11");
        openCashier("GO-16");
        assertBridgeOnlyOnTheCashierHost(page());
    }

    @Test
    public void cashierChannelsRunInTheSdk() {
        login("payer03");
        PayWebViewJs bridge = openCashier("GO-5");
        // These channels end locally without reaching the callback: a missing WeChat shows a
        // toast, douyin with a second argument that is not a page shows a parameter-error toast,
        // and fuiou opens its URL in a browser intent.
        bridge.wxPay(pay.url() + "wx", pay.url());
        waitFor(() -> "未安装微信".equals(ShadowToast.getTextOfLatestToast()));
        bridge.douyinPay(pay.url() + "dy", "not a page");
        waitFor(() -> "抖音支付参数错误".equals(ShadowToast.getTextOfLatestToast()));
        bridge.fuiouPay(pay.url() + "fuiou", "");
        waitFor(() -> !startedIntents.isEmpty());
        Intent browser = startedIntents.get(startedIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(pay.url() + "fuiou", browser.getDataString());
        assertTrue(paid.isEmpty());

        // aliPay is the only channel here that ends the pay, with a payFail carrying the message
        // asserted below.
        bridge.aliPay("alipay_sdk=1");
        waitFor(() -> !paid.isEmpty());
        assertEquals(List.of("fail 支付宝组件未集成"), paid);
    }

    @Test
    public void cashierPageHelpers() throws Exception {
        login("payer04");
        PayWebViewJs bridge = openCashier("GO-6");
        bridge.saveLocalData("lastWay", "wechat");
        assertEquals("wechat", bridge.getLocalData("lastWay"));
        // A key never saved reads back as "", not null.
        assertEquals("", bridge.getLocalData("never"));
        JSONObject sign = new JSONObject(bridge.getSignBody("{\"a\":1}"));
        assertTrue(sign.getString("sign").length() > 0);

        // The loading view is the second child of the WebView's parent, and its own second child
        // holds the text, so a layout change breaks these lookups.
        View loading = ((ViewGroup) page().getParent()).getChildAt(1);
        bridge.showLoading("正在支付");
        waitFor(() -> loading.getVisibility() == View.VISIBLE);
        assertEquals("正在支付", ((TextView) ((ViewGroup) loading).getChildAt(1)).getText().toString());
        bridge.closeLoading();
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertTrue(paid.isEmpty());
    }

    @Test
    public void refusedPaysShowTheErrorThenFail() {
        // Only init runs here, so the first request stops at the login check.
        initSdk();
        LdSdkManger.getInstance().showChargeView(game, payInfo("GO-7", "6"), callback);
        confirmError("请先登录");
        login("payer05");
        // A null game order id fails the parameter check and "6.5" fails the amount check.
        // confirmError dismisses each error dialog before the fail reaches the game.
        LdPayInfo noOrder = payInfo(null, "6");
        LdSdkManger.getInstance().showChargeView(game, noOrder, callback);
        confirmError("支付参数错误！");
        LdSdkManger.getInstance().showChargeView(game, payInfo("GO-8", "6.5"), callback);
        confirmError("支付金额错误");
        assertEquals(List.of("fail 请先登录", "fail 支付参数错误！", "fail 支付金额错误"), paid);
    }

    @Test
    public void orderRefusedOrUnreachableFailsThePay() {
        login("payer09");
        // Amount "0" passes the SDK's checks and reaches PayServer, whose refusal message goes to
        // payFail unchanged.
        LdSdkManger.getInstance().showChargeView(game, payInfo("GO-12", "0"), callback);
        waitFor(() -> paid.size() == 1);
        // With PayServer stopped the order request cannot connect, which gives the network-failure
        // message.
        pay.stop();
        nextClick();
        LdSdkManger.getInstance().showChargeView(game, payInfo("GO-13", "6"), callback);
        waitFor(() -> paid.size() == 2);
        assertEquals(List.of("fail amount must be a positive number", "fail 网络连接失败，请检查网络设置"), paid);
    }

    @Test
    public void idCardFirstWhenTheGameRequiresIt() {
        // The flag is set before login, whose initSdk picks it up, so showChargeView first opens
        // LoginActivity with the ID card form.
        signIn.setInitFlag("isPayVerifyCard", true);
        login("payer06");
        LdSdkManger.getInstance().showChargeView(game, payInfo("GO-9", "6"), callback);
        waitFor(() -> open(LoginActivity.class) != null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        View verify = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(verify, "ld_login_account_verify_name", "张三");
        // The last character matches the computed check character, so after submit the cashier
        // opens and the session carries the name.
        type(verify, "ld_login_account_verify_id_card", "110105199003071239");
        click(verify, "ld_login_account_verify_submit");
        openedCashier().payCancel();
        waitFor(() -> !paid.isEmpty());
        assertEquals("张三", AccountApiImpl.getInstance().getCurSession().realName);
        assertEquals(List.of("cancel"), paid);
    }

    @Test
    public void listedGamePaysInChargeActivity() throws Exception {
        String uid = login("payer07");
        ChargeActivity charge = openChargeActivity("GO-10");
        WebView page = chargePage(charge);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        // The order id is the final URL segment, and the whole URL must be exactly pay.url() +
        // "cashier/" + orderId.
        String orderId = url.substring(url.lastIndexOf('/') + 1);
        assertEquals(pay.url() + "cashier/" + orderId, url);
        PayWebViewJs bridge = (PayWebViewJs) shadowOf(page).getJavascriptInterface("AndroidSdk");
        assertEquals(orderId, new JSONObject(bridge.getPayInfo()).getString("appOrderId"));
        bridge.paySuccess("{}");
        waitFor(() -> !paid.isEmpty());
        // A success finishes ChargeActivity as well as reaching the callback.
        assertTrue(charge.isFinishing());
        assertEquals(List.of("success " + uid + " " + orderId + " {}"), paid);
    }

    @Test
    public void chargeActivityBridgeServesOnlyThePayHost() {
        login("payer12");
        WebView page = chargePage(openChargeActivity("GO-17"));
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertBridgeOnlyOnTheCashierHost(page);
    }

    /** The page goes to another host (the bridge is gone), then back to its cashier (the bridge is back). */
    private void assertBridgeOnlyOnTheCashierHost(WebView page) {
        // The loaded cashier URL is kept so the page can be sent back to it.
        String cashier = shadowOf(page).getLastLoadedUrl();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, "http://localhost:" + pay.port() + "/help");
        assertNull(shadowOf(page).getJavascriptInterface("AndroidSdk"));
        client.shouldOverrideUrlLoading(page, cashier);
        assertNotNull(shadowOf(page).getJavascriptInterface("AndroidSdk"));
    }

    @Test
    public void chargeActivityReadsAPrettyPrintedOrder() throws Exception {
        login("payer13");
        // A pay server that answers the order pretty-printed, over several lines.
        LocalHttpServer server = new LocalHttpServer().route("/v3/pay/create-order", request -> "{\n  \"code\": 200,\n"
                + "  \"msg\": \"ok\",\n  \"data\": {\"state\": 0, \"orderId\": \"20001\", \"url\": \"" + pay.url() + "cashier/20001\"}\n}").start();
        try {
            // setPayHost points order creation at this server, while the url it returns still
            // leads to PayServer's cashier.
            ApiConfig.getInstance().setPayHost(server.url());
            WebView page = chargePage(openChargeActivity("GO-18"));
            // Waiting on either outcome ends the wait even if the order fails; the asserts then
            // tell which outcome happened.
            waitFor(() -> shadowOf(page).getLastLoadedUrl() != null || !paid.isEmpty());
            assertEquals(List.of(), paid);
            assertEquals(pay.url() + "cashier/20001", shadowOf(page).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void payPageThatCannotOpenFailsThePay() {
        login("payer08");
        // A listed game that does not declare ChargeActivity: starting it throws.
        shadowOf(app).checkActivities(true);
        Activity q1Game = Robolectric.buildActivity(Q1Game.class).setup().get();
        LdSdkManger.getInstance().showChargeView(q1Game, payInfo("GO-11", "6"), callback);
        waitFor(() -> !paid.isEmpty());
        assertEquals(List.of("fail 服务器数据错误，请联系客服！"), paid);
    }

    /** A game whose package is one of those the SDK sends to ChargeActivity. */
    public static class Q1Game extends Activity {
        /**
         * Only the package name differs from a plain Activity, and that alone sends the pay to
         * ChargeActivity.
         */
        @Override
        public String getPackageName() {
            return "com.q1.ld";
        }
    }

    private String login(String userName) {
        // initSdk is skipped when a test has already run it, as refusedPaysShowTheErrorThenFail
        // does.
        if (!AccountApiImpl.getInstance().isInit()) {
            initSdk();
        }
        assertEquals(1000, register(userName, "abc12345").code);
        // The callback is ignored; the wait on isLogin decides when login has finished.
        AccountApiImpl.getInstance().accountLogin(userName, "abc12345", (c, msg, session) -> { });
        waitFor(() -> AccountApiImpl.getInstance().isLogin());
        // The sessionId is what paySuccess reports as uid.
        return AccountApiImpl.getInstance().getCurSession().sessionId;
    }

    /**
     * orderId may be null to reach the parameter check, and amount is a string so "6.5" and "0"
     * can be tried.
     */
    private static LdPayInfo payInfo(String orderId, String amount) {
        LdPayInfo info = new LdPayInfo();
        info.orderId = orderId;
        info.amount = amount;
        info.productId = "gems60";
        info.productName = "60 gems";
        info.productDesc = "60 gems for the hero";
        info.roleId = "r1";
        info.roleName = "hero";
        info.serverId = "s1";
        info.serverName = "server 1";
        return info;
    }

    /** A listed game pays 6 for its order: the SDK starts ChargeActivity, which opens here. */
    private ChargeActivity openChargeActivity(String gameOrderId) {
        Activity q1Game = Robolectric.buildActivity(Q1Game.class).setup().get();
        LdSdkManger.getInstance().showChargeView(q1Game, payInfo(gameOrderId, "6"), callback);
        waitFor(() -> !startedIntents.isEmpty());
        // The first started intent is taken, which is the ChargeActivity start, since these tests
        // start nothing earlier.
        Intent intent = startedIntents.get(0);
        assertEquals(ChargeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChargeActivity.class, intent).setup().get();
    }

    /** The pay page of ChargeActivity. */
    private WebView chargePage(ChargeActivity charge) {
        ViewGroup frame = view(charge, "webview_layout");
        // The pay WebView is the first child of webview_layout.
        return (WebView) frame.getChildAt(0);
    }

    /** Pays 6 for the game's order and returns the cashier page's bridge, as the page would call it. */
    private PayWebViewJs openCashier(String gameOrderId) {
        LdSdkManger.getInstance().showChargeView(game, payInfo(gameOrderId, "6"), callback);
        return openedCashier();
    }

    private PayWebViewJs openedCashier() {
        // page() stays null until the shown dialog is a PayDialog, so this waits for the dialog
        // and its loaded URL together.
        waitFor(() -> page() != null && shadowOf(page()).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith(pay.url() + "cashier/"));
        // Robolectric's WebView loads nothing: the page reports itself loaded as a WebView would.
        shadowOf(page()).getWebViewClient().onPageFinished(page(), shadowOf(page()).getLastLoadedUrl());
        // The bridge is read after onPageFinished, under the name AndroidSdk that the page uses.
        return (PayWebViewJs) shadowOf(page()).getJavascriptInterface("AndroidSdk");
    }

    /** The platform order of the loaded cashier page (the stand-in names it in the URL). */
    private String loadedOrderId() {
        String url = shadowOf(page()).getLastLoadedUrl();
        // For a URL ending in "/cashier/20001" this gives "20001".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The WebView of the shown pay dialog. */
    private WebView page() {
        // Returns null whenever the shown dialog is not a PayDialog, such as an error dialog.
        return shown() instanceof PayDialog ? find(shown().getWindow().getDecorView(), WebView.class) : null;
    }

    /** Pay requests closer than a second apart are dropped as double clicks. */
    private static void nextClick() {
        // idleFor advances the main looper's clock by one second and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void confirmError(String msg) {
        // paid must not grow while the error dialog shows; only the tv_action tap delivers the
        // fail, adding exactly one entry.
        int before = paid.size();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BaseHintDialog && dialog.isShowing());
        assertEquals("支付失败", ((BaseHintDialog) dialog).tvTitleView.getText().toString());
        assertEquals(msg, ((BaseHintDialog) dialog).tvContentView.getText().toString());
        assertEquals(before, paid.size());
        click(dialog.getWindow().getDecorView(), "tv_action");
        assertEquals(before + 1, paid.size());
    }
}
