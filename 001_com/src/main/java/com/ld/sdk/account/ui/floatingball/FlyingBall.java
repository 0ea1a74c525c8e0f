/*
 * Wraps one lazily created FloatingBall behind a process-wide singleton, so callers can show,
 * shrink, hide and badge the ball without holding a reference to it. Callers reach it through
 * getInstance(), and init() must run before any display or badge call has an effect. destroy()
 * clears the ball and opens the init() path again.
 */
package com.ld.sdk.account.ui.floatingball;

import android.app.Activity;

public class FlyingBall {
    private static FlyingBall Instance;
    /**
     * Null until init() runs and set back to null by destroy(); the ball is built with the first
     * activity passed to init().
     */
    private FloatingBall Ball = null;

    private FlyingBall() {
    }

    public static FlyingBall getInstance() {
        if (Instance == null) {
            synchronized (FlyingBall.class) {
                Instance = new FlyingBall();
            }
        }
        return Instance;
    }

    /**
     * Creates the ball only once. Later calls with another activity are ignored until destroy().
     */
    public void init(Activity activity) {
        if (Ball == null) {
            Ball = new FloatingBall(activity);
        }
    }

    public void displayFull(Activity activity) {
        if (Ball != null) {
            Ball.displayFull(activity);
        }
    }

    public void displaySmall() {
        if (Ball != null) {
            Ball.displaySmall();
        }
    }

    /**
     * Also hides the red dot.
     */
    public void disappear() {
        if (Ball != null) {
            Ball.disappear();
            Ball.hideRedDot();
        }
    }

    /**
     * Clears the ball so the next init() builds a new one. Every method here does nothing while no
     * ball exists.
     */
    public void destroy() {
        if (Ball != null) {
            Ball.destroy();
            Ball = null;
        }
    }

    public void displayRedDot() {
        if (Ball != null) {
            Ball.displayRedDot();
        }
    }

    public void hideRedDot() {
        if (Ball != null) {
            Ball.hideRedDot();
        }
    }

    public void showCouponTips(String text) {
        if (Ball != null) {
            Ball.showCouponTips(text);
        }
    }

}
