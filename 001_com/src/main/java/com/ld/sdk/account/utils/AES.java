package com.ld.sdk.account.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    public static String iv = "1234567890123456";

    public static String Encrypt(String sSrc, String sKey) throws Exception {
            if (sKey == null) {
                return null;
            }
            byte[] raw = sKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(AES.iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] srcStr = sSrc.getBytes();
            int oldLength = srcStr.length;
            int newLength = oldLength;
            // 补零到16字节的整数倍
            while (newLength % 16 != 0) {
                newLength++;
            }
            byte[] finalSourceStr = new byte[newLength];
            for (int i = 0; i < newLength; i++) {
                if (i < oldLength) {
                    finalSourceStr[i] = srcStr[i];
                } else {
                    finalSourceStr[i] = 0x00;
                }
            }

            byte[] encrypted = cipher.doFinal(finalSourceStr);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);

    }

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
            byte[] encrypted1 = Base64.decode(sSrc,Base64.NO_WRAP);
            byte[] original = cipher.doFinal(encrypted1);
            String originalString = new String(original);
            return originalString.trim();
        } catch (Exception e) {
        }
        return null;
    }
}
