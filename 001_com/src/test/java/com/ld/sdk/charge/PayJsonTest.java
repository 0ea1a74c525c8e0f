/*
 * Drives PayApiImpl.showPayJson for a freshly logged-in account against the PayServer in pay,
 * collecting each reported result in paid through hear. payJson builds the request and payWay
 * picks the branch: 4 opens ScanQRCodeDialog, 1 goes to WeChat H5, and 2 needs a component that is
 * missing here. Tests then mark the server's order paid or failed and wait for the SDK's polling
 * to report it, and the main looper clock drives the QR countdown. The assertions show code 0 for
 * paid, 1 for failed and 2 for cancelled.
 */
package com.ld.sdk.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.PayServer;

/** JSON pay through PayApiImpl.showPayJson: platform order, channel order or QR code, then order polling. */
public class PayJsonTest extends SdkTestBase {
    /** What the listener paid: "code orderId desc". */
    private final List<String> paid = new ArrayList<>();
    /**
     * Session id of the account logIn signs in; payJson sends it as the order's openUid.
     */
    private String uid;

    /**
     * Runs before every test, so each pay belongs to a new account. The one-element array lets the
     * callbacks hand a code to the test thread; registration is waited on through it, login
     * through isLogin.
     */
    @Before
    public void logIn() {
        // A debug build of the game: JSON pay takes the stand-in's plain http payHost.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        initSdk();
        AccountInfo info = new AccountInfo();
        info.userName = "jsonpayer";
        info.password = "abc12345";
        info.confirmNewPwd = "abc12345";
        int[] code = new int[1];
        AccountApiImpl.getInstance().accountReg(info, (c, msg) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        AccountApiImpl.getInstance().accountLogin(info.userName, info.password, (c, msg, session) -> code[0] = c);
        waitFor(() -> AccountApiImpl.getInstance().isLogin());
        uid = AccountApiImpl.getInstance().getCurSession().sessionId;
    }

    /**
     * The QR image shows with a 120-second countdown while the order waits for the buyer. When the
     * countdown runs out the code expires and refresh restarts it; only the paid order ends the
     * pay, with code 0, and closes the dialog.
     */
    @Test
    public void qrCodePaysOnceTheOrderIsPaid() {
        payJson("4");
        ScanQRCodeDialog dialog = qrDialog();
        View root = dialog.getWindow().getDecorView();
        TextView countdown = view(root, "countdown_text");
        View expired = view(root, "expired_layout");
        assertEquals("120 秒后刷新二维码，", countdown.getText().toString());
        assertNotNull(((ImageView) view(root, "qrcode_image")).getDrawable());
        String orderId = PayApiImpl.getInstance().getChargeInfo().orderId;
        assertEquals(PayServer.WAIT_BUYER_PAY, pay.orderStatus(orderId));

        // 119 seconds on the looper clock is one short of 120, so the countdown still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(countdown.getText().toString().endsWith(" 秒后刷新二维码，"));
        // Five more seconds makes 124, past 120, so the expired text and layout show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("二维码已过期，请点击刷新", countdown.getText().toString());
        assertEquals(View.VISIBLE, expired.getVisibility());
        // Refresh hides the expired layout once a new code is in and restarts the count at 120;
        // nothing is reported while the order stays unpaid.
        click(root, "refresh_qrcode_button");
        waitFor(() -> expired.getVisibility() == View.GONE);
        assertEquals("120 秒后刷新二维码，", countdown.getText().toString());
        assertTrue(paid.isEmpty());

        // Only the server-side change ends the wait: the SDK sees it on its next order query.
        pay.markPaid(orderId);
        waitFor(() -> !paid.isEmpty());
        assertEquals(List.of("0 " + orderId + " 支付成功"), paid);
        assertFalse(dialog.isShowing());
    }

    /**
     * The first pay fails with the server's order id. The second, closed by the user, is cancelled
     * and reported with the order id that is current when the assertion reads it.
     */
    @Test
    public void qrCodeFailsWhenTheOrderFailsAndCancelsWhenTheUserCloses() {
        payJson("4");
        qrDialog();
        String orderId = PayApiImpl.getInstance().getChargeInfo().orderId;
        pay.markFailed(orderId);
        waitFor(() -> paid.size() == 1);
        payJson("4");
        click(qrDialog().getWindow().getDecorView(), "close_image");
        waitFor(() -> paid.size() == 2);
        assertEquals(List.of("1 " + orderId + " 支付失败", "2 " + PayApiImpl.getInstance().getChargeInfo().orderId + " 取消支付"), paid);
    }

    /** The WeChat app's result (from the game's WXPayEntryActivity) ends the pay that waits on it. */
    @Test
    public void weChatAppResultEndsTheWaitingPay() {
        payJson("4");
        qrDialog();
        // errCode -2 ends the pay as cancelled, code 2.
        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        PayApiImpl.getInstance().wxPayResult(cancelled);
        waitFor(() -> paid.size() == 1);
        payJson("4");
        qrDialog();
        // errCode -1 ends it as failed, code 1, with errStr as the description.
        PayResp failed = new PayResp();
        failed.errCode = -1;
        failed.errStr = "签名错误";
        PayApiImpl.getInstance().wxPayResult(failed);
        waitFor(() -> paid.size() == 2);
        assertTrue(paid.get(0).startsWith("2 ") && paid.get(0).endsWith(" 支付取消"));
        assertTrue(paid.get(1).endsWith(" 签名错误") && paid.get(1).startsWith("1 "));
    }

    @Test
    public void weChatH5PaysAfterTheUserComesBack() {
        // A WeChat package with this version makes the SDK take the H5 path;
        // channelPayWithoutItsAppFails runs payWay 1 without it.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.versionCode = 2000;
        shadowOf(app.getPackageManager()).installPackage(weChat);
        payJson("1");
        waitFor(() -> hiddenPage() != null);
        WebView page = hiddenPage();
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(pay.url() + "cashier/"));
        assertEquals(pay.url(), shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));

        // The page sends the browser on to WeChat; the user pays there and comes back.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=1");
        // Overriding the weixin URL makes the SDK start an activity for the WeChat package with
        // that URL as data.
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        assertEquals("weixin://wap/pay?prepayid=1", toWeChat.getDataString());
        String orderId = PayApiImpl.getInstance().getChargeInfo().orderId;
        // The order is marked paid while the game is paused, so the check after resume finds it
        // paid and reports code 0.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
        pay.markPaid(orderId);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
        waitFor(() -> !paid.isEmpty());
        assertEquals(List.of("0 " + orderId + " 支付成功"), paid);
    }

    /**
     * No WeChat package is installed here: payWay 2 and then 1 each end at once with code 1 and a
     * message naming what is missing.
     */
    @Test
    public void channelPayWithoutItsAppFails() {
        payJson("2");
        waitFor(() -> paid.size() == 1);
        payJson("1");
        waitFor(() -> paid.size() == 2);
        assertTrue(paid.get(0).startsWith("1 ") && paid.get(0).endsWith(" 支付宝组件未集成"));
        assertTrue(paid.get(1).startsWith("1 ") && paid.get(1).endsWith(" 未安装微信，请安装后重试"));
    }

    @Test
    public void refusedJsonRequests() {
        // payWay 3 with no orderBody is refused with code 1 and an empty billNo: 1, a space, the
        // empty id, a space and desc give the two spaces in the expected string.
        PayApiImpl.getInstance().showPayJson(game, "{\"config\":{\"payWay\":\"3\"}}", this::hear);
        waitFor(() -> paid.size() == 1);
        // Two pays in a row: the second is refused with code 1 and the game's order id GO-J, while
        // the first one's QR dialog stays open.
        payJson("4");
        payJson("4");
        waitFor(() -> paid.size() == 2);
        assertEquals(List.of("1  JSON支付参数错误", "1 GO-J 已有支付正在进行，请勿重复支付"), paid);
        assertTrue(qrDialog().isShowing());
    }

    private void payJson(String payWay) {
        // config carries the game's keys, the device id and a payHost pointing at the server;
        // orderBody carries the fixed game order GO-J, the player and the amount; payBody is sent
        // empty.
        JsonObject config = new JsonObject();
        config.addProperty("payWay", payWay);
        config.addProperty("gameId", GAME_ID);
        config.addProperty("channel", "1");
        config.addProperty("sunChannel", "2");
        config.addProperty("appSecret", SECRET);
        config.addProperty("deviceId", AccountApiImpl.getInstance().getNewDeviceId());
        config.addProperty("payHost", pay.url());
        JsonObject order = new JsonObject();
        order.addProperty("orderId", "GO-J");
        order.addProperty("openUid", uid);
        order.addProperty("amount", "6");
        order.addProperty("productName", "60 gems");
        JsonObject json = new JsonObject();
        json.add("config", config);
        json.add("orderBody", order);
        json.add("payBody", new JsonObject());
        PayApiImpl.getInstance().showPayJson(game, json.toString(), this::hear);
    }

    private void hear(int code, String payUid, String billNo, String timestamp, String desc) {
        paid.add(code + " " + billNo + " " + desc);
    }

    private ScanQRCodeDialog qrDialog() {
        return waitForDialog(ScanQRCodeDialog.class);
    }

    /** The 1x1 WebView the SDK adds to the game's content for WeChat H5 pay. */
    private WebView hiddenPage() {
        return find(game.findViewById(android.R.id.content), WebView.class);
    }
}
