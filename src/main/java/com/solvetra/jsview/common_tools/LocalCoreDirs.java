package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Local folders of one downloaded core revision: <root>/<revision>/{dex,odex,forge,js}; the V8
 * libraries live in a LocalJscEngineDirs folder named in the file "v8". A revision is ready once
 * commit() wrote its "DONE" mark; "usetime" holds when it was last used.
 */
public class LocalCoreDirs {
    private static final String TAG = "LocalCoreDirs";
    private static String rootDir = null;

    private final String dir;

    public LocalCoreDirs(Context context, String revision) {
        ensureRootDirs(context);
        dir = rootDir + "/" + revision;
    }

    public static void ensureRootDirs(Context context) {
        if (rootDir == null) {
            rootDir = context.getFilesDir() + "/jsview/cores";
            LocalJscEngineDirs.ensureRootDir(context);
        }
        FileUtils.makeDirs(rootDir);
        File base = new File(rootDir, "base");
        if (!base.exists()) {
            FileUtils.writeText(base.getAbsolutePath(), "" + System.currentTimeMillis());
        }
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static boolean isReady(Context context, String revision) {
        ensureRootDirs(context);
        return new File(rootDir + "/" + revision, "DONE").exists();
    }

    public static ArrayList<String> listRevisions(Context context) {
        ensureRootDirs(context);
        File[] dirs = new File(rootDir).listFiles();
        if (dirs == null) return null;
        ArrayList<String> revs = new ArrayList<>();
        for (File d : dirs) {
            if (new File(d, "DONE").exists()) {
                revs.add(d.getName());
            }
        }
        return revs;
    }

    public static long getUseTime(Context context, String revision) {
        ensureRootDirs(context);
        return readLong(rootDir + "/" + revision + "/usetime");
    }

    public static long getBaseTime(Context context) {
        ensureRootDirs(context);
        return readLong(rootDir + "/base");
    }

    public static void deleteRevision(Context context, String revision) {
        ensureRootDirs(context);
        FileUtils.deleteTree(new File(rootDir, revision));
    }

    private static long readLong(String path) {
        String s = new File(path).exists() ? FileUtils.readFile(path) : null;
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad number in " + path);
            return 0;
        }
    }

    /**
     * Copies the loader's dex, js and forge folders into this revision.
     */
    public void setupLibs(String dexSrc, String jsSrc, String forgeSrc) {
        FileUtils.deleteTree(new File(dir));
        copyDir(dexSrc, getDexDir());
        copyDir(jsSrc, getJsDir());
        copyDir(forgeSrc, getForgeDir());
        FileUtils.makeDirs(getOdexDir());
    }

    static void copyDir(String src, String dst) {
        FileUtils.makeDirs(dst);
        File[] files = src == null ? null : new File(src).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                copyDir(f.getAbsolutePath(), dst + "/" + f.getName());
            } else {
                try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                    FileUtils.copyStream(in, new File(dst, f.getName()), true);
                } catch (java.io.IOException e) {
                    Log.e(TAG, "Error: copy " + f, e);
                }
            }
        }
    }

    public void setJscEngine(LocalJscEngineDirs engine) {
        FileUtils.makeDirs(dir);
        FileUtils.writeText(dir + "/v8", engine.getDir());
    }

    public void commit(boolean shared) {
        updateUseTime();
        FileUtils.writeText(dir + "/DONE", shared ? "shared" : "local");
    }

    public void updateUseTime() {
        FileUtils.makeDirs(dir);
        long now = TimeOfWorld.getWorldTime();
        FileUtils.writeText(dir + "/usetime", "" + (now != 0 ? now : System.currentTimeMillis()));
    }

    public String getDexDir() {
        return dir + "/dex/";
    }

    public String getOdexDir() {
        return dir + "/odex/";
    }

    public String getForgeDir() {
        return dir + "/forge/";
    }

    public String getJsDir() {
        return dir + "/js/";
    }

    public String getV8Dir() {
        String v8 = FileUtils.readFile(dir + "/v8");
        return v8 == null ? null : v8 + "/";
    }
}
