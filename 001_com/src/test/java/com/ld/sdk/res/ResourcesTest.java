/*
 * Checks the packaged resources against the names the code uses, under Robolectric and without
 * starting the SDK. setUp resolves everything through the application's Resources and package
 * name. It inflates through a ContextThemeWrapper on the Transparent style, so layouts that rely
 * on theme attributes can inflate. id turns a type and a name into an identifier, with 0 meaning
 * missing; inflate and view build on it, and view fails with the name when a lookup finds nothing.
 */
package com.ld.sdk.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The packaged resources against what the code asks for by name: R.java's ids, the layouts the
 * jobs inflate, and the views the code casts or lays out in a given kind of parent.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The layouts inflated by the jobs; everyLayoutInflates requires each one to resolve and
     * inflate without a parent.
     */
    private static final String[] LAYOUTS = {
            "ld_base_login_layout", "ld_login_account", "ld_login_select_item", "ld_quick_phone_login",
            "ld_yun_phone_sync_login", "ld_login_complete", "ld_register_account", "ld_fast_register_account",
            "ld_forget_password", "ld_operate_success_layout", "ld_bind_phone", "ld_verify_phone",
            "ld_account_complete", "ld_app_update_layout", "ld_agreement_agree_layout", "ld_account_agreement",
            "ld_scan_code_login", "ld_loading", "ld_base_dialog_layout", "ld_base_dialog",
            "ld_agreement_empower_layout", "ld_dialog_install_apk_layout", "ld_msg_img_layout",
            "ld_msg_img_item_layout", "ld_msg_text_layout", "ld_msg_text_left_layout", "ld_msg_webview_layout",
            "ld_notice_dialog_layout", "ld_screenshot_tips_layout", "ld_dialog_tips", "ld_login_verify_id_card",
            "ld_man_machine_verify_layout", "ld_h5_user_center_layout", "ld_hide_ball_popwindow_layout",
            "ld_activity_charge", "ld_sdk_pay_scan_qrcode_layout"};

    private Context context;
    private Resources res;
    private String pkg;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        res = app.getResources();
        pkg = app.getPackageName();
        // The theme id is looked up only after res and pkg are set, because id reads both.
        context = new ContextThemeWrapper(app, id("style", "Transparent"));
        inflater = LayoutInflater.from(context);
    }

    private int id(String type, String name) {
        return res.getIdentifier(name, type, pkg);
    }

    private View inflate(String layout) {
        // With a null parent, the root view gets no layout params from the XML, so the tests check
        // params on child views and check only the type of root views.
        return inflater.inflate(id("layout", layout), null);
    }

    private View view(View root, String name) {
        View v = root.findViewById(id("id", name));
        assertNotNull(name, v);
        return v;
    }

    @Test
    public void shippedResourcesKeepTheIdsOfRJava() throws Exception {
        int shipped = 0;
        // Walks each nested class of R and compares every field's value with the id the packaged
        // resources give for that type and name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable fields include int arrays, which f.getInt cannot read, and attr is skipped
            // along with it.
            if (type == R.styleable.class || type == R.attr.class) {
                continue;
            }
            for (Field f : type.getDeclaredFields()) {
                int id = id(type.getSimpleName(), f.getName());
                // A name with no packaged resource resolves to 0 and is skipped here; missing
                // resources are caught by the count below and the explicit list.
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                    shipped++;
                }
            }
        }
        // If nothing resolved, every field would be skipped and the loop would pass vacuously;
        // more than 200 matches shows the resources really loaded.
        assertTrue("resources loaded", shipped > 200);
        // names the code looks up outside the layouts
        for (String s : new String[]{"style/package_code_dialog_shadow", "style/kkk_gift_dialog",
                "style/ld_transparent_dialog", "style/KKKDialog", "style/user_center_dialog", "style/AnimBottom",
                "style/AnimLeft", "drawable/ld_update_bg", "drawable/ld_org_see_pwd_selector", "dimen/ld_sp_13"}) {
            // Each entry is type/name, so style/AnimLeft is looked up as type style and name
            // AnimLeft; a result of 0 fails with the full entry as the message.
            assertNotEquals(s, 0, id(s.split("/")[0], s.split("/")[1]));
        }
    }

    @Test
    public void everyLayoutInflates() {
        for (String layout : LAYOUTS) {
            // The zero-id check comes first, so a missing layout fails with its name instead of
            // failing inside inflate.
            assertNotEquals(layout, 0, id("layout", layout));
            assertNotNull(layout, inflate(layout));
        }
    }

    @Test
    public void viewsHaveTheKindsAndParentsTheCodeCastsTo() {
        // The loading images are cast to ImageView, and their drawable must be an
        // AnimationDrawable.
        View loading = inflate("ld_loading");
        assertTrue(((ImageView) view(loading, "kkk_loading_img")).getDrawable() instanceof AnimationDrawable);
        View verify = inflate("ld_man_machine_verify_layout");
        assertTrue(((ImageView) view(verify, "ld_verify_dialog_loading_img")).getDrawable() instanceof AnimationDrawable);
        assertTrue(view(verify, "root_layout") instanceof LinearLayout);
        assertTrue(view(verify, "webview_layout") instanceof FrameLayout);

        // A child's layout params reveal its parent's type: FrameLayout.LayoutParams means the
        // view sits in a FrameLayout, which is what the code casts or lays out against.
        assertTrue(view(inflate("ld_login_complete"), "base_layout").getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(view(inflate("ld_app_update_layout"), "update_layout_bg").getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(view(inflate("ld_agreement_empower_layout"), "root_layout").getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(view(inflate("ld_dialog_tips"), "title_tv").getLayoutParams() instanceof LinearLayout.LayoutParams);
        for (String msg : new String[]{"ld_msg_img_layout", "ld_msg_text_layout"}) {
            View center = view(inflate(msg), "msg_center_layout");
            // msg_center_layout must itself be a FrameLayout and sit inside a RelativeLayout, in
            // both the image and the text message layouts.
            assertTrue(msg, center instanceof FrameLayout && center.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        }
        FrameLayout tab = (FrameLayout) inflate("ld_msg_text_left_layout");
        // The tab layout's root must be a FrameLayout with exactly two children, the first one a
        // TextView.
        assertTrue(tab.getChildAt(0) instanceof TextView && tab.getChildCount() == 2);
        View qr = inflate("ld_sdk_pay_scan_qrcode_layout");
        for (String name : new String[]{"qrcode_image", "qrcode_layout", "expired_layout"}) {
            assertTrue(name, view(qr, name).getLayoutParams() instanceof FrameLayout.LayoutParams);
        }
        assertTrue(inflate("ld_activity_charge") instanceof FrameLayout);
        assertTrue(inflate("ld_h5_user_center_layout") instanceof RelativeLayout);
        // setThirdPartyLogin dereferences these on every login tab
        for (String page : new String[]{"ld_login_account", "ld_quick_phone_login"}) {
            View root = inflate(page);
            for (String name : new String[]{"wx_login", "qq_login", "qrcode_login"}) {
                // view already asserts that the view is present; instanceof adds the type check,
                // and the page/name message shows which tab lacks which icon.
                assertTrue(page + "/" + name, view(root, name) instanceof ImageView);
            }
        }
    }
}
