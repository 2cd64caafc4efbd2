package com.pelravo.js_view_app.util;

import android.os.Bundle;
import android.util.Log;

import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import java.util.ArrayList;

/**
 * Reads a mini app's script header: its leading comment lines "// @Key value" name the app
 * (AppName, AppTitle, AppVersion, AppIcon, AppRectIcon) and its signers (Signature, repeated).
 */
public class JsFileHeaderProc {
    /**
     * @param out gets the app's names
     * @return the signers' public keys
     */
    public static ArrayList<String> getRemotePublicKeys(String url, Bundle out) {
        ArrayList<String> keys = new ArrayList<>();
        String text;
        try {
            text = JSViewHttpRequester.fetchText(url);
        } catch (Exception e) {
            Log.e("JsFileHeaderProc", "read header failed " + url, e);
            return keys;
        }
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.startsWith("//")) {
                break;
            }
            line = line.substring(2).trim();
            if (!line.startsWith("@")) {
                continue;
            }
            int sp = line.indexOf(' ');
            if (sp < 0) {
                continue;
            }
            String key = line.substring(1, sp);
            String value = line.substring(sp + 1).trim();
            if ("Signature".equals(key)) {
                keys.add(value);
            } else {
                out.putString(key, value);
            }
        }
        return keys;
    }
}
