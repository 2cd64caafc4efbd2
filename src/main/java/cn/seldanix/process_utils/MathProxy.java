/*
 * Static MD5 and checksum helpers: getFileMd5 streams a file through MessageDigest, and
 * checkMd5sum compares that result with an expected digest, while getMd5 hashes a string's bytes
 * and getCheckSum sums them. Both digest methods render the 16-byte result as 32 lowercase hex
 * characters and return the string "0" in place of a digest when hashing fails.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MathProxy {
	private static final String TAG = "MathProxy";
	
	/**
	 * Returns "0" for a missing path and also after any read or digest error; "0" can never equal
	 * a 32-character digest.
	 */
	public static String getFileMd5(String filename) {
		File file = new File(filename);
		  if (!file.exists()) {
			  SentryLogcatAdapter.d(TAG, "getFileMd5: file not existed.");			  
		    return "0";
		  }
		  String md5_code = null;
		  InputStream inputStream = null;
		  try {
			  inputStream = new BufferedInputStream(SentryFileInputStream.Factory.create(new FileInputStream(file), file));
			  MessageDigest digest = MessageDigest.getInstance("MD5");
			  // Reads in 64 KiB chunks; the loop ends when read returns -1 at end of file.
			  byte[] buffer = new byte[65536];
			  int read;
			  while ((read = inputStream.read(buffer)) > 0) {
				  digest.update(buffer, 0, read);
			  }
			  
			  byte[] md5sum = digest.digest();
			  final String hexdigit = "0123456789abcdef";
			  StringBuilder sbuf = new StringBuilder(md5sum.length * 2);
			    for (int i = 0; i < md5sum.length; i++) {
			      // Masking promotes the signed byte to an int before shifting, so negative bytes
			      // map correctly: byte 0xA3 gives high nibble 10, which is 'a', and low nibble 3,
			      // appending "a3".
			      sbuf.append(hexdigit.charAt((md5sum[i] & 0xf0) >> 4));
			      sbuf.append(hexdigit.charAt((md5sum[i] & 0x0f) >> 0));
			    }
			    
			    md5_code = sbuf.toString();
		  } catch (Exception e) {
			  SentryLogcatAdapter.d(TAG, "getFileMd5 got error");			  
		    md5_code = "0";
		  } finally {			  
			  try {
				  if (inputStream != null)
					  inputStream.close();
			  } catch (IOException e) {
				  SentryLogcatAdapter.d(TAG, "getFileMd5 close input failed");
			  }
		  }
		  Log.d(TAG, "getFileMd5(): file=" + filename + " md5_code=[" + md5_code  + "]");
		  return md5_code;
	}
	
	public static String getMd5(String string) {
		 String md5_code = null;
		  try {
			  MessageDigest digest = MessageDigest.getInstance("MD5");
			  // Uses the platform default charset, so the digest of non-ASCII text depends on that
			  // charset.
			  byte[] results = string.getBytes();
			  digest.update(results, 0, results.length);
			  
			  byte[] md5sum = digest.digest();
			  final String hexdigit = "0123456789abcdef";
			  StringBuilder sbuf = new StringBuilder(md5sum.length * 2);
			    for (int i = 0; i < md5sum.length; i++) {
			      sbuf.append(hexdigit.charAt((md5sum[i] & 0xf0) >> 4));
			      sbuf.append(hexdigit.charAt((md5sum[i] & 0x0f) >> 0));
			    }
			    md5_code = sbuf.toString();
		  } catch (Exception e) {
			  SentryLogcatAdapter.d(TAG, "getMd5 got error");
			  		    md5_code = "0";
		  } 
		  Log.d(TAG, "getMd5(): md5_code=[" + md5_code  + "]");
		  return md5_code;
	}
	
	/**
	 * Only the expected value is lowercased, which matches the lowercase hex from getFileMd5; a
	 * missing or unreadable file gives "0" and so false, and a null md5_sum throws
	 * NullPointerException.
	 */
	public static boolean checkMd5sum(String filename, String md5_sum) {
		String file_md5 = getFileMd5(filename);
		Log.d(TAG, "checkMd5sum(): file path=[" + filename + "] md5_code=[" + md5_sum + "] file_md5=[" +file_md5+"]" );
		return (file_md5.equals(md5_sum.toLowerCase()));
	}
	
	/**
	 * Sums signed bytes, so bytes at or above 0x80 subtract: "AB" gives 65 + 66 = 131, while null
	 * or a string with no bytes gives 0.
	 */
	public static int getCheckSum(String input) {
		int result = 0;
		if (input != null) {
			byte bytes[] = input.getBytes();
			for (int i = 0; i < bytes.length; i++) {
				result += bytes[i];
			}
		}
		return result;
	}
}
