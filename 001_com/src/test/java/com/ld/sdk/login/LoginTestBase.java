package com.ld.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ld.sdk.ImplActivity;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.LoginActivity;
import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.ui.stackview.BaseLoginView;
import com.ld.sdk.account.ui.stackview.BaseStackView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's side of the login pages: a LoginCallBack that records what the game hears, the page the login
 * activity shows, and accounts made on the sign-in stand-in.
 */
public abstract class LoginTestBase extends SdkTestBase {
    /** What the game's LoginCallBack heard, one entry a call ("success uid", "fail msg", ...). */
    protected final List<String> heard = new ArrayList<>();

    protected LoginCallBack callBack() {
        return new LoginCallBack() {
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
    }

    /** The game asks for the login after init; the login activity opens. */
    protected LoginActivity showLogin() {
        LdSdkManger.getInstance().showLoginView(game, callBack());
        waitFor(() -> open(LoginActivity.class) != null);
        return open(LoginActivity.class);
    }

    /** The page the login activity shows. */
    protected BaseStackView page(Activity activity) {
        try {
            Field impl = ImplActivity.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            Field current = LoginActivityImpl.class.getDeclaredField("currentView");
            current.setAccessible(true);
            return (BaseStackView) current.get(impl.get(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The tab the login page shows. */
    protected BaseStackView tab(Activity activity) {
        try {
            Method m = BaseLoginView.class.getDeclaredMethod("getCurrentView");
            m.setAccessible(true);
            return (BaseStackView) m.invoke(page(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The content of the shown page (of the shown tab on the login page). */
    protected View shown(Activity activity) {
        BaseStackView page = page(activity);
        return (page instanceof BaseLoginView ? tab(activity) : page).contentView;
    }

    protected void click(Activity activity, String idName) {
        click(activity.getWindow().getDecorView(), idName);
    }

    /** Waits for a shown dialog holding a view with this id, and returns its content. */
    protected View waitDialog(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for a toast with this text. */
    protected void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers an account on the stand-in through the account API. */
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

    /** An account that logged in on this device before: registered, logged in through the account API, logged out. */
    protected void savedAccount(String userName, String password) {
        register(userName, password);
        final int[] code = new int[1];
        AccountApiImpl.getInstance().accountLogin(userName, password, (c, m, s) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        assertEquals(1000, code[0]);
        AccountApiImpl.getInstance().logoutPage(2);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
