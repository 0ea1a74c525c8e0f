/*
 * Shows InstallLoginApkDialog with an LDQInfoResult whose download_url points at a FileServer over
 * a temporary folder, then taps its install button. A download that works hides the button, shows
 * the progress layout and closes the dialog. It ends with an ACTION_VIEW intent for the APK MIME
 * type whose file holds exactly the served bytes. A download of a file not yet in the folder
 * brings the button back, hides the progress and leaves the button's tag null, so a second tap
 * downloads again.
 */
package com.ld.sdk.account.ui.dlg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.api.result.LDQInfoResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.FileServer;

/** The store app's install dialog (shown by WXQQLoginMgr when the store app is absent) downloads through DownloadMgr. */
public class InstallLoginApkDialogTest extends SdkTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File served;
    private FileServer files;
    /**
     * 300 KiB, filled from a fixed seed in serveStoreApk, so every run compares the same content.
     */
    private final byte[] apk = new byte[300 * 1024];

    @Before
    public void serveStoreApk() throws Exception {
        served = folder.newFolder("served");
        new Random(80020).nextBytes(apk);
        // Each test decides whether the first download finds anything by writing store.apk into
        // served before or after the first tap.
        files = new FileServer(served).start();
    }

    @After
    public void stopFiles() {
        files.stop();
    }

    @Test
    public void downloadsThenAsksToInstallAndCloses() throws Exception {
        Files.write(new File(served, "store.apk").toPath(), apk);
        InstallLoginApkDialog dialog = show("store.apk");
        View root = dialog.getWindow().getDecorView();

        click(root, "install_apk_btn");
        assertEquals(View.INVISIBLE, view(root, "install_apk_btn").getVisibility());
        assertEquals(View.VISIBLE, view(root, "download_apk_progress_layout").getVisibility());
        waitFor(() -> !dialog.isShowing());

        // The install intent is the last one started; its data path is the downloaded file, whose
        // bytes must equal apk.
        Intent install = startedIntents.get(startedIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void failedDownloadBringsTheButtonBackForAnotherTry() throws Exception {
        // store.apk has not been written yet, so the first download fails.
        InstallLoginApkDialog dialog = show("store.apk");
        View root = dialog.getWindow().getDecorView();

        click(root, "install_apk_btn");
        waitFor(() -> view(root, "install_apk_btn").getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(root, "download_apk_progress_layout").getVisibility());
        assertNull(view(root, "install_apk_btn").getTag());

        Files.write(new File(served, "store.apk").toPath(), apk);
        click(root, "install_apk_btn");
        waitFor(() -> !dialog.isShowing());
        // Two transfers: the failed first attempt and the successful retry.
        assertEquals(2, files.transfers().size());
        assertEquals(Intent.ACTION_VIEW, startedIntents.get(startedIntents.size() - 1).getAction());
    }

    private InstallLoginApkDialog show(String name) {
        LDQInfoResult info = new LDQInfoResult();
        // Only download_url depends on the served file; the app name and description are just set
        // for the dialog to show.
        info.download_url = files.url(name);
        info.app_name = "雷电圈";
        info.app_desc = "游戏中心";
        InstallLoginApkDialog dialog = new InstallLoginApkDialog(game);
        dialog.showDialog(info);
        return dialog;
    }
}
