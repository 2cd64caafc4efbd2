/*
 * Decrypts text through the native method and strips trailing padding from the result. decrypt
 * runs synchronously and maps empty input or an encoding failure to "error". DecryptThread does
 * the same work off the calling thread and hands the text to its CallBack. The native library is
 * loaded when the class is first initialized.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.text.TextUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.UnsupportedEncodingException;

public class Wcc {
	
	/**
	 * 解密结果回调
	 */
	public static interface CallBack {
		public void onResult(String text);
	}
	
	public static String decrypt(final Context context, final String text) {
		if(TextUtils.isEmpty(text)){
			return "error";
		}
		
		try {
			String decryptedText = decryptAndUnpad(context, text);
			return decryptedText;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "error";
	}
	
	static String decryptAndUnpad(Context context, String text) throws UnsupportedEncodingException {
		long start = System.currentTimeMillis();
		String result = getStringByNative(context, text);
		SentryLogcatAdapter.d("Wcc","decrypt：" + (System.currentTimeMillis()-start));
		byte[] bytes = result.getBytes();
		// The last byte is read as the padding length. When it is 1 to 16, smaller than the data
		// length, and each of the preceding length-1 bytes equals it, that many bytes are cut;
		// e.g. a result ending in three bytes of value 3 loses those three. Otherwise the whole
		// text is kept.
		byte pad_size = bytes[bytes.length-1];
		
        // remove the padding length
        if (pad_size > 0 && pad_size <= 16 && pad_size < bytes.length) {
    	    int i = 1;
    	    for (i = 1; i < pad_size; i++){
    	        if (pad_size != bytes[bytes.length-i-1]){
    	            break;
    	        }
    	    }
    	    if (i == pad_size){
                String decryptedText = new String(bytes, 0, bytes.length-pad_size, "UTF-8");
                return decryptedText;
    	    }
    	}
        String decryptedText = new String(bytes, "UTF-8");
        return decryptedText;
	}
	
	private static native String getStringByNative(Context context, String encryptedText);
	
	static {
		System.loadLibrary("cdd");
	}

	static class DecryptThread extends Thread {
		Context context;
		String text;
		Wcc.CallBack callBack;

		@Override
		public void run() {
			try {
				String decryptedText = Wcc.decryptAndUnpad(context, text);
				// The callback runs on this worker thread, not on the thread that started it.
				this.callBack.onResult(decryptedText);
			} catch (UnsupportedEncodingException e) {
				this.callBack.onResult("error");
				e.printStackTrace();
			}
		}
	}
}
