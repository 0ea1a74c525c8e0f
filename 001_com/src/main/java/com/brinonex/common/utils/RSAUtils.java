/*
 * Decrypts one RSA block with a private key given as PKCS#8 bytes.
 */
package com.brinonex.common.utils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    /**
     * 用私钥（PKCS#8）解密
     */
    public static byte[] decryptByPrivateKey(byte[] data, byte[] key) throws Exception {
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        // Uses PKCS#1 v1.5 padding, so data must be one key-sized block; a wrong key or bad
        // padding makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
