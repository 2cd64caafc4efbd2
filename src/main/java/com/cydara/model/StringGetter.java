/*
 * Base for loaders that fetch a string and keep it in preferences. A subclass supplies the
 * preferences, the key and the handling of loaded data; DataCallback persists any non-empty result
 * under the key plus ":data" before passing it on, and passes null on failure.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cydara.util.http.ReqCallBack;

public abstract class StringGetter {
    protected Context context;
    protected SharedPreferences prefs;

    public StringGetter(Context context) {
        this.context = context;
        // createPreferences runs inside this constructor, before a subclass's own field
        // initializers, so an override must not rely on them.
        prefs = createPreferences(context);
    }

    final void saveData(String data) {
        prefs.edit().putString(getKey() + ":data", data).apply();
    }

    protected abstract String getKey();
    protected abstract SharedPreferences createPreferences(Context context);
    protected abstract void onDataLoaded(String data);

    static class DataCallback implements ReqCallBack<String> {
        StringGetter owner;

        @Override
        public void onSuccess(String data) {
            // Null or empty data is not stored, so the last saved value is kept, but onDataLoaded
            // is still called with it.
            if (!TextUtils.isEmpty(data)) {
                owner.saveData(data);
            }
            owner.onDataLoaded(data);
        }

        @Override
        public void onFail(Exception e) {
            owner.onDataLoaded(null);
        }
    }
}
