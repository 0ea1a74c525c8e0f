/*
 * Encrypts and decrypts strings with AES in CBC mode, using the fixed iv and the key's bytes, and
 * encodes the ciphertext as Base64 with no line breaks. Plaintext is zero-filled to a multiple of
 * 16 bytes because the cipher adds no padding. Decrypt reverses this and trims the result. It
 * accepts only 16-character keys and returns null on any failure, while Encrypt lets exceptions
 * propagate.
 */
package com.ld.sdk.account.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    public static String iv = "1234567890123456";

    /**
     * Key bytes use the platform default charset, and a key whose byte length is not a valid AES
     * size makes init throw. Empty input yields an empty ciphertext and so "".
     */
    public static String Encrypt(String sSrc, String sKey) throws Exception {
            if (sKey == null) {
                return null;
            }
            byte[] raw = sKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(AES.iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] srcBytes = sSrc.getBytes();
            int oldLength = srcBytes.length;
            int newLength = oldLength;
            // 补零到16字节的整数倍
            while (newLength % 16 != 0) {
                newLength++;
            }
            byte[] padded = new byte[newLength];
            for (int i = 0; i < newLength; i++) {
                if (i < oldLength) {
                    padded[i] = srcBytes[i];
                } else {
                    padded[i] = 0x00;
                }
            }

            byte[] encrypted = cipher.doFinal(padded);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);

    }

    /**
     * The declared exception is never thrown, because everything is caught and turned into null.
     */
    public static String Decrypt(String sSrc, String sKey) throws Exception {
        try {
            if (sKey == null) {
                return null;
            }
            // 判断Key是否正确
            if (sKey.length() != 16) {
                return null;
            }
            byte[] raw = sKey.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            IvParameterSpec iv = new IvParameterSpec(AES.iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted = Base64.decode(sSrc,Base64.NO_WRAP);
            byte[] original = cipher.doFinal(encrypted);
            // trim removes the zero fill added by Encrypt, but also any leading or trailing
            // whitespace that was in the original text.
            return new String(original).trim();
        } catch (Exception e) {
        }
        return null;
    }
}
