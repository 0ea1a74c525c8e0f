/*
 * A Runnable that starts the pending drag handling only when the button is not animating;
 * otherwise it does nothing.
 */
package com.ld.sdk.charge.ui;

class SwitchDragTask implements Runnable {
    final SwitchButton button;
    SwitchDragTask(SwitchButton button){
        this.button = button;
    }
    @Override
    public void run() {
        if (!this.button.isInAnimating()) {
            this.button.pendingDragState();
        }
    }
}
