/*
 * On every animation frame, writes an interpolated look into the button's viewState and requests a
 * redraw. States 1, 3 and 4 blend each field between beforeState and afterState by the animated
 * value. State 5 moves only the position and derives the colors and radius from how far along the
 * track the knob sits.
 */
package com.ld.sdk.charge.ui;

import android.animation.ValueAnimator;

class SwitchAnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final SwitchButton button;
    SwitchAnimUpdateListener(SwitchButton button){
        this.button = button;
    }
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values, or this cast fails.
        float animatedFraction = (Float) valueAnimator.getAnimatedValue();
        int animateState = this.button.animateState;
        if (animateState != 1 && animateState != 3 && animateState != 4) {
            if (animateState == 5) {
                this.button.viewState.position = this.button.beforeState.position + ((this.button.afterState.position - this.button.beforeState.position) * animatedFraction);
                // This is the fraction of the track covered: buttonMinX gives 0 and buttonMaxX
                // gives 1. For example, with min 10, max 50 and position 30 the fraction is 0.5.
                // The background is then halfway between the unchecked and checked colors, and the
                // radius is half the view radius.
                float drawState = (this.button.viewState.position - this.button.buttonMinX) / (this.button.buttonMaxX - this.button.buttonMinX);
                this.button.viewState.bgColor = (int) this.button.argbEvaluator.evaluate(drawState, this.button.uncheckColor, this.button.checkedColor);
                this.button.viewState.radius = this.button.viewRadius * drawState;
                this.button.viewState.checkLineColor = (int) this.button.argbEvaluator.evaluate(drawState, 0, this.button.checkLineColor);
            }
        } else {
            // Each field is a linear blend; for example, a before radius of 0, an after radius of
            // 20 and a fraction of 0.25 give a radius of 5.
            this.button.viewState.checkLineColor = (int) this.button.argbEvaluator.evaluate(animatedFraction, this.button.beforeState.checkLineColor, this.button.afterState.checkLineColor);
            this.button.viewState.radius = this.button.beforeState.radius + ((this.button.afterState.radius - this.button.beforeState.radius) * animatedFraction);
            // In state 1 the knob stays where it is, and only the colors and radius animate.
            if (this.button.animateState != 1) {
                this.button.viewState.position = this.button.beforeState.position + ((this.button.afterState.position - this.button.beforeState.position) * animatedFraction);
            }
            this.button.viewState.bgColor = (int) this.button.argbEvaluator.evaluate(animatedFraction, this.button.beforeState.bgColor, this.button.afterState.bgColor);
        }
        this.button.postInvalidate();
    }
}
