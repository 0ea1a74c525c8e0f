/*
 * A ViewPager that ignores swipes, so pages change only through setCurrentItem. On attach it
 * resets a private first-layout flag by reflection and re-selects the current page, and key events
 * go to FocusHighlightHelper's tab cycling before the pager's own key handling.
 */
package com.ld.sdk.account.ui.stackview.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.v4.ViewPager;

import java.lang.reflect.Field;

/**
 * 不可滑动的ViewPager
 */
public class NoScrollViewPager extends ViewPager {
    public NoScrollViewPager(Context context) {
        this(context, null);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Private and never reassigned in this class, so both touch overrides always return false.
     */
    private boolean isScroll = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // 强制重置 mFirstLayout 为 false (the field is declared by the support ViewPager)
            Field f = ViewPager.class.getSuperclass().getDeclaredField("mFirstLayout");
            f.setAccessible(true);
            f.set(this, false);
            // 重新设置当前页
            setCurrentItem(getCurrentItem());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false means the pager neither intercepts nor consumes the gesture, so child
        // views still receive their touches.
        if(!isScroll) {
            return isScroll;// return false,防止ViewPager左右滑动
        }
        return super.onInterceptTouchEvent(event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isScroll) {
            return isScroll;// return false,防止ViewPager左右滑动
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the tab-cycle helper handles the event, the pager's default key handling never sees
        // it.
        if (FocusHighlightHelper.handleEditTextTabCycle(this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
