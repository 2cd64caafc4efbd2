package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class StringGetter {
    protected Context context;
    protected SharedPreferences prefs;

    /**
     * createPreferences is called from the constructor, before subclass fields are initialised.
     */
    public StringGetter(Context context) {
        this.context = context;
        prefs = createPreferences(context);
    }

    /**
     * Stores under the key "<getKey()>:data" in the preferences that the subclass supplies.
     */
    final void saveData(String data) {
        prefs.edit().putString(getKey() + ":data", data).apply();
    }

    protected abstract String getKey();
    protected abstract SharedPreferences createPreferences(Context context);
    protected abstract void onDataLoaded(String data);
}
