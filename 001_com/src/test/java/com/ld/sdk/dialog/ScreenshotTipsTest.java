/*
 * Drives quick registration on the fast-login tab until the screenshot tip dialog appears, then
 * checks what the tip does next. It can enter the game from its submit button, write a PNG of the
 * account to the media store when storage permission is granted, or hand off to phone binding from
 * its link. quickRegister is the shared setup. It records the generated account and password in
 * fields so that each test can compare them with the dialog hints and the saved image name.
 */
package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.account.ui.dlg.ScreenshotTipsDialog;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ScreenshotTipsTest extends DialogTestBase {
    private String account;
    private String password;

    /** The player quick-registers on the fast-login tab; the screenshot tip shows. */
    private ScreenshotTipsDialog quickRegister() {
        // The flag is set ahead of initSdk so that it is in place when the SDK initialises;
        // without it the tip is not expected.
        signIn.setInitFlag("screenshotTips", 1);
        initSdk();
        View page = showLoginPage("fast_login_layout", "输入用户名，6-20个字符");
        TextView name = view(page, "login_account_username");
        // The user name field is filled with a generated name after the page shows, so the test
        // waits for text before copying account and password.
        waitFor(() -> name.getText().length() > 0);
        account = name.getText().toString();
        password = ((TextView) view(page, "login_account_password")).getText().toString();
        click(page, "register_accept_agreement");
        click(page, "login_account_login");
        ScreenshotTipsDialog dialog = waitForDialog(ScreenshotTipsDialog.class);
        assertEquals("账号：" + account, ((TextView) find(dialog, "ld_user_name")).getHint().toString());
        assertEquals("密码：" + password, ((TextView) find(dialog, "ld_password")).getHint().toString());
        // Nothing has been reported yet, because the login result is held back until the tip is
        // dismissed.
        assertTrue(heard.isEmpty());
        return dialog;
    }

    @Test
    public void withoutStorageItAsksForAScreenshotThenEntersTheGame() {
        ScreenshotTipsDialog dialog = quickRegister();
        // Without storage permission the description asks the player to take the screenshot
        // themselves.
        assertEquals("请截图保存账号及密码，并尽快修改密码", text(dialog, "desc_text"));
        find(dialog, "ld_submit_btn").performClick();
        waitFor(() -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("loginSuccess "));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withStorageTheAccountImageIsSaved() {
        // Granting the permission is what switches the description to the saved-to-album message
        // and makes the dialog write an image.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // the media store's first new row
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), image);
        ScreenshotTipsDialog dialog = quickRegister();
        assertEquals("账号及密码已截图保存到相册，请妥善保管", text(dialog, "desc_text"));
        // The first media-store insert carries the file name, which must end with an underscore,
        // the generated account and .png.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("_" + account + ".png"));
        // Bytes 1 to 3 of every PNG file are the ASCII letters PNG, so this proves PNG data
        // reached the registered stream.
        assertEquals("PNG", new String(image.toByteArray(), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void bindPhoneLinkBindsThePhoneThenEntersTheGame() {
        ScreenshotTipsDialog dialog = quickRegister();
        find(dialog, "bind_phone_text").performClick();
        // The link closes the tip before the bind page is shown in a login activity.
        assertFalse(dialog.isShowing());
        View root = open(LoginActivity.class).getWindow().getDecorView();
        type(root, "bind_phone_number", "13800000001");
        click(root, "bind_phone_get_code");
        // Polls until the server has issued a code for this number, then types exactly that code.
        waitFor(() -> signIn.lastSmsCode("13800000001") != null);
        type(root, "bind_phone_code", signIn.lastSmsCode("13800000001"));
        click(root, "account_bind_phone");
        waitFor(() -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("loginSuccess "));
        assertFalse(dialog.isShowing());
    }
}
