/*
 * Checks that reports raised while the SDK starts and shows its pages are recorded by
 * LdAnalyticsSdkMgr, and that funnel events reach signIn. A @Before hook resets the analytics
 * recorder so that events() holds only what the current test produced. event and keys then scan
 * that list by key. The ad-serving test sets LD_AD_SERVING in the app's manifest metadata before
 * opening the login page, which turns on ad-serving reports in LdReportDataMgr.
 */
package com.ld.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.sdk.LdGameInfo;
import com.ld.sdk.LdReportDataMgr;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.SdkTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Reports made by the SDK's pages reach the analytics SDK stand-in; funnel events reach the sign-in stand-in. */
public class ReportsTest extends SdkTestBase {

    @Before
    public void forgetEvents() {
        // The recorder is a shared instance, so without this reset, events from an earlier test
        // could satisfy event() and inflate keys().
        LdAnalyticsSdkMgr.getInstance().reset();
    }

    @Test
    public void initAndLoginPageReportsReachTheAnalyticsSdk() {
        openLoginPage();

        JSONObject init = event("sdk_init");
        assertEquals("success", init.optString("result"));
        assertEquals(GAME_ID, init.optString("game_id"));
        assertEquals("2540", LdAnalyticsSdkMgr.getInstance().appVersion());
        assertNotNull(event("sdk_login_browse"));
        // an ordinary build reports no ad-serving events
        assertFalse(LdReportDataMgr.getInstance().isAdServing());
        // With isAdServing false, no recorded key may start with ad_.
        assertEquals(0, keys("ad_").size());
    }

    @Test
    public void loginPageFunnelEventReachesTheSignInServer() {
        openLoginPage();

        // Polls the funnel events until one has actionId 80010 and data display; the test fails
        // only if waitFor gives up.
        waitFor(() -> {
            for (JsonObject e : signIn.funnelEvents()) {
                if ("80010".equals(e.get("actionId").getAsString()) && "display".equals(e.get("data").getAsString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void adServingBuildReportsRegisterLoginAndRole() {
        Bundle meta = new Bundle();
        meta.putBoolean("LD_AD_SERVING", true);
        // The metadata is set before openLoginPage so it is already in place when the SDK starts;
        // the check below shows that ad-serving mode also hides coupons and ldbit.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        Activity page = openLoginPage();
        assertTrue(LdReportDataMgr.getInstance().isHideCoupon() && LdReportDataMgr.getInstance().isHideLdbit());

        click(page.getWindow().getDecorView(), "register_view");
        View root = page.getWindow().getDecorView();
        type(root, "register_account_username", "adplayer01");
        type(root, "register_account_password", "abc12345");
        type(root, "register_confirm_account_password", "abc12345");
        ((CheckBox) view(root, "register_accept_agreement")).setChecked(true);
        click(root, "register_account_register");
        waitFor(() -> !heard.isEmpty() && heard.get(0).startsWith("loginSuccess"));

        LdGameInfo role = new LdGameInfo();
        role.serverId = "s1";
        role.roleId = "r1";
        role.roleName = "hero";
        role.level = "3";
        // Entering the game with a role (the callback is ignored) is what produces ad_role after
        // the register, login and online-time events.
        LdSdkManger.getInstance().enterGame(game, role, (code, desc) -> { });

        // keys keeps the recording order, so this comparison checks both the sequence and that
        // each ad event was recorded exactly once.
        assertEquals(List.of("ad_register", "ad_login", "ad_online_time", "ad_role"), keys("ad_"));
        assertEquals("账号注册", event("ad_register").optString("register_name"));
        // role_info holds the role as a JSON string, so the role id is matched as a substring.
        assertTrue(event("ad_role").optString("role_info").contains("\"roleid\":\"r1\""));
    }

    private Activity openLoginPage() {
        initSdk();
        return showLogin();
    }

    private static JSONObject event(String key) {
        // Returns the data of the first event with this key; a key that was never recorded fails
        // the test instead of returning null.
        for (LdAnalyticsSdkMgr.Event e : LdAnalyticsSdkMgr.getInstance().events()) {
            if (e.key.equals(key)) {
                return e.data;
            }
        }
        throw new AssertionError("no event " + key);
    }

    private static List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        for (LdAnalyticsSdkMgr.Event e : LdAnalyticsSdkMgr.getInstance().events()) {
            if (e.key.startsWith(prefix)) {
                keys.add(e.key);
            }
        }
        return keys;
    }
}
