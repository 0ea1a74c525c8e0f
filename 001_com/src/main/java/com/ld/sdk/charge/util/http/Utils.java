/*
 * Only forwards isYunPhone to LdUtils.
 */
package com.ld.sdk.charge.util.http;

import com.ld.sdk.common.util.LdUtils;

public class Utils {

    public static boolean isYunPhone() {
        return LdUtils.isYunPhone();
    }
}
