/*
 * Builds dialog helpers on SdkTestBase's showLogin, click, view, submitPassword, shown and
 * waitFor, so tests can reach the login page and the views of a dialog by id name.
 */
package com.ld.sdk.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;

/** The game's side of the dialog jobs: the login page and an account's login on it. */
public abstract class DialogTestBase extends SdkTestBase {
    /** The game asks for the login page; the page of the given tab ("pwd_login_layout", "fast_login_layout") is shown. */
    protected View showLoginPage(String tab, String userNameHint) {
        LoginActivity login = showLogin();
        click(login, tab);
        ViewGroup pager = view(login, "view_pager");
        // Pages are told apart by the username field's hint text, and the first match wins.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView name = view(pager.getChildAt(i), "login_account_username");
            // String.valueOf turns a missing hint into the text "null", so there is no
            // NullPointerException and no match.
            if (userNameHint.equals(String.valueOf(name.getHint()))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /** The player logs in with name and password on the account page, agreeing to the terms; the SDK answers. */
    protected void loginAs(String userName, String password) {
        showLogin();
        submitPassword(passwordPage(), userName, password);
        // Waits until nothing is shown or the dialog shown is not MyProgressDialog, so a dialog
        // that follows the answer can be awaited next.
        waitFor(() -> shown() == null || !shown().getClass().getSimpleName().equals("MyProgressDialog"));
    }

    protected View find(Dialog dialog, String idName) {
        // Ids are resolved inside the dialog's own decor view.
        return view(dialog.getWindow().getDecorView(), idName);
    }
}
