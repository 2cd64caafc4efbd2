package cn.sj.pluginmanager.utils;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;

public class CommonUtils {

    private static final Pattern MD5_PATTERN = Pattern.compile("[0-9a-fA-F]{32}");

    public static boolean isDebug() {
        return Log.isLoggable("PluginManager", Log.DEBUG);
    }

    /**
     * The plugin server's info address, from the setting "pluginmanager.server", ready for more query parameters.
     */
    public static String getBaseParams() {
        String server = System.getProperty("pluginmanager.server", "");
        return server + (server.contains("?") ? "&" : "?");
    }

    /**
     * The md5 that a plugin zip's url carries, or "" when it has none.
     */
    public static String extractMd5FromUrl(String url) {
        Matcher matcher = MD5_PATTERN.matcher(url == null ? "" : url);
        return matcher.find() ? matcher.group().toLowerCase() : "";
    }

    public static String getAbi() {
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * The highest version directory, or null.
     */
    public static File selectHighestVersionDir(File[] files) {
        File highest = null;
        if (files != null) {
            for (File file : files) {
                if (highest == null || Integer.parseInt(file.getName().trim()) > Integer.parseInt(highest.getName().trim())) {
                    highest = file;
                }
            }
        }
        return highest;
    }

    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Marks the stream first, so that the caller can reset it to read it again.
     */
    public static String getStreamMd5(InputStream input) {
        try {
            input.mark(Integer.MAX_VALUE);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileMd5(String path) {
        try (InputStream input = new FileInputStream(path)) {
            return getStreamMd5(input);
        } catch (Exception e) {
            return "";
        }
    }

    public static void unzip(File zipFile, String dirPath) throws Exception {
        new ZipFile(zipFile).extractAll(dirPath);
    }
}
