/*
 * Application class whose attachBaseContext first may patch the class loader's native library
 * search path on Android 4.4, then initializes domains and MultiDex. onCreate runs METV.init
 * between Sentry's app-start markers.
 */
package com.cydara.tv;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;

import cn.seldanix.live_utils.DomainDeclare;

import com.cydara.util.Utils;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.android.core.performance.AppStartMetrics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppContext extends Application {
    /**
     * On API 19 only, reads the class loader's pathList.nativeLibraryDirectories by reflection. If
     * no entry contains the package name, it prepends /data/app-lib/<package>-1 and -2 so those
     * are searched first. Any failure is printed and ignored.
     */
    private void fixNativeLibraryDirs(Context context) {
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT)
            return;

        try{
            ClassLoader classLoader = context.getClassLoader();
            Field pathListField = Utils.findField(classLoader, "pathList");
            Object dexPathList = pathListField.get(classLoader);
            Field nativeLibraryDirectoriesField = Utils.findField(dexPathList, "nativeLibraryDirectories");
            File[] nativeLibraryDirectoriesFiles = (File[]) nativeLibraryDirectoriesField.get(dexPathList);
            for(File file: nativeLibraryDirectoriesFiles) {
                Log.d("metv", "path:" + file.getPath());
                // One matching directory means the path already covers this package, so nothing is
                // changed.
                if(file.getPath().contains(context.getPackageName())) {
                    return;
                }
            }
            SentryLogcatAdapter.w("metv","so dir undefine! need fix");

            final File dir1 = new File("/data/app-lib/" + context.getPackageName() + "-1");
            final File dir2 = new File("/data/app-lib/" + context.getPackageName() + "-2");
            List<File> list = new ArrayList<File>(1 + nativeLibraryDirectoriesFiles.length);
            list.add(dir1);
            list.add(dir2);
            list.addAll(Arrays.asList(nativeLibraryDirectoriesFiles));
            nativeLibraryDirectoriesFiles = list.toArray(new File[0]);
            nativeLibraryDirectoriesField.set(dexPathList, nativeLibraryDirectoriesFiles);

        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        fixNativeLibraryDirs(base);
        DomainDeclare.initDomain(base);
        // On platforms that need MultiDex, classes outside the primary dex file cannot load until
        // this call, so the steps above it can use only the primary dex.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // The two markers bracket super.onCreate and METV.init, so the measured application start
        // covers both.
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();
        METV.init(getApplicationContext());
        AppStartMetrics.onApplicationPostCreate(this);
    }
}
