/*
 * Drives the SDK login into the update page by setting the init flags to an appCode one above the
 * manifest's. It then runs the download, failure and cancel paths against a FileServer serving a
 * random APK of just over 2 MB. Each test builds a fresh served folder and resets the analytics
 * recorder, so updateEvents and lastEvent see only that test's events. Results are read from the
 * page's views, the transfers the FileServer logged, the captured startedIntents and the recorded
 * sdk_update_ events.
 */
package com.ld.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.sdk.common.util.ResIdManger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.FileServer;

/** The game update page (113): opened by login when the server's appCode is newer than the game's. */
public class GameUpdateTest extends SdkTestBase {
    /**
     * 2,097,664 bytes, which the page shows as 2MB. At 256 KB/s that takes about 8 s, leaving time
     * to pause mid-download.
     */
    private static final int SIZE = 2 * 1024 * 1024 + 512;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer files;
    private byte[] apk;

    @Before
    public void serveUpdate() throws Exception {
        File root = folder.newFolder("served");
        apk = new byte[SIZE];
        // The fixed seed gives the same bytes every run, and the installed file is compared with
        // this array byte for byte.
        new Random(113).nextBytes(apk);
        Files.write(new File(root, "game.apk").toPath(), apk);
        files = new FileServer(root).start();
        LdAnalyticsSdkMgr.getInstance().reset();
        // the manifest's versionCode is 2540
        signIn.setInitFlag("appCode", 2541);
        signIn.setInitFlag("isUpdate", 0);
    }

    @After
    public void stopFiles() {
        files.stop();
    }

    @Test
    public void downloadsWithProgressPausesInBackgroundThenAsksToInstall() throws Exception {
        signIn.setInitFlag("appDownloadUrl", files.url("game.apk"));
        // Throttling makes the first progress text appear well before the download can finish.
        files.setBytesPerSecond(256 * 1024);
        LoginActivity page = openUpdatePage();
        TextView progress = view(page, "progress_text");

        click(page.getWindow().getDecorView(), "download_btn");
        waitFor(() -> progress.getText().toString().contains("MB/2MB"));
        // At this rate the first MB/2MB text can show only 0 or 1 MB done, hence the [01] pattern.
        assertTrue(progress.getText().toString().matches("更新包下载中...（[01]MB/2MB\\)"));
        assertEquals(View.VISIBLE, view(page, "progress_layout").getVisibility());
        assertEquals("下载文件大小2M", ((TextView) view(page, "update_desc_tv")).getText().toString());

        // the page goes to the background: the download stops and keeps what it has
        new Instrumentation().callActivityOnPause(page);
        // The first transfer ending shows that the pause closed the connection. The throttle is
        // then lifted so the resumed request finishes quickly.
        waitFor(() -> files.transfers().get(0).ended);
        files.setBytesPerSecond(0);
        // Still only one request, so pausing did not start another one.
        assertEquals(1, files.transfers().size());
        assertTrue(installIntents().isEmpty());

        new Instrumentation().callActivityOnResume(page);
        waitFor(() -> !installIntents().isEmpty());

        // The resume is a second request whose Range begins at a non-zero offset with no end,
        // answered with 206. The file therefore continues from where the pause left it instead of
        // being fetched again.
        FileServer.Transfer rest = files.transfers().get(1);
        assertEquals(206, rest.status);
        assertTrue(rest.range, rest.range.matches("bytes=[1-9]\\d*-"));
        Intent install = installIntents().get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Matching the whole file against apk proves the two pieces joined with no gap or overlap.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals("安装", ((TextView) view(page, "download_btn")).getText().toString());
        assertEquals("下载完成，等待安装", ((TextView) view(page, "update_title_tv")).getText().toString());
        // These must be exactly the events under the sdk_update_ prefix, in this order.
        assertEquals(List.of("sdk_update_browse", "sdk_update_confirm", "sdk_update_download"), updateEvents());
        assertEquals("success", lastEvent().optString("result"));
        assertEquals("hot", lastEvent().optString("update_status"));
    }

    @Test
    public void twoRetriesThenOffersCustomerService() {
        signIn.setInitFlag("appDownloadUrl", files.url("missing.apk"));
        LoginActivity page = openUpdatePage();

        click(page.getWindow().getDecorView(), "download_btn");
        TextView button = view(page, "download_btn");
        waitFor(() -> button.getText().toString().equals("联系客服"));

        // Three requests for the missing file, meaning the first attempt plus two retries, each
        // answered with 404 as the error text below confirms.
        assertEquals(3, files.transfers().size());
        assertEquals(View.VISIBLE, view(page, "button_layout").getVisibility());
        assertEquals("更新失败，请联系客服", ((TextView) view(page, "progress_text")).getText().toString());
        assertEquals("fail", lastEvent().optString("result"));
        assertTrue(lastEvent().optString("error").contains("404"));
        assertTrue(installIntents().isEmpty());
    }

    @Test
    public void cancelGoesBackToLoginAndTheSameVersionIsNotOfferedAgain() {
        signIn.setInitFlag("appDownloadUrl", files.url("game.apk"));
        LoginActivity page = openUpdatePage();

        click(page.getWindow().getDecorView(), "cancel_btn");
        // The login page's view_pager appearing shows that the activity switched from the update
        // page to login.
        waitFor(() -> page.findViewById(ResIdManger.getResId(app, "id", "view_pager")) != null);
        assertTrue(heard.isEmpty());
        assertEquals("sdk_update_cancel", updateEvents().get(updateEvents().size() - 1));
        // Cancelling before any download means the FileServer saw no request at all.
        assertTrue(files.transfers().isEmpty());

        // the next login goes straight to the login page
        int before = launched.size();
        LdSdkManger.getInstance().showLoginView(game, loginCallBack);
        waitFor(() -> launched.size() > before);
        // The later showLoginView launches LoginActivity without a pageId extra, so appCode 2541
        // is not offered again.
        assertEquals(-1, open(LoginActivity.class).getIntent().getIntExtra("pageId", -1));
    }

    private LoginActivity openUpdatePage() {
        initSdk();
        LoginActivity page = showLogin();
        // The launch intent's pageId selects the update page; a plain login launch carries none,
        // which reads as -1 in the cancel test.
        assertEquals(113, page.getIntent().getIntExtra("pageId", 0));
        assertEquals("取消", ((TextView) view(page, "cancel_btn")).getText().toString());
        return page;
    }

    private List<Intent> installIntents() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : startedIntents) {
            // An install is recognised by the VIEW action plus the path of the file the download
            // is saved to; other started intents are ignored.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && intent.getData().getPath().endsWith("/ld_update_apk.apk")) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> updateEvents() {
        List<String> keys = new ArrayList<>();
        for (LdAnalyticsSdkMgr.Event event : LdAnalyticsSdkMgr.getInstance().events()) {
            if (event.key.startsWith("sdk_update_")) {
                keys.add(event.key);
            }
        }
        return keys;
    }

    private org.json.JSONObject lastEvent() {
        List<LdAnalyticsSdkMgr.Event> events = LdAnalyticsSdkMgr.getInstance().events();
        // Assumes at least one event was recorded. An empty list throws IndexOutOfBoundsException
        // instead of failing an assertion.
        LdAnalyticsSdkMgr.Event event = events.get(events.size() - 1);
        assertNotNull(event.data);
        return event.data;
    }
}
