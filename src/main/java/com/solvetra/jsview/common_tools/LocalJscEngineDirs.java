package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.io.File;

/**
 * Local folder of one V8 engine revision (<root>/<revision>), shared by the cores that use it;
 * ready once commit() wrote its "DONE" mark.
 */
public class LocalJscEngineDirs {
    private static String rootDir = null;

    private final String dir;

    public LocalJscEngineDirs(Context context, String revision) {
        ensureRootDir(context);
        dir = rootDir + "/" + revision;
    }

    static void ensureRootDir(Context context) {
        if (rootDir == null) {
            rootDir = context.getFilesDir() + "/jsview/engines";
        }
        FileUtils.makeDirs(rootDir);
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static boolean isReady(Context context, String revision) {
        ensureRootDir(context);
        return new File(rootDir + "/" + revision, "DONE").exists();
    }

    public void setupFrom(String srcDir) {
        clear(false);
        LocalCoreDirs.copyDir(srcDir, dir);
    }

    public void clear(boolean keepDir) {
        FileUtils.deleteTree(new File(dir));
        if (!keepDir) {
            FileUtils.makeDirs(dir);
        }
    }

    public String getDir() {
        return dir;
    }

    public void commit(boolean shared) {
        FileUtils.writeText(dir + "/DONE", shared ? "shared" : "local");
    }
}
