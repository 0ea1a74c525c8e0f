/*
 * Callbacks the QR code dialog makes for its close and refresh buttons.
 */
package com.ld.sdk.charge;

public interface ScanQRCodeListener {
    /**
     * 关闭支付
     */
    void closePay();

    /**
     * 刷新二维码
     */
    void resetQRCode();
}
