/*
 * Drives the user centre page's "AndroidSdk" bridge, a NewUserCenterJs, from a separate thread as
 * page script would, while the main looper keeps turning. It checks what each call causes: the
 * user info handed out, logout, cancellation and password change ending the session, switching
 * accounts, binding and unbinding through the store app's broadcast, payment, signed requests and
 * the clipboard. Each test first initialises with an "h5UserCenterUrl" flag and logs in, so
 * UserAccountMgr holds the page and its bridge.
 */
package com.ld.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.charge.ui.PayDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user centre page calls its "AndroidSdk" bridge as a page does, from its own thread.
 */
public class UserCentreTest extends SdkTestBase {

    private ShadowWebView page() {
        // The page is the WebView that UserAccountMgr keeps, so bridge() works even when the
        // centre has never been shown.
        return shadowOf(UserAccountMgr.getInstance().getWebView());
    }

    private NewUserCenterJs bridge() {
        return (NewUserCenterJs) page().getJavascriptInterface("AndroidSdk");
    }

    /** Calls the bridge from a page thread while the main looper runs. */
    private <T> T fromPage(Callable<T> call) {
        // The call runs on a new thread while waitFor turns the main looper, so a bridge method
        // that hands work to the main thread sees it done. Any exception from the call surfaces
        // through get() and fails the test.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void pageCalls(Runnable call) {
        // A void call is wrapped as a Callable returning null, so it takes the same thread and the
        // same wait.
        fromPage(() -> {
            call.run();
            return null;
        });
    }

    private void loggedIn(String userName) {
        // The flag is set before initSdk so that the init answer carries the centre page's URL.
        signIn.setInitFlag("h5UserCenterUrl", signIn.url() + "h5/user-center");
        initSdk();
        login(userName, "abc12345");
    }

    @Test
    public void userCentrePageShowsTheUserAndItsLogoutReachesTheGame() throws Exception {
        loggedIn("player01");
        // the user opens the centre a moment later, when the SDK has made its page (half a second after init)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LdSdkManger.getInstance().showUserCenter(false);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewUserCenter);
        NewUserCenter centre = (NewUserCenter) ShadowDialog.getLatestDialog();
        waitFor(() -> find(centre.getWindow().getDecorView(), WebView.class) != null);
        WebView webView = find(centre.getWindow().getDecorView(), WebView.class);
        // Loading happens over looper turns, so the URL is waited for. After loading, the last
        // script evaluated on the page must be the onShow notice.
        waitFor(() -> (signIn.url() + "h5/user-center").equals(webView.getUrl()));
        assertEquals("javascript:WEBSDK.onShow()", shadowOf(webView).getLastEvaluatedJavascript());

        NewUserCenterJs js = (NewUserCenterJs) shadowOf(webView).getJavascriptInterface("AndroidSdk");
        // the page reads the session and device fields at the top of the object
        JSONObject userInfo = new JSONObject(fromPage(js::getUserInfo));
        assertEquals("player01", userInfo.getString("userName"));
        assertEquals(GAME_ID, userInfo.getString("gameId"));

        // exitLogin must tell the game through loginLogout, close the centre and leave
        // AccountApiImpl logged out.
        pageCalls(() -> js.exitLogin());
        waitFor(() -> heard.contains("loginLogout"));
        assertFalse(centre.isShowing());
        assertFalse(AccountApiImpl.getInstance().isLogin());
    }

    @Test
    public void cancellationAndPasswordChangeEndTheSession() {
        loggedIn("player01");
        NewUserCenterJs js = bridge();
        pageCalls(() -> js.accountCancellation());
        waitFor(() -> heard.contains("accountCancellation"));
        assertFalse(AccountApiImpl.getInstance().isLogin());

        showLogin();
        // heard now holds the first loginSuccess and accountCancellation, so a third entry is the
        // automatic login the reopened page makes, which must be a loginSuccess.
        waitFor(() -> heard.size() == 3);
        assertTrue(heard.get(2), heard.get(2).startsWith("loginSuccess "));
        // Passing true to modifyPassword ends the new session, which the game hears as loginLogout
        // along with the toast checked below.
        pageCalls(() -> js.modifyPassword(true));
        waitFor(() -> heard.contains("loginLogout"));
        assertEquals("密码已修改，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountApiImpl.getInstance().isLogin());
    }

    @Test
    public void switchAccountListsTheAccountsAndTheNextLoginTakesThePickedOne() throws Exception {
        loggedIn("player01");
        String firstUid = AccountApiImpl.getInstance().getUserId();
        NewUserCenterJs js = bridge();
        pageCalls(() -> js.exitLogin());
        waitFor(() -> heard.contains("loginLogout"));
        // Logging in a second account leaves two accounts on the device, and both must appear in
        // getAllAccount's list.
        String secondUid = login("player02", "abc12345");
        // the page's first call gets the list its read on the main thread has found
        JSONArray accounts = new JSONArray(fromPage(js::getAllAccount));
        assertEquals(2, accounts.length());

        // heard is cleared so that entries 0 and 1 belong to the switch alone: loginLogout first,
        // then the loginSuccess of the picked account.
        heard.clear();
        pageCalls(() -> js.switchAccounts("player01"));
        waitFor(() -> heard.contains("loginLogout"));
        // The login page shown next is prefilled with the picked name and logs it in without
        // typing, which brings back the first uid.
        TextView name = view(showLogin(), "login_account_username");
        assertEquals("player01", name.getText().toString());
        waitFor(() -> heard.size() == 2);
        assertEquals("loginSuccess " + firstUid, heard.get(1));
        assertFalse(firstUid.equals(secondUid));
    }

    @Test
    public void pageBindsQqThroughTheStoreAppAndUnbindsIt() {
        loggedIn("player01");
        // The package manager is given a package with the store's name and versionCode 40000, plus
        // an activity at QQ_WX_LOGIN_APK, so the SDK finds the store app and starts it for
        // binding.
        PackageInfo store = new PackageInfo();
        store.packageName = WXQQLoginMgr.LD_STORE_PACKAGE;
        store.versionCode = 40000;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(WXQQLoginMgr.LD_STORE_PACKAGE, WXQQLoginMgr.QQ_WX_LOGIN_APK));
        NewUserCenterJs js = bridge();
        pageCalls(() -> js.bindQQWX("qq"));
        // The wait ends when the newest started intent targets that activity; launchStarted only
        // records it, because it belongs to another package.
        waitFor(() -> !startedIntents.isEmpty()
                && WXQQLoginMgr.QQ_WX_LOGIN_APK.equals(startedIntents.get(startedIntents.size() - 1).getComponent().getClassName()));
        Intent asked = startedIntents.get(startedIntents.size() - 1);
        assertEquals("qq", asked.getStringExtra("login_type"));
        // The default passed here is true, so reading false shows that the SDK itself sent false
        // for a bind.
        assertFalse(asked.getBooleanExtra("isLogin", true));

        // the store app answers with the QQ account the user authorised
        Intent answer = new Intent("ld_qq_wx_empower");
        answer.putExtra("resultData", "{\"loginType\":\"qq\",\"openId\":\"qq-open-1\",\"nickName\":\"小雷\"}");
        answer.putExtra("isLogin", false);
        app.sendBroadcast(answer);
        waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("javascript:WEBSDK.bindSuccess({\"type\":\"qq\",\"nickName\":\"小雷\"})", page().getLastEvaluatedJavascript());

        // Unbinding takes only the type and reports back to the page with unBindSuccess and that
        // same type.
        pageCalls(() -> js.unBindQQWX("qq"));
        waitFor(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("javascript:WEBSDK.unBindSuccess(\"qq\")", page().getLastEvaluatedJavascript());
    }

    @Test
    public void ldCoinPayFromThePageReachesThePayLayer() {
        loggedIn("player01");
        NewUserCenterJs js = bridge();
        // The arguments follow the bridge's parameter order, ending with an empty one; the only
        // check is that the pay layer answers with a PayDialog.
        pageCalls(() -> js.onPay("order-1", "6.00", "60乐币", "ldb60", "乐币充值", "1", "2", GAME_ID, "role-1", "雷电", ""));
        waitForDialog(PayDialog.class);
    }

    @Test
    public void pageRequestsSignedByTheBridgeAreTakenByTheServerAndCopyFillsTheClipboard() throws Exception {
        loggedIn("player01");
        signIn.setLdBit("player01", 88);
        NewUserCenterJs js = bridge();
        // The body and header are built by the bridge and sent unchanged to the user/ldbit route
        // with OkHttp. Code 1000 and ldBit "88" show the server accepted the request and read the
        // value set for player01.
        String body = fromPage(() -> js.getSignBody("{}"));
        JSONObject header = new JSONObject(fromPage(() -> js.getSignHeader(body)));
        Request.Builder request = new Request.Builder().url(signIn.url() + "user/ldbit")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        // Each name in the header JSON becomes an HTTP header carrying that name's string value.
        for (int i = 0; i < header.names().length(); i++) {
            request.header(header.names().getString(i), header.getString(header.names().getString(i)));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            assertEquals(reply.toString(), 1000, reply.getInt("code"));
            assertEquals("88", reply.getJSONObject("data").getString("ldBit"));
        }

        // copy runs on the page thread, and the looper turns until the clipboard has a clip whose
        // first item must be the copied text.
        pageCalls(() -> js.copy("LD-2024-GIFT"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.hasPrimaryClip());
        assertEquals("LD-2024-GIFT", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
