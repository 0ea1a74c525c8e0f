/*
 * Checks what the SDK does when a job hands off to the store app or the game centre. install puts
 * either package into the shadow package manager with a chosen version and activities. The tests
 * then read the intents the SDK starts, the dialogs it shows, and what it does with the result,
 * which comes back as an activity result or as the ld_qq_wx_empower broadcast. Init flags set
 * through signIn before initSdk choose the on-hook timing and the store game id. The main looper
 * clock is advanced to pass idle time, and FileServer serves downloads from a temporary folder.
 */
package com.ld.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.WXQQLoginMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.entry.info.QQWXLoginInfo;
import com.ld.sdk.account.ui.dlg.AppUpdateDialog;
import com.ld.sdk.account.ui.dlg.InstallLoginApkDialog;
import com.ld.sdk.account.ui.dlg.LdqYunPhoneDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.FileServer;

/** Jobs that go through the maker's store apps: the on-hook dialog, WX/QQ login and bind, the store app's authorised login. */
public class StoreAppTest extends SdkTestBase {
    /**
     * The store app's package, the game centre's package, and the game centre activity that takes
     * QQ and WX login and bind requests.
     */
    private static final String LDQ = "com.ld.phonestore";
    private static final String GAME_CENTRE = "com.android.flysilkworm";
    private static final String QQ_WX_LOGIN = "com.android.accountmanager.LoginActivity";

    /**
     * Each test gets a new folder, which the rule deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started only by the download tests; stopFiles skips the null for the rest.
     */
    private FileServer files;

    @After
    public void stopFiles() {
        if (files != null) {
            files.stop();
        }
    }

    /** The store app installed with the given version and activities. */
    private void install(String packageName, int versionCode, String... activities) {
        // The version decides the path: in these tests a game centre at 33310 is used for login
        // and one at 33000 brings an update prompt. Each activity is registered so the SDK can
        // resolve it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        for (String activity : activities) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, activity));
        }
    }

    /** Ticks the agreement and presses the WX or QQ button of the login page. */
    private void pressThirdParty(LoginActivity login, String button) {
        View root = login.getWindow().getDecorView();
        click(root, "register_accept_agreement");
        click(root, button);
    }

    /** The newest intent the SDK started for an activity of that package, waiting for it. */
    private Intent started(String packageName) {
        // Reads again after the wait, since the lambda's result is not kept.
        waitFor(() -> lastStarted(packageName) != null);
        return lastStarted(packageName);
    }

    private Intent lastStarted(String packageName) {
        // Walks back from the newest intent, skipping intents without a component, so the latest
        // start of that package wins.
        for (int i = startedIntents.size() - 1; i >= 0; i--) {
            Intent intent = startedIntents.get(i);
            if (intent.getComponent() != null && packageName.equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * With an idle time of 60 seconds the dialog is absent at 50 and shows at 60; its confirm
     * starts the store app with the store game id.
     */
    @Test
    public void onHookDialogAfterIdleTimeOpensTheStoreAppsGamePage() {
        signIn.setInitFlag("cphOnHookLead", 1);
        signIn.setInitFlag("cphOnHookFrequency", 1);
        signIn.setInitFlag("cphOnHookTime", 60);
        signIn.setInitFlag("ldStoreGameId", 77);
        install(LDQ, 60, "com.ld.phonestore.activity.SplashActivity");
        // The launcher filter gives the store app an activity the SDK can find as its entry point.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(LDQ, "com.ld.phonestore.activity.SplashActivity"), launcher);
        initSdk();
        showLogin();
        // the game's own activity comes to the front and the player leaves it idle
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertFalse(ShadowDialog.getLatestDialog() instanceof LdqYunPhoneDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LdqYunPhoneDialog);
        assertTrue(dialog.isShowing());
        View confirm = findByText(dialog.getWindow().getDecorView(), "立即使用");
        confirm.performClick();
        Intent store = started(LDQ);
        // The int flag 77 reaches the store app as the string 77.
        assertEquals("77", store.getStringExtra("gameId"));
    }

    /**
     * A touch at 50 seconds restarts the count. 30 seconds later (30 since the touch) nothing
     * shows; 40 more (70 since the touch, past 60) brings the dialog.
     */
    @Test
    public void aTouchOnTheGameStartsTheIdleTimeAgain() {
        signIn.setInitFlag("cphOnHookLead", 1);
        signIn.setInitFlag("cphOnHookFrequency", 1);
        signIn.setInitFlag("cphOnHookTime", 60);
        initSdk();
        showLogin();
        Activity front = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        ViewGroup decor = (ViewGroup) front.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at 5,5 on the front activity's top decor child counts as player activity.
        decor.getChildAt(decor.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(ShadowDialog.getLatestDialog() instanceof LdqYunPhoneDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LdqYunPhoneDialog);
    }

    @Test
    public void withoutTheStoreAppTheOnHookDialogDownloadsItAndStartsTheInstaller() throws Exception {
        File served = folder.newFolder("served");
        files = new FileServer(served).start();
        // The dialog's download URL is a static that the test points at its own server.
        LdqYunPhoneDialog.LDQ_DOWNLOAD_URL = files.url("ldstore.apk") + "?gameId=";
        signIn.setInitFlag("ldStoreGameId", 77);
        initSdk();
        LdqYunPhoneDialog dialog = new LdqYunPhoneDialog(game);
        View root = dialog.getWindow().getDecorView();
        View cancel = findByText(root, "取消");
        TextView confirm = (TextView) findByText(root, "立即使用");

        // the file is missing: three tries, then the buttons come back and nothing is installed
        confirm.performClick();
        // Downloading hides cancel. The missing file fails three transfers, the last with 404;
        // then the buttons come back, confirm keeps its label, and no installer starts.
        assertEquals(View.GONE, cancel.getVisibility());
        waitFor(() -> files.transfers().size() == 3 && cancel.getVisibility() == View.VISIBLE);
        assertEquals("立即使用", confirm.getText().toString());
        assertEquals(404, files.transfers().get(2).status);
        assertEquals(null, lastInstall());

        // With 8192 bytes served, the next click starts the installer on a downloaded file of that
        // length while the dialog stays open.
        Files.write(new File(served, "ldstore.apk").toPath(), new byte[8192]);
        confirm.performClick();
        waitFor(() -> lastInstall() != null);
        assertEquals(8192, new File(lastInstall().getData().getPath()).length());
        assertTrue(dialog.isShowing());
    }

    /**
     * Depth first in child order; returns the first TextView whose text matches exactly, or null
     * if none does.
     */
    private static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The WX press starts the game centre's login activity with login_type wx, the game id and
     * isLogin true; the broadcast with the authorisation JSON and isLogin true logs the player in.
     */
    @Test
    public void wxLoginThroughTheGameCentre() {
        install(GAME_CENTRE, 33310, QQ_WX_LOGIN);
        initSdk();
        LoginActivity login = showLogin();
        pressThirdParty(login, "wx_login");

        Intent asked = started(GAME_CENTRE);
        assertEquals(new ComponentName(GAME_CENTRE, QQ_WX_LOGIN), asked.getComponent());
        assertEquals("wx", asked.getStringExtra("login_type"));
        assertEquals(GAME_ID, asked.getStringExtra("game_id"));
        assertTrue(asked.getBooleanExtra("isLogin", false));
        // the game centre has the player's WeChat authorisation and hands it over
        JsonObject result = new JsonObject();
        result.addProperty("loginType", "wx");
        result.addProperty("openId", "wx-open-1");
        result.addProperty("nickName", "Wei");
        result.addProperty("appId", "wx-app");
        app.sendBroadcast(new Intent("ld_qq_wx_empower").putExtra("resultData", result.toString()).putExtra("isLogin", true));
        waitFor(() -> !heard.isEmpty());

        assertTrue(heard.get(0), heard.get(0).startsWith("loginSuccess "));
    }

    /**
     * A result with code -1 and isNewVersion true is shown as a toast of its desc; nothing is
     * reported and the login page stays.
     */
    @Test
    public void aFailedGameCentreLoginIsToldAndTheLoginPageStays() {
        install(GAME_CENTRE, 33310, QQ_WX_LOGIN);
        initSdk();
        LoginActivity login = showLogin();
        pressThirdParty(login, "qq_login");
        // The game centre's answer comes back to the login activity as the result for the intent
        // the SDK started.
        shadowOf(login).receiveResult(started(GAME_CENTRE), Activity.RESULT_OK,
                new Intent().putExtra("code", -1).putExtra("desc", "QQ授权失败").putExtra("isNewVersion", true));
        waitFor(() -> "QQ授权失败".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(heard.isEmpty());
        assertNotNull(open(LoginActivity.class));
    }

    /**
     * Binding: onWXQQBind starts the game centre with isLogin false, and the broadcast with
     * isLogin false binds the QQ openId to the logged-in player.
     */
    @Test
    public void qqBindFromTheUserCentreGoesThroughTheGameCentre() {
        String[] player = signIn.loginElsewhere("player01");
        install(GAME_CENTRE, 33310, QQ_WX_LOGIN);
        initSdk();
        AccountApiImpl.getInstance().autoLogin(player[0], player[1], (code, msg, session) -> heard.add("login " + code));
        waitFor(() -> !heard.isEmpty());
        // the user centre's bindQQWX("qq")
        WXQQLoginMgr.getInstance().onWXQQBind(game, "qq");

        Intent asked = started(GAME_CENTRE);
        assertFalse(asked.getBooleanExtra("isLogin", true));
        JsonObject result = new JsonObject();
        result.addProperty("loginType", "qq");
        result.addProperty("openId", "qq-open-1");
        result.addProperty("nickName", "Q");
        app.sendBroadcast(new Intent("ld_qq_wx_empower").putExtra("resultData", result.toString()).putExtra("isLogin", false));
        waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));

        // the same QQ now logs in to the player's account
        AccountApiImpl.getInstance().logoutPage(2);
        // After logging out, a qqWxLogin with that openId gives back the player's own session id.
        QQWXLoginInfo qq = new QQWXLoginInfo();
        qq.loginType = "qq";
        qq.openId = "qq-open-1";
        AccountApiImpl.getInstance().qqWxLogin(qq, (code, msg, session) -> heard.add("qq " + session.sessionId));
        waitFor(() -> heard.size() == 2);
        assertEquals("qq " + player[0], heard.get(1));
    }

    /**
     * Without either app, the QQ press shows InstallLoginApkDialog built from setLdqInfo's
     * app_name. Its button downloads the 4096-byte file and starts an apk-type intent whose data
     * path is that file.
     */
    @Test
    public void withoutAStoreAppTheQqButtonOffersToInstallOne() throws Exception {
        File served = folder.newFolder("served");
        Files.write(new File(served, "ldq.apk").toPath(), new byte[4096]);
        files = new FileServer(served).start();
        JsonObject ldq = new JsonObject();
        ldq.addProperty("download_url", files.url("ldq.apk"));
        ldq.addProperty("app_name", "雷电圈");
        ldq.addProperty("app_desc", "QQ和微信登录");
        ldq.addProperty("forceUpdate", false);
        ldq.addProperty("version_code", 60);
        signIn.setLdqInfo(ldq);
        initSdk();
        LoginActivity login = showLogin();
        pressThirdParty(login, "qq_login");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InstallLoginApkDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Title and description both carry the app_name set above.
        assertEquals("安装雷电圈", text(dialog, "title_tv"));
        assertEquals("需安装“雷电圈”才可使用该功能", text(dialog, "install_apk_desc"));
        click(dialog.getWindow().getDecorView(), "install_apk_btn");
        waitFor(() -> "application/vnd.android.package-archive".equals(startedIntents.get(startedIntents.size() - 1).getType()));
        File apk = new File(startedIntents.get(startedIntents.size() - 1).getData().getPath());
        assertEquals(4096, apk.length());
    }

    /**
     * A game centre at 33000 gets an AppUpdateDialog asking to update it, and none of its
     * activities is started.
     */
    @Test
    public void anOldGameCentreIsAskedToUpdate() {
        install(GAME_CENTRE, 33000, QQ_WX_LOGIN);
        initSdk();
        LoginActivity login = showLogin();
        pressThirdParty(login, "wx_login");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);

        assertEquals("需要更新游戏中心", ((AppUpdateDialog) ShadowDialog.getLatestDialog()).mDescTv.getText().toString());
        assertEquals(null, lastStarted(GAME_CENTRE));
    }

    @Test
    public void theUpdatePromptClosesWhenTheGameCentreLacksItsUpdatePage() {
        install(GAME_CENTRE, 33000, QQ_WX_LOGIN);
        // checkActivities makes a start of an unresolvable activity throw; the game centre has no
        // update page registered, yet confirming still closes the prompt.
        shadowOf(app).checkActivities(true);
        initSdk();
        pressThirdParty(showLogin(), "wx_login");
        AppUpdateDialog dialog = waitForDialog(AppUpdateDialog.class);

        view(dialog.getWindow().getDecorView(), "dialog_confirm_button").performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The store app's AuthorizedLoginActivity is started with gameId 77; an OK result carrying
     * userId and token logs that player in.
     */
    @Test
    public void storeAppAuthorisesTheLogin() {
        String[] player = signIn.loginElsewhere("player01");
        install(LDQ, 60, "com.ld.phonestore.activity.AuthorizedLoginActivity");
        signIn.setInitFlag("ldStoreGameId", 77);
        initSdk();
        LoginActivity login = showLogin();
        click(login.getWindow().getDecorView(), "quick_app_login");

        Intent asked = started(LDQ);
        assertEquals(new ComponentName(LDQ, "com.ld.phonestore.activity.AuthorizedLoginActivity"), asked.getComponent());
        assertEquals("77", asked.getStringExtra("gameId"));
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("userId", player[0]).putExtra("token", player[1]));
        waitFor(() -> !heard.isEmpty());

        assertEquals("loginSuccess " + player[0], heard.get(0));
    }

    @Test
    public void aRefusedAuthorisationLeavesTheLoginPage() {
        install(LDQ, 60, "com.ld.phonestore.activity.AuthorizedLoginActivity");
        initSdk();
        LoginActivity login = showLogin();
        click(login.getWindow().getDecorView(), "quick_app_login");
        // A cancelled result with no data toasts the failure, reports nothing and leaves the login
        // page open.
        shadowOf(login).receiveResult(started(LDQ), Activity.RESULT_CANCELED, null);
        waitFor(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(heard.isEmpty());
        assertNotNull(open(LoginActivity.class));
    }
}
