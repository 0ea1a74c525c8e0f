/*
 * A holder for one snapshot of the switch's look. The animators blend between two such snapshots
 * and write the result into a third.
 */
package com.ld.sdk.charge.ui;

/**
 * View状态封装
 */
class SwitchViewState {
    /**
     * 开关位置
     */
    float position;
    /**
     * view背景色
     */
    int bgColor;
    /**
     * 选中线颜色
     */
    int checkLineColor;
    /**
     * view背景圆角
     */
    float radius;

    /**
     * 拷贝
     *
     * @param state 拷贝的值对象
     */
    final void copyFrom(SwitchViewState state) {
        // Copies all four fields by value, so the target can change later without affecting the
        // source.
        this.position = state.position;
        this.bgColor = state.bgColor;
        this.checkLineColor = state.checkLineColor;
        this.radius = state.radius;
    }

}
