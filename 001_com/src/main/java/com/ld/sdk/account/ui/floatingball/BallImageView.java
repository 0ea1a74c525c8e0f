/*
 * Image view that waits 2000 ms, instead of the caller's delay, before a long press counts.
 */
package com.ld.sdk.account.ui.floatingball;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BallImageView extends ImageView {
    private long mLongClickDelayTime = 2000l;

    public BallImageView(Context context) {
        super(context);
    }

    public BallImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BallImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        //将长按延长时间修改为2000ms
        return super.postDelayed(action, TextUtils.equals("CheckForLongPress", action.getClass().getSimpleName())
                ? mLongClickDelayTime : delayMillis);
    }
}
