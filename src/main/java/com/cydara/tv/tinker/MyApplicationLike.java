/*
 * Tinker application delegate that prepares the process when the base context is attached. It
 * first repairs the native library search path on Android 4.4, then initializes DomainDeclare and
 * installs Tinker, in that order. The METV setup is deferred to onCreate, where the application
 * context is passed in.
 */
package com.cydara.tv.tinker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;

import com.cydara.tv.METV;
import com.cydara.util.Utils;
import com.tencent.tinker.entry.DefaultApplicationLike;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyApplicationLike extends DefaultApplicationLike {
    private static final String TAG = "MyApplicationLike";

    public MyApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Runs before DomainDeclare.init and the Tinker install, so the class loader's library
        // directories are already adjusted when those steps execute.
        android19SoDirFix(base);
        DomainDeclare.init(base);
        TinkerManager.installTinker(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        METV.init(getApplication().getApplicationContext());
    }

    /**
     * Android 4.4的so路径修复
     */
    private void android19SoDirFix(Context base) {
        // Applies only when the API level is exactly 19; every other level skips the whole repair.
        if (Build.VERSION.SDK_INT == 19) {
            try {
                ClassLoader classLoader = base.getClassLoader();
                //获取BaseDexClassLoader : pathList
                Field pathListField = Utils.findField(classLoader, "pathList");
                // Reads the private path list object and then its File array of native library
                // directories through reflection.
                Object pathList = pathListField.get(classLoader);
                //获取PathList: File[] nativeLibraryDirectories
                Field nativeLibraryDirectoriesField = Utils.findField(pathList, "nativeLibraryDirectories");
                File[] nativeLibraryDirectories = (File[]) nativeLibraryDirectoriesField.get(pathList);
                // If any existing directory path contains the package name, the list is left
                // untouched.
                for (File path : nativeLibraryDirectories) {
                    Log.d("metv", "path:" + path.getPath());
                    if (path.getPath().contains(base.getPackageName())) {
                        //path is ok;
                        return;
                    }
                }
                Log.w("metv", "so dir undefine! need fix");
                //path not ok;
                File libDir1 = new File("/data/app-lib/" + base.getPackageName() + "-1");
                File libDir2 = new File("/data/app-lib/" + base.getPackageName() + "-2");
                List<File> libDirs = new ArrayList<>(nativeLibraryDirectories.length + 1);
                //初始化libDirs
                libDirs.add(libDir1);
                libDirs.add(libDir2);
                // The two candidates go first, followed by the original directories, so they are
                // searched before the existing entries.
                libDirs.addAll(Arrays.asList(nativeLibraryDirectories));
                //设置
                nativeLibraryDirectoriesField.set(pathList, libDirs.toArray(new File[0]));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
