/*
 * Infers whether the soft keyboard is showing on every global layout of the root view. It compares
 * the bottom of the window's visible frame with the full root height. A single open/closed flag
 * means listeners hear only changes, never a repeated open or close. The copy-on-write list lets
 * listeners be added or removed, even from inside a callback, without disturbing the loop that is
 * notifying them.
 */
package com.ld.sdk.common.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the soft keyboard opens over a view and how high it is, and when it
 * closes. The keyboard counts as open while it covers more than a quarter of the window.
 */
public class SoftKeyBroadManager implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new CopyOnWriteArrayList<>();
    private final View rootView;
    private boolean isSoftKeyboardOpened;

    public SoftKeyBroadManager(View rootView) {
        this.rootView = rootView;
        // Because it registers in the constructor, the first layout pass after construction
        // already evaluates the current state.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int windowHeight = rootView.getRootView().getHeight();
        // This is the height hidden below the visible frame. With a 2000px window and
        // visible.bottom at 1200, keyboardHeight is 800, above the 500 threshold, so the keyboard
        // counts as open.
        int keyboardHeight = windowHeight - visible.bottom;
        if (!isSoftKeyboardOpened && keyboardHeight > windowHeight / 4) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        } else if (isSoftKeyboardOpened && keyboardHeight <= windowHeight / 4) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }
}
