/*
 * Settles the switch button after each animation ends, based on its animateState. State 1 moves to
 * 2. States 3, 4 and 5 return to 0, and state 5 first flips isChecked. States 4 and 5 also notify
 * listeners through broadcastEvent, while state 3 only redraws. Other states are left unchanged.
 */
package com.ld.sdk.charge.ui;

import android.animation.Animator;

class SwitchAnimListener implements Animator.AnimatorListener {
    final SwitchButton button;
    SwitchAnimListener(SwitchButton button){
        this.button = button;
    }
    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        int animateState = this.button.animateState;
        if (animateState != 1) {
            if (animateState != 3) {
                if (animateState != 4) {
                    if (animateState == 5) {
                        // The checked flag flips only after the slide has finished, so the
                        // broadcast below reports the final value.
                        this.button.isChecked = !this.button.isChecked;
                        this.button.animateState = 0;
                        this.button.postInvalidate();
                        this.button.broadcastEvent();
                    }
                } else {
                    this.button.animateState = 0;
                    this.button.postInvalidate();
                    this.button.broadcastEvent();
                }
            } else {
                this.button.animateState = 0;
                this.button.postInvalidate();
            }
        } else {
            // State 1 ends in state 2 with the radius fixed at the full view radius and a check
            // line color of 0.
            this.button.animateState = 2;
            this.button.viewState.checkLineColor = 0;
            this.button.viewState.radius = this.button.viewRadius;
            this.button.postInvalidate();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
