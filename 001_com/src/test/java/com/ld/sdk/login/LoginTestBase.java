/*
 * Lets the login tests see the login activity as the user does. It reads the current page and tab
 * out of the SDK by reflection, and it waits for dialogs and toasts. page reads the activity's
 * private mImpl and that object's currentView. tab calls the login page's private getCurrentView,
 * and shown combines the two to give the content the user sees. savedAccount leaves an account on
 * the device the way a real earlier login would.
 */
package com.ld.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ld.sdk.ImplActivity;
import com.ld.sdk.LoginActivityImpl;
import com.ld.sdk.SdkTestBase;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.ui.stackview.BaseLoginView;
import com.ld.sdk.account.ui.stackview.BaseStackView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The login pages as the user meets them: the page (and tab) the login activity shows, its dialogs and toasts, and
 * accounts used on this device before.
 */
public abstract class LoginTestBase extends SdkTestBase {
    /** The page the login activity shows. */
    protected BaseStackView page(Activity activity) {
        try {
            // Both fields are private, so the lookup depends on their exact names; a reflection
            // failure becomes an assertion error that carries the cause.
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
            // Called on whatever page returns, so it expects the login page to be the one showing.
            return (BaseStackView) m.invoke(page(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The content of the shown page (of the shown tab on the login page). */
    protected View shown(Activity activity) {
        BaseStackView page = page(activity);
        // On the login page the content comes from its current tab; any other page supplies its
        // own contentView.
        return (page instanceof BaseLoginView ? tab(activity) : page).contentView;
    }

    /** Waits for a shown dialog holding a view with this id, and returns its content. */
    protected View waitDialog(String idName) {
        // Resolves the id name against the app's own package, so callers pass ids by name.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // The latest dialog must be showing and must hold the view, so a closed or unrelated
        // dialog does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for a toast with this text. */
    protected void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An account that logged in on this device before: registered, logged in through the account API, logged out. */
    protected void savedAccount(String userName, String password) {
        register(userName, password);
        int[] code = new int[1];
        // The callback stores the result code, where 0 means no answer yet; the login must come
        // back with 1000.
        AccountApiImpl.getInstance().accountLogin(userName, password, (c, m, s) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        assertEquals(1000, code[0]);
        // Logging out with logoutPage(2) and idling the looper leaves the account saved but not
        // logged in.
        AccountApiImpl.getInstance().logoutPage(2);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
