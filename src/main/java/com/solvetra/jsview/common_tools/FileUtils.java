package com.solvetra.jsview.common_tools;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public interface NameFilter {
        boolean accept(String name);
    }

    public static boolean makeDirs(String dir) {
        File f = new File(dir);
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * The mode is written the way `chmod` reads it (755 = rwxr-xr-x).
     */
    public static boolean makeDirs(String dir, int mode) {
        boolean ok = makeDirs(dir);
        File f = new File(dir);
        boolean other = (mode % 10 & 4) != 0;
        f.setReadable(true, !other);
        f.setExecutable(true, !other);
        return ok;
    }

    public static boolean writeText(String path, String text) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error: write " + path, e);
            return false;
        }
    }

    public static boolean writeFile(String path, String text) {
        return writeText(path, text);
    }

    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Error: read " + path, e);
            return null;
        }
    }

    public static void copyStream(InputStream in, File target, boolean overwrite) {
        if (target.exists() && !overwrite) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error: copy to " + target, e);
        }
    }

    /**
     * Deletes the files directly in dir whose name the filter accepts.
     */
    public static void deleteFiles(String dir, NameFilter filter) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (filter.accept(f.getName())) {
                deleteTree(f);
            }
        }
    }

    public static void deleteFile(String path) {
        deleteTree(new File(path));
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * @return the length of the file, or -1 when there is no such file
     */
    public static long getFileSize(String path) {
        File f = new File(path);
        return f.isFile() ? f.length() : -1;
    }

    public static String getParentDir(String path) {
        return new File(path).getParent();
    }

    /**
     * The last segment of the URL's path: "http://h/a/core.tar?x=1" gives "core.tar".
     */
    public static String getFileNameFromUrl(String url) {
        String path = url.replaceFirst("[?#].*", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean checkMd5(String path, String md5) {
        try {
            return MD5Util.digestBytes(Files.readAllBytes(new File(path).toPath())).equalsIgnoreCase(md5);
        } catch (IOException e) {
            Log.e(TAG, "Error: md5 of " + path, e);
            return false;
        }
    }

    /**
     * Moves a file or a folder; the target's parent folder is made first.
     */
    public static boolean moveFile(String from, String to) {
        File target = new File(to);
        makeDirs(target.getParent());
        return new File(from).renameTo(target);
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
