/*
 * A callback on the switch button that receives the button and its new checked state after a
 * change.
 */
package com.ld.sdk.charge.ui;

public interface SwitchCheckedListener {
    /**
     * 状态变换回调
     *
     * @param isChecked 当前状态
     */
    void onCheckedChanged(SwitchButton view, boolean isChecked);
}
