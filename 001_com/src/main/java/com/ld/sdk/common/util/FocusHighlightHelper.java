/*
 * Works on a dialog's view tree so keyboard focus moves only among EditTexts. It turns off the
 * default focus highlight, makes non-EditText views unfocusable, and installs Tab and Shift+Tab
 * key listeners. It also posts a focus request for the first visible EditText once the root is
 * attached to a window. Listeners are installed on every enabled EditText found at install time.
 * At each key press, though, the cycle is rebuilt from only the EditTexts that are shown, enabled
 * and have an on-screen area. No state is shared apart from the root each listener holds.
 */
package com.ld.sdk.common.util;

import android.graphics.Rect;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps dialog controls free from the Android system default keyboard-focus highlight.
 *
 * This helper:
 * 1. Disables the default focus highlight on all views it receives (API 26+).
 * 2. Recursively keeps only EditTexts focusable, so Tab traversal stays on input fields.
 * 3. Optionally requests focus for the first visible EditText.
 */
public final class FocusHighlightHelper {

    /**
     * Static helpers only, so no instances.
     */
    private FocusHighlightHelper() {}

    /**
     * Recursively disables the default keyboard-focus highlight on all views under
     * {@code root}.
     */
    public static void disableDefaultFocusHighlight(View root) {
        if (root == null) return;
        // Below API 26 this does nothing. A Throwable at one view stops the walk of that view's
        // remaining children only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                root.setDefaultFocusHighlightEnabled(false);
                if (root instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) root;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        disableDefaultFocusHighlight(vg.getChildAt(i));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Recursively makes EditTexts focusable and every other view non-focusable, while
     * view groups still let their descendants take focus.
     */
    public static void keepTabFocusOnEditTexts(View root) {
        if (root == null) return;
        try {
            // EditTexts become focusable and every other view becomes unfocusable, in both key and
            // touch mode.
            root.setFocusable(root instanceof EditText);
            root.setFocusableInTouchMode(root instanceof EditText);
            if (root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) root;
                // The group itself was just made unfocusable, so FOCUS_AFTER_DESCENDANTS still
                // lets focus reach the EditTexts inside it.
                vg.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                for (int i = 0; i < vg.getChildCount(); i++) {
                    keepTabFocusOnEditTexts(vg.getChildAt(i));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * setOnKeyListener replaces any key listener the EditText already had. EditTexts added or
     * enabled after this call get no listener.
     */
    public static void enableEditTextTabCycle(View root) {
        if (root == null) return;
        List<EditText> editTexts = new ArrayList<EditText>();
        collectEditTexts(root, editTexts);
        for (EditText editText : editTexts) {
            editText.setOnKeyListener(new EditTextTabCycleListener(root));
        }
    }

    /**
     * Requests focus for the first visible EditText inside {@code root}, waiting until
     * the root is attached to a window and retrying a few times if none is visible yet.
     */
    public static void requestFirstEditTextFocus(final View root) {
        if (root == null) return;
        // The listener removes itself on attach, so the focus request starts once even if the view
        // is attached again.
        if (!root.isAttachedToWindow()) {
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    root.removeOnAttachStateChangeListener(this);
                    // A retry count of 3 allows up to four attempts, each posted separately to the
                    // view's message queue.
                    postRequestFirstEditTextFocus(root, 3);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            return;
        }
        postRequestFirstEditTextFocus(root, 3);
    }

    private static void postRequestFirstEditTextFocus(final View root, final int retryCount) {
        // The work runs later on the view's queue, so layout may have set the sizes that
        // hasVisibleRect checks.
        root.post(new Runnable() {
            @Override
            public void run() {
                EditText first = findFirstVisibleEditText(root);
                if (first != null) {
                    first.setFocusable(true);
                    first.setFocusableInTouchMode(true);
                    first.requestFocus();
                    try {
                        // Places the cursor after any existing text.
                        first.setSelection(first.getText().length());
                    } catch (Throwable ignored) {
                    }
                } else if (retryCount > 0) {
                    postRequestFirstEditTextFocus(root, retryCount - 1);
                }
            }
        });
    }

    private static EditText findFirstVisibleEditText(View root) {
        // Depth-first search in child order. isShown is false when the view or any ancestor is not
        // visible, so whole hidden branches are skipped.
        if (root == null || !root.isShown()) return null;
        if (root instanceof EditText && root.isEnabled() && hasVisibleRect(root)) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                EditText first = findFirstVisibleEditText(vg.getChildAt(i));
                if (first != null) return first;
            }
        }
        return null;
    }

    private static void collectVisibleEditTexts(View root, List<EditText> out) {
        if (root == null || !root.isShown()) return;
        if (root instanceof EditText && root.isEnabled() && hasVisibleRect(root)) {
            out.add((EditText) root);
            // Stops at an EditText, so views nested inside it are never collected.
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectVisibleEditTexts(vg.getChildAt(i), out);
            }
        }
    }

    /**
     * The view counts as visible only if it has a non-zero size and some part of it lies on
     * screen.
     */
    private static boolean hasVisibleRect(View view) {
        return view.getWidth() > 0
                && view.getHeight() > 0
                && view.getGlobalVisibleRect(new Rect());
    }

    private static void collectEditTexts(View root, List<EditText> out) {
        if (root == null) return;
        // Unlike collectVisibleEditTexts, this ignores visibility and size, so hidden but enabled
        // EditTexts also get the listener.
        if (root instanceof EditText && root.isEnabled()) {
            out.add((EditText) root);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectEditTexts(vg.getChildAt(i), out);
            }
        }
    }

    /**
     * Handles Tab traversal between the visible EditTexts inside {@code root}, starting
     * from the currently focused view.
     */
    public static boolean handleEditTextTabCycle(View root, KeyEvent event) {
        if (root == null || event == null) return false;
        // The view holding focus under root is treated as the current field.
        return handleEditTextTabCycle(root, root.findFocus(), event.getKeyCode(), event);
    }

    private static boolean handleEditTextTabCycle(View root, View focused, int keyCode, KeyEvent event) {
        if (root == null || keyCode != KeyEvent.KEYCODE_TAB || event == null) return false;
        // Tab events other than key-down (such as key-up) are consumed so default focus handling
        // does not act on them.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Returning false leaves Tab to default handling when focus is not on an EditText.
        if (!(focused instanceof EditText)) {
            return false;
        }

        List<EditText> editTexts = new ArrayList<EditText>();
        collectVisibleEditTexts(root, editTexts);
        if (editTexts.isEmpty()) {
            // No visible EditText: swallow Tab.
            return true;
        }

        int currentIndex = editTexts.indexOf(focused);
        if (currentIndex < 0) {
            // Focused EditText is not among the visible ones: Shift+Tab goes to the last
            // field, Tab prefers the second field when one exists.
            currentIndex = event.isShiftPressed() ? editTexts.size() - 1
                    : Math.min(1, editTexts.size() - 1);
            requestEditTextFocus(editTexts.get(currentIndex));
            return true;
        }

        // Example with three fields: Tab from index 2 gives (2 + 1) % 3 = 0. Shift+Tab from index
        // 0 gives (0 - 1 + 3) % 3 = 2.
        int nextIndex = event.isShiftPressed()
                ? (currentIndex - 1 + editTexts.size()) % editTexts.size()
                : (currentIndex + 1) % editTexts.size();
        requestEditTextFocus(editTexts.get(nextIndex));
        return true;
    }

    private static void requestEditTextFocus(EditText editText) {
        if (editText == null) return;
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        try {
            editText.setSelection(editText.getText().length());
        } catch (Throwable ignored) {
        }
    }

    private static final class EditTextTabCycleListener implements View.OnKeyListener {
        /**
         * The tree the cycle searches, not just the EditText that received the key.
         */
        private final View root;

        private EditTextTabCycleListener(View root) {
            this.root = root;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // v is the EditText that got the key and is used as the focused field.
            return handleEditTextTabCycle(root, v, keyCode, event);
        }
    }
}
