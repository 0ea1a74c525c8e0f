/*
 * Forwards soft keyboard visibility to the payment page by calling keyboardPopup with the keyboard
 * height, or with 0 when the keyboard hides; for example, a height of 320 becomes
 * keyboardPopup(320).
 */
package com.ld.sdk.charge.ui;

import com.ld.sdk.charge.util.KeyboardListener;

// 键盘状态监听
class DialogKeyboardListener implements KeyboardListener {
    final PayDialog dialog;
    DialogKeyboardListener(PayDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        this.dialog.callJs("keyboardPopup("+ keyboardHeight +")");
    }

    @Override
    public void onKeyboardHidden() {
        this.dialog.callJs("keyboardPopup(0)");
    }
}
