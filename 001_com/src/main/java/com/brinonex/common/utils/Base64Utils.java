/*
 * Decodes Base64 text with Android's default flags, throwing on malformed input.
 */
package com.brinonex.common.utils;

import android.util.Base64;

public class Base64Utils {

    public static byte[] decodeFromString(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
