/*
 * One static check: true only for non-empty, all-digit text.
 */
package com.ld.sdk.account.api;

import android.text.TextUtils;

/**
 * 输入校验
 */
public class VerifyDesc {

    /**
     * 是否纯数字
     */
    public static boolean isNumeric(String str) {
        return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str);
    }
}
