/*
 * Wraps an optional EmbeddedSdk class, found through the app's class loader, behind a process-wide
 * singleton that calls its getVersion and extractSdk by reflection. When the class or either
 * method is missing, both Method fields stay null, so version lookups give null and extraction
 * does nothing. The cached version lookup keeps the result in memory and in a marker file in the
 * files directory.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;

import java.io.File;
import java.lang.reflect.Method;

public class EmbeddedSdkProxy {

    private static EmbeddedSdkProxy instance = null;
    private Context context;

    private Method getVersionMethod = null;
    private Method extractMethod = null;
    private String cachedVersion = null;

    private EmbeddedSdkProxy(Context context) {
        this.context = context;
        try {
            Class<?> cls = context.getClassLoader().loadClass("com.solvetra.jsview.CoreEmbedded.EmbeddedSdk");
            getVersionMethod = cls.getDeclaredMethod("getVersion", Context.class);
            extractMethod = cls.getDeclaredMethod("extractSdk", Context.class, String.class, String.class);
        } catch (Exception e) {
            Log.d("EmbeddedSdkProxy", "No contain EmbeddedSdk");
            getVersionMethod = null;
            extractMethod = null;
        }
    }

    private static boolean isEmbeddedVersionFile(String p) {
        return p.startsWith("EmbeddedSdkVer_");
    }

    /**
     * The first caller's context is kept; later contexts are ignored.
     */
    public static synchronized EmbeddedSdkProxy getInstance(Context context) {
        if (instance == null) {
            instance = new EmbeddedSdkProxy(context);
        }
        return instance;
    }

    /**
     * The marker file name holds the app's versionCode and lastUpdateTime, so an install or update
     * changes the name and forces a fresh query. A missing, non-file or empty marker also forces
     * it, and if that query gives null nothing is cached, so the next call tries again.
     */
    private String resolveVersion() {
        if (this.cachedVersion != null) {
            return this.cachedVersion;
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            File fflag = new File(context.getFilesDir(), "EmbeddedSdkVer_" + info.versionCode + "_" + info.lastUpdateTime);
            if (!fflag.exists()
                    || !fflag.isFile()
                    || fflag.length() == 0) {
                // rebuild cache
                Log.d("EmbeddedSdkProxy", "Need renew Embedded sdk version");
                String version = invokeGetVersion();
                if (version != null) {
                    // remove version files of earlier installs
                    FileUtils.deleteFiles(context.getFilesDir().getAbsolutePath(), (p) -> isEmbeddedVersionFile(p));
                    FileUtils.writeFile(fflag.getAbsolutePath(), version);
                    cachedVersion = version;
                }
            } else {
                cachedVersion = FileUtils.readFile(fflag.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("EmbeddedSdkProxy", "Error: rebuildExpiredCache check failed,", e);
        }

        return this.cachedVersion;
    }

    private String invokeGetVersion() {
        if (this.getVersionMethod != null) {
            try {
                return (String) this.getVersionMethod.invoke(null, context);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy", "Error:", e);
            }
        }
        return null;
    }

    /**
     * With cache false this always calls into EmbeddedSdk and skips both caches.
     */
    public String getVersion(boolean cache) {
        if (cache) {
            return resolveVersion();
        }
        return this.invokeGetVersion();
    }

    public void extractSdk(String dir, String version) {
        if (this.extractMethod != null) {
            try {
                this.extractMethod.invoke(null, context, dir, version);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy", "Error:", e);
            }
        }
    }

    /**
     * Reports only whether getVersion was found, not extractSdk.
     */
    public boolean isAvailable() {
        return this.getVersionMethod != null;
    }
}
