/*
 * Exposes named SharedPreferences files, stored as "sp_SharedData_"+name, to other processes
 * through content URIs on the authority package name + ".sp.SharedDataProvider". Path segment 1
 * names the file and segment 3 the key. Delete clears a file or removes one key, insert and update
 * store a string from the "value" column, query lists entries as key/value rows, and getType
 * returns one stored string. Every entry point holds one static lock, which also guards the
 * preferences cache, and writes commit synchronously before notifying observers.
 */
package com.pelravo.js_view_app.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.sentry.android.core.performance.AppStartMetrics;

import java.util.Map;

public class SharedDataProvider extends ContentProvider {

    private Context context;
    private static UriMatcher uriMatcher;
    private SharedPreferences preferences = null;
    private String currentName = null;

    /**
     * Caches the last file opened. The != test compares references, so an equal name in a new
     * String object just reopens the same file.
     */
    private SharedPreferences getPreferences(final String name){
        if( name != currentName ){
            currentName = name;
            preferences = context.getSharedPreferences("sp_SharedData_"+name, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    private final static int URI_TYPE_SHAREDPREFERENCE_ALL = 110;
    private final static int URI_TYPE_SHAREDPREFERENCE_ONE = 120;
    private static Object lock = new Object();

    /**
     * 启动时创建URI匹配器
     */
    private void buildUriMatcher(){
        // The matcher is static but rebuilt by each instance's onCreate. Verbs map only to ALL or
        // ONE, so the handlers check segment counts rather than the verb.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String host = context.getPackageName() + ".sp.SharedDataProvider";

        uriMatcher.addURI(host, "sp", URI_TYPE_SHAREDPREFERENCE_ALL);                   /* 普通sp */
        uriMatcher.addURI(host, "sp/*/queryall", URI_TYPE_SHAREDPREFERENCE_ALL);        /* 普通sp */
        uriMatcher.addURI(host, "sp/*/clear", URI_TYPE_SHAREDPREFERENCE_ALL);           /* 普通sp */
        uriMatcher.addURI(host, "sp/*/query/*", URI_TYPE_SHAREDPREFERENCE_ONE);         /* 普通sp */
        uriMatcher.addURI(host, "sp/*/del/*", URI_TYPE_SHAREDPREFERENCE_ONE);           /* 普通sp */
        uriMatcher.addURI(host, "sp/*/insert/*/*", URI_TYPE_SHAREDPREFERENCE_ONE);      /* 普通sp */

    }

    /**
     * 远程调用删除插入后触发系统通知
     * @param uri
     */
    private void notifyUriChanged(Uri uri){
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (lock) {
            final int uriType = uriMatcher.match(uri);
            if (uriType == URI_TYPE_SHAREDPREFERENCE_ALL) {

                // eg. sp/test/clear
                if (uri.getPathSegments().size() < 3) {
                    return 0;
                }

                int remSize = 0;
                final String name = uri.getPathSegments().get(1);
                final SharedPreferences preferences = getPreferences(name);
                // Counts entries before clearing, so the return value is the number removed.
                remSize = preferences.getAll().size();
                preferences.edit().clear().commit();
                notifyUriChanged(uri);
                return remSize;
            } else if ( uriType == URI_TYPE_SHAREDPREFERENCE_ONE ) {
                // Any ONE URI with four or more segments deletes the key in segment 3, query and
                // insert forms included. Observers are notified even when the key was absent and 0
                // is returned.
                int effect = 0;

                // eg. sp/test/del/keyname
                if (uri.getPathSegments().size() < 4) {
                    return effect;
                }

                final String name = uri.getPathSegments().get(1);
                final SharedPreferences preferences = getPreferences(name);
                final String key = uri.getPathSegments().get(3);

                if (preferences.contains(key)) {
                    preferences.edit().remove(key).commit();
                    effect = 1;
                }
                notifyUriChanged(uri);
                return effect;
            }
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        synchronized (lock) {
            final int uriType = uriMatcher.match(uri);
            // Serves as a single-value read: sp/test/query/keyname returns the String under
            // keyname, or null when it is absent.
            if (uriType == URI_TYPE_SHAREDPREFERENCE_ONE) {

                // eg. sp/test/query/keyname
                if (uri.getPathSegments().size() < 4) {
                    return null;
                }

                final String name = uri.getPathSegments().get(1);
                final SharedPreferences preferences = getPreferences(name);
                final String key = uri.getPathSegments().get(3);

                return preferences.getString(key, null);
            }
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (lock) {
            final int uriType = uriMatcher.match(uri);
            // The fifth segment must be present but is not read; the value comes from the "value"
            // entry. E.g. sp/test/insert/k/x with value "y" stores k = "y", and the method returns
            // null.
            if (uriType == URI_TYPE_SHAREDPREFERENCE_ONE) {
                // eg. sp/test/insert/keyname/keyvalue
                if (uri.getPathSegments().size() < 5) {
                    return null;
                }

                final String name = uri.getPathSegments().get(1);
                final SharedPreferences preferences = getPreferences(name);
                final String key = uri.getPathSegments().get(3);
                final String value = values.getAsString("value");

                preferences.edit().putString(key, value).commit();
                notifyUriChanged(uri);
                return null;
            }
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Reports the start and end of provider creation to Sentry's app start metrics. The
        // context must be set before buildUriMatcher reads the package name.
        AppStartMetrics.onContentProviderCreate(this);
        context = getContext();
        buildUriMatcher();
        AppStartMetrics.onContentProviderPostCreate(this);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (lock) {

            final int uriType = uriMatcher.match(uri);
            // Both sp/test/queryall and sp/test/clear list the file here. Each row holds a key and
            // its value as stored, so values that are not strings pass through with their own
            // types.
            if (uriType == URI_TYPE_SHAREDPREFERENCE_ALL) {
                // 查询整个SharedPreferences
                // eg. sp/test/queryall

                if (uri.getPathSegments().size() < 2) {
                    return null;
                }

                final String name = uri.getPathSegments().get(1);
                final SharedPreferences preferences = getPreferences(name);
                final Map<String,?> map = preferences.getAll();

                if (map != null) {

                    MatrixCursor cursor = null;

                    String[] columns = new String[] {
                            "key",
                            "value"
                    };
                    cursor = new MatrixCursor(columns);
                    // 列值
                    for (String key : map.keySet()) {
                        Object[] columnValues = new Object[] {
                                key,
                                map.get(key)
                        };
                        cursor.addRow(columnValues);
                    }
                    return cursor;
                }
            }
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stores through insert and always reports 0 rows.
        insert(uri, values);
        return 0;
    }
}
