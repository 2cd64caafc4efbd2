package cn.seldanix.live_utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Decrypts off the caller's thread. callBack receives the text, or "error", on this worker thread.
 */
class Wcc$1 extends Thread {
    Context context;
    String text;
    Wcc.CallBack callBack;

    @Override
    public void run() {
        try {
            String decryptedText = Wcc.decryptAndUnpad(context, text);
            this.callBack.onResult(decryptedText);
        } catch (UnsupportedEncodingException e) {
            this.callBack.onResult("error");
            e.printStackTrace();
        }
    }
}
