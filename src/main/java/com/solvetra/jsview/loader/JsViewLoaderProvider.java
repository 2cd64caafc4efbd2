/*
 * Serves read-only file descriptors for content URIs that carry a local file path after the
 * package's share prefix. openFile strips that prefix, keeps the rest as an absolute path and
 * opens it only when the file exists and its canonical path lies under one of the allowed roots.
 * Every insert, update, delete and query call throws, so file opening is the only supported
 * operation.
 */
package com.solvetra.jsview.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class JsViewLoaderProvider extends ContentProvider {
    private Context context;

    @Override
    public boolean onCreate() {
        context = getContext();
        return true;
    }

    /**
     * Write and query operations are refused outright; callers can only open files.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String url = uri.toString();
        String prefix = "content://" + context.getPackageName() + ".shareJsvFile";
        String path = url.replaceAll(prefix, "");
        File file = new File(path);
        // A missing file and a file outside the allowed roots both end in FileNotFoundException
        // carrying the URI path.
        if (file.exists() && isInCoreFolders(file)) {
            Log.d("JsViewLoaderProvider", "open file...");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else {
            throw new FileNotFoundException(uri.getPath());
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks, so "/system/lib/../etc/x" resolves to
     * "/system/etc/x" and is rejected.
     */
    private boolean isInCoreFolders(File file) {
        // the folders that the loader hands out: CoreUpdater's core store and the built-in V8 folders
        String[] roots = { context.getApplicationInfo().dataDir + "/jsview-coreupdater",
                context.getApplicationInfo().nativeLibraryDir, "/system/lib" };
        try {
            String target = file.getCanonicalPath();
            for (String root : roots) {
                // Null roots are skipped, and the separator suffix means a root directory itself,
                // or a sibling sharing its name prefix, never matches.
                if (root != null && target.startsWith(new File(root).getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An I/O error while resolving paths counts as outside every root.
            return false;
        }
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same MIME type for every URI, whatever file it points to.
        return "application/pdf";
    }
}
