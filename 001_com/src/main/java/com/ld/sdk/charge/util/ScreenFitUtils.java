/*
 * Thin wrappers over LdUtils checks. isWeixinAvilible and isInstallAliPay count their package as
 * installed when LdUtils.AppCode gives a non-zero value for it.
 */
package com.ld.sdk.charge.util;

import android.content.Context;

import com.ld.sdk.common.util.LdUtils;

public class ScreenFitUtils {

    /**
     * Whether the LD player's library file is there (the LdUtils.isLdPlayer check): the dialogs
     * then take the emulator's widths and show the scan-to-phone QR code.
     */
    public static boolean isFileExists() {
        return LdUtils.isLdPlayer();
    }

    public static boolean isWeixinAvilible(Context context) {
        return LdUtils.AppCode(context, "com.tencent.mm") != 0;
    }

    public static boolean isInstallAliPay(Context context) {
        return LdUtils.AppCode(context, "com.eg.android.AlipayGphone") != 0;
    }
}
