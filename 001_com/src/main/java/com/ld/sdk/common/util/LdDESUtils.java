/*
 * Encrypts text with Triple DES under the static key and encodes the ciphertext as uppercase hex,
 * and decrypts such hex back to text under a key the caller passes in. byte2hex and hex2byte are
 * the hex codec both directions share, and both cipher methods return null instead of throwing
 * when any step fails.
 */
package com.ld.sdk.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Desc 数据加密工具类
 * ---------------------------
 */
public class LdDESUtils {
    /**
     * Public and mutable, and read again on every encrypt call, so changing it affects all later
     * encryptions; its bytes are taken with the platform default charset.
     */
    public static String SecretKey="YOUR_24_CHAR_DESEDE_KEY_";

    // 加密
    public static String encrypt(String src) {
        // Stays null if any step below throws, so callers must null-check the result.
        String strRes=null;

        SecretKeySpec keySpec = new SecretKeySpec(SecretKey.getBytes(), "DESede");
        try {
            // 加密
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            // Plaintext bytes use the default charset, so decrypt must run under a matching
            // default to restore non-ASCII text unchanged.
            byte[] bytes=cipher.doFinal(src.getBytes());
            strRes=byte2hex(bytes);
        } catch (java.lang.Exception e) {
            System.err.println("3DES加密失败！");
            e.printStackTrace();
        }
        return strRes;
    }

    // 解密
    public static String decrypt(String src,String key) {
        String strRes=null;
        // Uses the key argument rather than SecretKey; to undo encrypt, pass the same key string.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DESede");
        try {
            // 解密
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            // hex2byte returns null for malformed hex, which makes doFinal throw, so the catch
            // runs and null is returned.
            strRes = new String(cipher.doFinal(hex2byte(src)));
        } catch (java.lang.Exception e) {
            System.err.println("3DES解密失败！解密内容["+src+"]");
            e.printStackTrace();
        }
        return strRes;

    }
    /**
     * Each byte is masked with 0xFF to 0..255 and padded to two digits, e.g. -1 gives "ff" and 10
     * gives "a", padded to "0a"; the result is uppercased, two characters per byte.
     */
    public static String byte2hex(byte[] b) {
        String hs = "";
        String stmp = "";
        for (int i = 0; i < b.length; i++) {
            stmp = (Integer.toHexString(b[i] & 0XFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    /**
     * Inverse of byte2hex and case insensitive after trimming; null, blank, odd-length input or
     * any non-hex pair gives null, e.g. "0AFF" gives {10, -1}.
     */
    public static byte[] hex2byte(String hex) {
        if (hex == null)
            return null;
        hex = hex.trim();
        int len = hex.length();
        if (len == 0 || len % 2 == 1)
            return null;
        byte[] bs = new byte[len / 2];
        try {
            for (int i = 0; i < hex.length(); i += 2) {
                bs[i / 2] = (byte) Integer.decode("0x" + hex.substring(i, i + 2)).intValue();
            }
        } catch (Exception e) {
            return null;
        }
        return bs;
    }
}
