/*
 * Wraps AES.Encrypt and AES.Decrypt with the class's fixed key and turns both a null result and
 * any exception into an empty string, so an empty result is how callers see a failure.
 */
package com.ld.sdk.account.utils;

/**
 * 本地保存的账号数据的加解密（AES/CBC，密钥为本SDK自有的固定值）
 */
public class AesUtil {
    private static final String KEY = "ldsdk.local.data";

    /**
     * 加密，失败返回空字符串
     */
    public String getEncString(String str) {
        try {
            String enc = AES.Encrypt(str, KEY);
            return enc == null ? "" : enc;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 解密，失败返回空字符串
     */
    public String getDesString(String str) {
        try {
            String des = AES.Decrypt(str, KEY);
            return des == null ? "" : des;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
