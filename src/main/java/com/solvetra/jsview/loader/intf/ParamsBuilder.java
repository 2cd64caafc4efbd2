package com.solvetra.jsview.loader.intf;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Packs call arguments for the loader service: argument i goes under the key "i".
 */
public class ParamsBuilder {
    @SuppressWarnings("unchecked")
    public static Bundle build(Object... args) {
        Bundle b = new Bundle();
        for (int i = 0; i < args.length; i++) {
            String key = "" + i;
            Object a = args[i];
            if (a instanceof String) {
                b.putString(key, (String) a);
            } else if (a instanceof Integer) {
                b.putInt(key, (Integer) a);
            } else if (a instanceof Float) {
                b.putFloat(key, (Float) a);
            } else if (a instanceof Boolean) {
                b.putBoolean(key, (Boolean) a);
            } else if (a instanceof Double) {
                b.putDouble(key, (Double) a);
            } else if (a instanceof Long) {
                b.putLong(key, (Long) a);
            } else if (a instanceof JSONArray) {
                b.putBundle(key, parseParams(a.toString()));
            } else if (a instanceof ArrayList) {
                b.putParcelableArrayList(key, (ArrayList<Bundle>) a);
            }
        }
        return b;
    }

    /**
     * Reads arguments written as a JSON array, e.g. ["a", 2, true]: element i goes under the key "i"
     * as build() puts it.
     */
    public static Bundle parseParams(String params) {
        try {
            JSONArray array = new JSONArray(params);
            Object[] args = new Object[array.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = array.get(i);
            }
            return build(args);
        } catch (JSONException e) {
            return new Bundle();
        }
    }
}
