/*
 * Encrypts text with RSA under a public key built into the code and returns the result as Base64.
 * encrypt2 parses the key with parsePublicKey, then encrypts the UTF-8 bytes chunk by chunk.
 */
package com.solvetra.data_collector_common;

import android.util.Base64;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncrypt {

    public static String encrypt2(String raw) {
        try {
            PublicKey publicKey = parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAquNQRl7QuwCGjjFuBCXdrw4PZK7c/yXEwuy8/mQJKZO79MYW6WOh6Mt/1liHcLPU77oPf4Rv4RGbEOiwYEUIdZ4nzXJNs4icFY2CVk9inKxBBPfijkV08PYsDHkOwxz6aSAkHMM4FGyZ3lWeqZd1VkQ1D3Ga/lK3sPEdaxFqVF4o53zzZRNq84nHIXnvAbP1trEithE4IqpvkEDOBe793mRm2bAF6KeDs0Yw+YdkMlMTCuvZVdj7GSAk9YyKYD6KuBknUjRaC6+uGoiIS0SCd2Z4Mx1kMXktAz4+psT4kspJBSaxt5XwsIVCb78VDFNXdVyLDaOtbJQTfLRuQw2hbQIDAQAB");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] source = raw.getBytes("UTF-8");
            // 245 is the 256-byte RSA block minus the 11 bytes PKCS#1 v1.5 padding takes; e.g. 500
            // bytes give chunks of 245, 245 and 10, and 768 encrypted bytes.
            int blocks = (int)Math.ceil(source.length / 245.0);
            // 分段加密
            byte[] encoded = new byte[256 * blocks];
            int encoded_len = 0;
            for (int i = 0; i < blocks; ++i) {
                int cur_blocks_len = (source.length - (i * 245)) > 245 ? 245 : (source.length - (i * 245));
                // doFinal resets the cipher after each chunk, so one instance encrypts them all;
                // each result is appended at encoded_len.
                encoded_len += cipher.doFinal(source, i * 245, cur_blocks_len, encoded, encoded_len);
                Log.d("RsaEncrypt", "encrypt current write_len=" + encoded_len);
            }
            // Base64.DEFAULT inserts line breaks into long output.
            String result = new String(Base64.encode(encoded, 0, encoded_len, Base64.DEFAULT), "UTF-8");
            return result;
        } catch (Exception e) {
            SentryLogcatAdapter.e("RsaEncrypt", "encrypt() failed:", e);
            return "";
        }
    }

    public static PublicKey parsePublicKey(String key) {
        PublicKey publicKey = null;
        try {
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            /* 生成公钥对象 */
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            publicKey = keyFactory.generatePublic(x509KeySpec);
        } catch (Exception e) {
            SentryLogcatAdapter.e("RsaEncrypt", "getPublicKey():", e);
        }
        return publicKey;
    }
}
