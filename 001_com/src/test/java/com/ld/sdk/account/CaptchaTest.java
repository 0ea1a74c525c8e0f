/*
 * Tests the captcha step of password login. captchaAsked registers player01, submits a wrong
 * password CAPTCHA_AFTER times (each answered by a toast), then the right one. The server holds
 * that login back, and the SDK launches VerifyActivity with a VerifyDialog. The tests then solve
 * the captcha using the code the server reports for the id in the activity's "bean" extra, or give
 * a wrong code, refresh and cancel, checking that the game hears loginSuccess only after a correct
 * code.
 */
package com.ld.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.bean.ManMachineVerifyBean;
import com.ld.sdk.account.ui.VerifyActivity;
import com.ld.sdk.account.ui.VerifyDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SignInServer;

/**
 * After {@link SignInServer#CAPTCHA_AFTER} wrong passwords the sign-in server holds the next login back for a captcha.
 */
public class CaptchaTest extends SdkTestBase {
    private View page;

    private void submitAndWaitForToast(String password) {
        // The toast count is noted before submitting, so the wait ends on the toast this attempt
        // causes rather than on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        submitPassword(page, "player01", password);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** Logs in with wrong passwords until the server asks for a captcha; returns the captcha page's dialog. */
    private VerifyDialog captchaAsked() {
        initSdk();
        register("player01", "abc12345");
        showLogin();
        page = passwordPage();
        for (int i = 0; i < SignInServer.CAPTCHA_AFTER; i++) {
            submitAndWaitForToast("abc99999");
            assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        }
        submitPassword(page, "player01", "abc12345");
        // Both the activity and its dialog must exist before the newest shown dialog is returned
        // as the captcha dialog.
        waitFor(() -> open(VerifyActivity.class) != null && ShadowDialog.getLatestDialog() instanceof VerifyDialog);
        return (VerifyDialog) ShadowDialog.getLatestDialog();
    }

    private String captchaId() {
        return ((ManMachineVerifyBean.DataBean) open(VerifyActivity.class).getIntent().getSerializableExtra("bean")).captchaId;
    }

    @Test
    public void passedCaptchaLetsTheHeldLoginGoOn() {
        VerifyDialog dialog = captchaAsked();
        View root = dialog.getWindow().getDecorView();
        waitFor(() -> ((ImageView) view(root, "small_img_verify_img")).getDrawable() != null);
        assertEquals("请输入图中的数字", ((TextView) view(root, "desc_tv")).getText().toString());
        // heard is still empty because the held login has not reported to the game yet.
        assertTrue(heard.isEmpty());

        type(root, "small_img_code_edittext", signIn.captchaCode(captchaId()));
        click(root, "submit_btn");
        waitFor(() -> !heard.isEmpty());
        assertTrue(heard.get(0), heard.get(0).startsWith("loginSuccess "));
        assertFalse(dialog.isShowing());
        assertTrue(open(VerifyActivity.class) == null);
    }

    @Test
    public void wrongCodeAndRefreshGiveNewCaptchasAndCancelFailsTheLogin() {
        VerifyDialog dialog = captchaAsked();
        View root = dialog.getWindow().getDecorView();
        String id = captchaId();
        ImageView image = view(root, "small_img_verify_img");
        waitFor(() -> image.getDrawable() != null);
        String code = signIn.captchaCode(id);

        Object shown = image.getDrawable();
        // The typed code is always wrong: "0000" unless that is the real code, in which case
        // "1111".
        type(root, "small_img_code_edittext", code.equals("0000") ? "1111" : "0000");
        click(root, "submit_btn");
        // A wrong code shows the dialog's own toast layout and replaces the image with a new
        // drawable.
        waitFor(() -> view(root, "toast_layout").isShown() && image.getDrawable() != shown);
        assertEquals("验证码错误", ((TextView) view(root, "toast_tv")).getText().toString());

        Object refreshed = image.getDrawable();
        click(root, "small_img_refresh_layout");
        waitFor(() -> image.getDrawable() != refreshed);
        // After a refresh the server still holds a code under the same captcha id.
        assertNotNull(signIn.captchaCode(id));

        int toasts = ShadowToast.shownToastCount();
        click(root, "cancel_btn");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("请完成安全验证", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(heard.isEmpty());
        // Cancelling makes the server drop the captcha, so its code for that id turns null.
        waitFor(() -> signIn.captchaCode(id) == null);
    }
}
