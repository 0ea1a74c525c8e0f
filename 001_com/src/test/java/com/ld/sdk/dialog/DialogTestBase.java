package com.ld.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ld.sdk.LdSdkManger;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.common.util.ResIdManger;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The game's side of the dialog jobs: what its LoginCallBack hears, an account's login, the dialog on screen. */
public abstract class DialogTestBase extends SdkTestBase {
    /** What the game's LoginCallBack heard, one entry a call. */
    protected final List<String> heard = new ArrayList<>();

    protected final LoginCallBack loginCallBack = new LoginCallBack() {
        @Override
        public void loginSuccess(String uid, String timestamp, String sign) {
            heard.add("success " + uid);
        }

        @Override
        public void loginFail(String msg) {
            heard.add("fail " + msg);
        }

        @Override
        public void loginLogout() {
            heard.add("logout");
        }

        @Override
        public void accountCancellation() {
            heard.add("cancel");
        }

        @Override
        public void exitGame() {
            heard.add("exit");
        }
    };

    /** Registers an account on the sign-in stand-in through the SDK's account API. */
    protected void register(String userName, String password) {
        AccountInfo info = new AccountInfo();
        info.userName = userName;
        info.password = password;
        info.confirmNewPwd = password;
        final int[] code = new int[1];
        AccountApiImpl.getInstance().accountReg(info, (c, m) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        assertEquals(1000, code[0]);
    }

    /** The game asks for the login page; the page of the given tab ("pwd_login_layout", "fast_login_layout") is shown. */
    protected View showLoginPage(String tab, String userNameHint) {
        LdSdkManger.getInstance().showLoginView(game, loginCallBack);
        waitFor(() -> open(LoginActivity.class) != null);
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

    /** A new account logs in; the game hears its success. */
    protected void login(String userName, String password) {
        register(userName, password);
        loginAs(userName, password);
        waitFor(() -> heard.stream().anyMatch(h -> h.startsWith("success")));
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
