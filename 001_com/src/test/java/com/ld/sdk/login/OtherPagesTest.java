/*
 * Opens pages the login flow reaches by other routes: the four agreement pages linked from the
 * consent text, the scan-code page and page 23. Each agreement link starts a new activity that
 * shows the agreement in a dialog. The test matches each link to its page id and title and closes
 * it with the back button. The other pages are opened directly by id through
 * startLoginActivityByPageId.
 */
package com.ld.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.account.ui.stackview.BaseLoginView;
import com.ld.sdk.account.utils.Utils;
import com.ld.sdk.account.ui.stackview.BaseStackView;
import com.ld.sdk.account.ui.stackview.ScanCodeLoginView;

import org.junit.Test;

import java.lang.reflect.Field;

/** The agreement pages (33/35/36/37) from the consent page's links, the scan-code page (108), the blank page (23). */
public class OtherPagesTest extends LoginTestBase {

    @Test
    public void consentPageLinksOpenTheAgreementPagesWhichCloseOnBack() throws Exception {
        initSdk();
        LoginActivity a = showLogin();
        // On the first tab without consent, the login click shows the consent page, whose text
        // holds the links.
        click(shown(a), "login_account_login");
        TextView text = view(shown(a), "confirm_agreement_agree_tv");
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(4, links.length);
        String[] titles = {"蓝海用户服务协议", "蓝海用户隐私政策", "儿童个人信息保护规则", "第三方信息共享清单"};
        // Page ids in link order; the third and fourth links open 37 and 36, not 36 and 37.
        int[] pages = {33, 35, 37, 36};
        // lastClickTime is static, so it is written through a null instance.
        Field lastClick = Utils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        for (int i = 0; i < links.length; i++) {
            // a tap now and then, not a double tap (the guard keeps the last tap across tests)
            lastClick.setLong(null, 0);
            links[i].onClick(text);
            // Each link starts one more activity; the expected count is taken before waiting so
            // the wait has a fixed target.
            int opened = launched.size() + 1;
            waitFor(() -> launched.size() == opened);
            Activity page = launched.get(opened - 1);
            assertEquals(pages[i], page.getIntent().getIntExtra("pageId", 0));
            View dialog = waitDialog("account_content_agreement");
            assertEquals(titles[i], this.<TextView>view(dialog, "title_tv").getText().toString());
            click(dialog, "account_back");
            // Back finishes only the agreement activity, and the consent page's activity stays
            // open.
            waitFor(page::isFinishing);
        }
        assertFalse(a.isFinishing());
    }

    @Test
    public void scanCodePageShowsTheQrCodeAsksTheAppAndGoesBackToTheLogin() {
        initSdk();
        // Page 108 opens straight onto the scan-code page.
        LoginActivityImpl.startLoginActivityByPageId(game, 108);
        waitFor(() -> open(LoginActivity.class) != null);
        LoginActivity a = open(LoginActivity.class);
        assertTrue(page(a) instanceof ScanCodeLoginView);
        ImageView qr = view(shown(a), "login_qrcode");
        // A QR bitmap has been produced and set on the image.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        click(shown(a), "scan_icon");
        // The scan icon starts an activity for a result in another package and passes this app's
        // package name.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.ld.phonestore", ask.getComponent().getPackageName());
        assertEquals(a.getPackageName(), ask.getStringExtra("packageName"));

        click(shown(a), "switch_login");
        assertTrue(page(a) instanceof BaseLoginView);
        // Leaving the page clears the bitmap held by the same drawable.
        assertNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void blankPage23ShowsNothing() {
        initSdk();
        LoginActivityImpl.startLoginActivityByPageId(game, 23);
        waitFor(() -> open(LoginActivity.class) != null);
        BaseStackView page = page(open(LoginActivity.class));
        // Page 23 is the base page class itself, with a bare View as content.
        assertEquals(BaseStackView.class, page.getClass());
        assertEquals(View.class, page.contentView.getClass());
    }
}
