/*
 * Decrypts Base64 ciphertext with an RSA public key given as Base64 X.509 bytes, in 256-byte
 * PKCS#1 blocks whose plaintexts are joined and read as UTF-8. Any failure is logged through
 * Sentry and yields an empty string.
 */
package com.pelravo.js_view_app.util;

import android.util.Base64;

import io.sentry.android.core.SentryLogcatAdapter;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

// 使用公钥进行分块rsa解密
public class RsaDecryptPublic {
    public static String decrypt2(String privateKey, String cipherText) {

        PublicKey pubKey = null;

        try
        {
            // 获取公钥
            pubKey = getPublicKey2(privateKey);

            // 获取cipher
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pubKey);

            byte[] bytes = Base64.decode(cipherText, Base64.DEFAULT);

            // Example: 512 decoded bytes give 2 blocks and a 512-byte buffer, which is enough
            // because each padded block decrypts to fewer than 256 bytes. The decoded length must
            // be a multiple of 256, or the last doFinal reads past the input and "" is returned.
            int blockCount = (int) Math.ceil(bytes.length / 256.0);
            int totalLength = blockCount * 256;

            byte[] buffer = new byte[totalLength];

            int writePos = 0;
            for (int i = 0; i < blockCount; i++) {
                writePos += cipher.doFinal(bytes, 256 * i, 256, buffer, writePos);
            }

            return new String(buffer, 0, writePos, "UTF-8");
        }
        catch (Exception e)
        {
            SentryLogcatAdapter.e("RsaDecrypt", "--decrypt():", e);
        }

        return "";
    }

    /**
     * 将Base64编码的X.509公钥转换为PublicKey
     */
    public static PublicKey getPublicKey2(String pubKey) {

        try {
            byte keybytes[] = Base64.decode(pubKey, Base64.DEFAULT);
            X509EncodedKeySpec keyspec = new X509EncodedKeySpec(keybytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keyspec);

        } catch (Exception e) {
            SentryLogcatAdapter.e("RsaDecrypt", "getPublicKey():", e);
        }
        return null;
    }
}
