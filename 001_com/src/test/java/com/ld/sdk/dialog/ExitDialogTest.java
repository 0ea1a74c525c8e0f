/*
 * Exercises the exit dialog from LdSdkManger.showExitView. Its callback records "code desc"
 * strings into finished, and heard records what the game was told. The tests cover exiting,
 * continuing, the emulator variant via ShadowLdPlayer, and the cloud-hosting row, which downloads
 * the store app from a local FileServer and hands it to the installer.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ld.sdk.LdSdkManger;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.ui.dlg.TipsDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.FileServer;

public class ExitDialogTest extends DialogTestBase {
    private final List<String> finished = new ArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exitEndsTheGameAndLogsOut() {
        initSdk();
        login("player01", "abc12345");
        // The callback joins code and description with a space, e.g. "0 退出游戏".
        LdSdkManger.getInstance().showExitView(game, (code, desc) -> finished.add(code + " " + desc));
        TipsDialog dialog = waitForDialog(TipsDialog.class);
        assertEquals("确定要退出游戏吗？", text(dialog, "title_tv"));
        assertTrue(text(dialog, "game_name").startsWith("退游戏也能继续挂《"));
        // Outside the emulator the close icon is hidden.
        assertEquals(View.GONE, find(dialog, "kkk_dialog_close").getVisibility());

        find(dialog, "phone_exit").performClick();
        // The callback and the exitGame notice are awaited together, since either may arrive
        // first.
        waitFor(() -> !finished.isEmpty() && heard.contains("exitGame"));
        assertEquals("[0 退出游戏]", finished.toString());
        assertFalse(dialog.isShowing());
        // Exiting also logs the account out.
        assertFalse(AccountApiImpl.getInstance().isLogin());
    }

    @Test
    public void continueKeepsTheGameRunning() {
        initSdk();
        login("player02", "abc12345");
        LdSdkManger.getInstance().showExitView(game, (code, desc) -> finished.add(code + " " + desc));
        TipsDialog dialog = waitForDialog(TipsDialog.class);
        // SdkApiImpl sets no cancel listener: "continue" only closes the dialog, the game hears nothing and plays on
        find(dialog, "phone_continue_game").performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(AccountApiImpl.getInstance().isLogin());
        // heard still holds only the login, so continuing told the game nothing.
        assertEquals("[loginSuccess " + AccountApiImpl.getInstance().getUserId() + "]", heard.toString());

        // the exit dialog opens again afterwards
        LdSdkManger.getInstance().showExitView(game, (code, desc) -> finished.add(code + " " + desc));
        // A new TipsDialog instance, not the one just closed.
        waitFor(() -> shown() instanceof TipsDialog && shown() != dialog);
        // Neither dialog reported anything through the callback.
        assertTrue(finished.isEmpty());
    }

    /** The LD emulator, which the SDK recognises by its library file. */
    @Implements(className = "com.ld.sdk.account.utils.LdUtils")
    public static class ShadowLdPlayer {
        /**
         * Makes isLdPlayer return true for every caller in this test.
         */
        @Implementation
        protected static boolean isLdPlayer() {
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowLdPlayer.class, instrumentedPackages = "com.ld.sdk.account.utils")
    public void onTheEmulatorTheCloseIconContinuesTheGame() {
        initSdk();
        LdSdkManger.getInstance().showExitView(game, (code, desc) -> finished.add(code + " " + desc));
        TipsDialog dialog = waitForDialog(TipsDialog.class);
        assertTrue(text(dialog, "game_name").startsWith("关电脑也能挂《"));
        find(dialog, "kkk_dialog_close").performClick();
        // Closing here answers code 1 at once; the assertion needs no wait.
        assertEquals("[1 继续游戏]", finished.toString());
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void withoutTheStoreAppTheCloudHostingRowDownloadsAndInstallsIt() throws Exception {
        File served = folder.newFolder("served");
        Files.write(new File(served, "ldstore.apk").toPath(), new byte[8192]);
        FileServer files = new FileServer(served).start();
        try {
            // The dialog's download URL is pointed at the local server.
            TipsDialog.LDQ_DOWNLOAD_URL = files.url("ldstore.apk") + "?gameId=";
            // Set before initSdk so the init response carries these flags.
            signIn.setInitFlag("cphLead", 1);
            signIn.setInitFlag("ldStoreGameId", 77);
            initSdk();
            LdSdkManger.getInstance().showExitView(game, (code, desc) -> finished.add(code + " " + desc));
            TipsDialog dialog = waitForDialog(TipsDialog.class);
            find(dialog, "jump_ldq_app_layout").performClick();
            // The row's image is hidden once the row has been clicked.
            assertEquals(View.GONE, find(dialog, "jump_ldq_app_img").getVisibility());
            waitFor(() -> lastInstall() != null);

            // The installed file has the same 8192 bytes that were served.
            assertEquals(8192, new File(lastInstall().getData().getPath()).length());
            // The query string is not part of the recorded path.
            assertEquals("/ldstore.apk", files.transfers().get(0).path);
            assertEquals("立即使用", text(dialog, "jump_ldq_app_tv"));
        } finally {
            // Stopped in finally so a failed wait does not leave the server running.
            files.stop();
        }
    }
}
