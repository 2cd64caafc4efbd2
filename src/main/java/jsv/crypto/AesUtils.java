/*
 * Turns strings into unwrapped Base64 AES ciphertext and back, with the key built from a
 * passphrase's UTF-8 bytes; both directions return null instead of throwing when anything fails.
 */
package jsv.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils
{
  public static String decrypt(String encoded, String key)
  {
    try
    {
      byte[] encrypted = Base64.decode(encoded, 2);
      SecretKeySpec keySpec = createKey(key);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      // Mode 2 is Cipher.DECRYPT_MODE, and Base64 flag 2 above is NO_WRAP, matching what encrypt
      // writes; a wrong key or damaged input fails inside doFinal and ends in null.
      cipher.init(2, keySpec);
      byte[] decrypted = cipher.doFinal(encrypted);
      String str = new String(decrypted, "UTF-8");
      return str;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  private static SecretKeySpec createKey(String key)
  {
    try
    {
      // The UTF-8 byte count of the key must be 16, 24 or 32, otherwise cipher.init rejects it and
      // the caller returns null.
      SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
      return keySpec;
    }
    catch (UnsupportedEncodingException e)
    {
      Log.e("AESUtils", "createKey error:", e);
    }
    return null;
  }

  public static String encrypt(String plain, String key)
  {
    try
    {
      SecretKeySpec keySpec = createKey(key);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      // Mode 1 is Cipher.ENCRYPT_MODE; flag 2 below is NO_WRAP, so the result has no line breaks.
      cipher.init(1, keySpec);
      byte[] plainBytes = plain.getBytes("UTF-8");
      byte[] encrypted = cipher.doFinal(plainBytes);
      String str = Base64.encodeToString(encrypted, 2);
      return str;
    }
    catch (Exception e)
    {
      Log.e("AESUtils", "encrypt error:", e);
      e.printStackTrace();
    }
    return null;
  }
}
