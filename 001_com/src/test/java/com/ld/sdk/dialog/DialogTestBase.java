package com.ld.sdk.dialog;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.common.util.ResIdManger;

import org.robolectric.shadows.ShadowDialog;

/** The game's side of the dialog jobs: the login page, an account's login on it, the dialog on screen. */
public abstract class DialogTestBase extends SdkTestBase {
    /** The game asks for the login page; the page of the given tab ("pwd_login_layout", "fast_login_layout") is shown. */
    protected View showLoginPage(String tab, String userNameHint) {
        showLogin();
        LoginActivity a = open(LoginActivity.class);
        click(a.getWindow().getDecorView(), tab);
        ViewGroup pager = view(a, "view_pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView name = view(pager.getChildAt(i), "login_account_username");
            if (userNameHint.equals(String.valueOf(name.getHint()))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /** The player logs in with name and password on the account page, agreeing to the terms; the SDK answers. */
    protected void loginAs(String userName, String password) {
        View page = showLoginPage("pwd_login_layout", "输入手机号码或用户名");
        type(page, "login_account_username", userName);
        type(page, "login_account_password", password);
        click(page, "register_accept_agreement");
        click(page, "login_account_login");
        waitFor(() -> shown() == null || !shown().getClass().getSimpleName().equals("MyProgressDialog"));
    }

    /** The dialog on screen (the newest one shown), or null. */
    protected Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for a dialog of the class to show. */
    protected <T extends Dialog> T waitForDialog(Class<T> cls) {
        waitFor(() -> cls.isInstance(shown()));
        return cls.cast(shown());
    }

    protected String text(Dialog dialog, String idName) {
        TextView v = dialog.findViewById(ResIdManger.getResId(app, "id", idName));
        assertNotNull(idName, v);
        return v.getText().toString();
    }

    protected View find(Dialog dialog, String idName) {
        View v = dialog.findViewById(ResIdManger.getResId(app, "id", idName));
        assertNotNull(idName, v);
        return v;
    }
}
