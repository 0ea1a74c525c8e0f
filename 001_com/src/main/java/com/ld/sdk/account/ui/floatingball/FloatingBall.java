/*
 * Builds one floating control in code: a horizontal row with the ball, a red dot on the ball's
 * corner, and a bubble on the ball's inner side. The row sits in an activity's decor view and is
 * positioned only through FrameLayout gravity and margins. mIsLeft and mTop keep the docked edge
 * and height across drags and activity moves. A single posted mSmallRunnable swaps in the
 * half-hidden image after SMALL_DELAY. displayFull and every release restart that timer, and
 * disappear and destroy cancel it.
 */
package com.ld.sdk.account.ui.floatingball;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.sdk.LdSdkManger;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

/**
 * The floating ball over the game: a view in the activity's decor, docked at the left or right
 * edge, draggable. Three seconds after it is shown or touched it draws itself half hidden at its
 * edge. It carries a red dot and a bubble tip, and a click opens the user centre.
 */
public class FloatingBall {
    /**
     * Milliseconds from showing or releasing the ball to the half-hidden image.
     */
    private static final long SMALL_DELAY = 3000;

    /**
     * Activity whose decor view currently holds the row; null after destroy.
     */
    private Activity mActivity;
    private final LinearLayout mRootView;
    private final BallImageView mBallImg;
    private final ImageView mRedDot;
    private final TextView mTipsTv;
    /**
     * Docked edge. It picks the half-hidden image and bubble background, and decides on which side
     * of the ball the bubble sits.
     */
    private boolean mIsLeft = true;
    /**
     * Top margin in pixels. It starts at a third of the screen height, e.g. 640 on a
     * 1920-pixel-high display, and dragging keeps it inside the parent.
     */
    private int mTop;

    /**
     * A single shared instance, so removeCallbacks cancels exactly the pending swap.
     */
    private final Runnable mSmallRunnable = new Runnable() {
        @Override
        public void run() {
            displaySmall();
        }
    };

    public FloatingBall(Activity activity) {
        mActivity = activity;
        mTop = activity.getResources().getDisplayMetrics().heightPixels / 3;
        mRootView = new LinearLayout(activity);
        mRootView.setGravity(Gravity.CENTER_VERTICAL);
        mRootView.setVisibility(View.GONE);

        FrameLayout ballLayout = new FrameLayout(activity);
        mBallImg = new BallImageView(activity);
        mBallImg.setImageResource(getDrawable("ld_float_view_icon_default"));
        ballLayout.addView(mBallImg);
        mRedDot = new ImageView(activity);
        mRedDot.setImageResource(getDrawable("ld_dot_red"));
        mRedDot.setVisibility(View.GONE);
        // TOP|RIGHT gravity in the FrameLayout places the dot over the ball's upper-right corner.
        ballLayout.addView(mRedDot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        mRootView.addView(ballLayout);

        mTipsTv = new TextView(activity);
        mTipsTv.setTextColor(Color.WHITE);
        mTipsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = LdUtils.dip2px(activity, 8);
        mTipsTv.setPadding(padding, padding / 2, padding, padding / 2);
        mTipsTv.setVisibility(View.GONE);
        mRootView.addView(mTipsTv);

        View.OnClickListener openUserCenter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the bubble tip showing, the user centre opens on the page the bubble names.
                boolean isBubble = mTipsTv.getVisibility() == View.VISIBLE;
                // Hiding the bubble first means one click uses it up; the next plain click passes
                // false.
                mTipsTv.setVisibility(View.GONE);
                LdSdkManger.getInstance().showUserCenter(isBubble);
            }
        };
        mBallImg.setOnClickListener(openUserCenter);
        mTipsTv.setOnClickListener(openUserCenter);
        // The touch listener consumes every event, so a click on the ball only happens through its
        // performClick on a release without dragging.
        mBallImg.setOnTouchListener(new DragListener());
    }

    /**
     * Shows the whole ball at its edge, in this activity's window (moving it there from another).
     */
    public void displayFull(Activity activity) {
        // The row is added again when the activity changed or the row was detached; otherwise it
        // stays in place and is only docked again.
        if (mActivity != activity || mRootView.getParent() == null) {
            // A view can have only one parent, so the row must leave the old decor view before
            // joining the new one.
            removeFromParent();
            mActivity = activity;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(mRootView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // dock casts the layout params to FrameLayout's, which holds because the row is only ever
        // added with FrameLayout params.
        dock();
        mBallImg.setImageResource(getDrawable("ld_float_view_icon_default"));
        mRootView.setVisibility(View.VISIBLE);
        // Restarts the 3-second countdown to the half-hidden image.
        scheduleSmall();
    }

    /**
     * Draws the ball half hidden at its edge; not while the bubble tip shows.
     */
    public void displaySmall() {
        // A visible bubble keeps the ball whole; the pending swap is then skipped, not
        // rescheduled.
        if (mTipsTv.getVisibility() == View.VISIBLE) {
            return;
        }
        mBallImg.setImageResource(getDrawable(mIsLeft ? "ld_float_view_icon_hide_left" : "ld_float_view_icon_hide_right"));
    }

    public void disappear() {
        // Cancels the pending swap so the hidden row is not changed later; the row stays attached
        // for the next displayFull.
        mRootView.removeCallbacks(mSmallRunnable);
        mTipsTv.setVisibility(View.GONE);
        mRootView.setVisibility(View.GONE);
    }

    public void displayRedDot() {
        mRedDot.setVisibility(View.VISIBLE);
    }

    public void hideRedDot() {
        mRedDot.setVisibility(View.GONE);
    }

    /**
     * Shows text in a bubble beside the ball, until the ball or the bubble is clicked.
     */
    public void showCouponTips(String text) {
        mTipsTv.setText(text);
        // The background is chosen for whichever edge is current when this is called.
        mTipsTv.setBackgroundResource(getDrawable(mIsLeft ? "ld_bubble_left_bg" : "ld_bubble_right_bg"));
        mTipsTv.setVisibility(View.VISIBLE);
        // Shows the whole ball beside the bubble; displaySmall will not shrink it while the bubble
        // is visible.
        mBallImg.setImageResource(getDrawable("ld_float_view_icon_default"));
    }

    public void destroy() {
        mRootView.removeCallbacks(mSmallRunnable);
        // Unlike disappear, this also detaches the row; a later displayFull adds it again because
        // getParent is then null.
        removeFromParent();
        mActivity = null;
    }

    private void removeFromParent() {
        // The instanceof test also covers a null parent, so a second removal does nothing.
        if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
    }

    private void scheduleSmall() {
        // Removing first keeps at most one swap pending, so the delay always counts from the
        // latest call.
        mRootView.removeCallbacks(mSmallRunnable);
        mRootView.postDelayed(mSmallRunnable, SMALL_DELAY);
    }

    /**
     * Puts the ball against its edge at mTop, the tip on the inner side.
     */
    private void dock() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRootView.getLayoutParams();
        // Replaces the TOP|LEFT gravity set while dragging and clears the drag's leftMargin, so
        // the row sits flush against the chosen edge.
        params.gravity = Gravity.TOP | (mIsLeft ? Gravity.LEFT : Gravity.RIGHT);
        params.leftMargin = 0;
        params.topMargin = mTop;
        mRootView.setLayoutParams(params);
        mRootView.removeView(mTipsTv);
        // On the left edge the bubble goes after the ball (index 1), on the right edge before it
        // (index 0), so it always faces the screen centre.
        mRootView.addView(mTipsTv, mIsLeft ? 1 : 0);
    }

    private int getDrawable(String name) {
        return ResIdManger.getResDrawable(mRootView.getContext(), name);
    }

    /**
     * Drags the ball with the finger; on release it docks at the nearer edge. A touch that does not
     * move beyond the touch slop is a click.
     */
    private class DragListener implements View.OnTouchListener {
        /**
         * Raw screen coordinates are used because the view moves under the finger, which would
         * throw off view-relative offsets.
         */
        private float mDownX;
        private float mDownY;
        /**
         * Row position at ACTION_DOWN; each move sets the margins from here plus the finger's
         * total offset, not step by step.
         */
        private int mStartLeft;
        private int mStartTop;
        /**
         * Once set, it stays set until the next ACTION_DOWN, even if the finger moves back.
         */
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the half-hidden swap while the finger is down; the release schedules
                    // it again.
                    mRootView.removeCallbacks(mSmallRunnable);
                    mBallImg.setImageResource(getDrawable("ld_float_view_icon_touch"));
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mStartLeft = mRootView.getLeft();
                    mStartTop = mRootView.getTop();
                    mDragging = false;
                    // Returning true on down is what makes this listener receive the following
                    // move and up events.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownX;
                    float dy = event.getRawY() - mDownY;
                    // Example: if the slop is 24px, a move of 10px right and 10px down (about
                    // 14px) is ignored and still counts as a click.
                    if (!mDragging && Math.hypot(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        return true;
                    }
                    mDragging = true;
                    View parent = (View) mRootView.getParent();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRootView.getLayoutParams();
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    // The horizontal position is not clamped; docking on release brings the row
                    // back to an edge.
                    params.leftMargin = mStartLeft + (int) dx;
                    // Clamped between 0 and parent height minus row height. Example: parent 1080,
                    // row 120, start 900, finger +100 gives min(960, 1000) = 960.
                    mTop = Math.max(0, Math.min(parent.getHeight() - mRootView.getHeight(), mStartTop + (int) dy));
                    params.topMargin = mTop;
                    mRootView.setLayoutParams(params);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mBallImg.setImageResource(getDrawable("ld_float_view_icon_default"));
                    if (mDragging) {
                        View root = (View) mRootView.getParent();
                        // Picks the edge by the row's centre. Example: left 500 and width 120 in a
                        // 1080-wide parent puts the centre at 560, which is not below 540, so the
                        // row docks right.
                        mIsLeft = mRootView.getLeft() + mRootView.getWidth() / 2 < root.getWidth() / 2;
                        dock();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Only an ACTION_UP without dragging counts as a click; a cancelled touch
                        // never clicks.
                        v.performClick();
                    }
                    // Every release or cancel restarts the countdown, whether or not the row was
                    // dragged.
                    scheduleSmall();
                    return true;
            }
            return false;
        }
    }
}
