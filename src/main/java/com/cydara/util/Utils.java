/*
 * Static helpers for an Android app: fire-and-forget GET requests through OkHttpUtil, recursive
 * file deletion, reflective access to fields and to android.os.SystemProperties, package checks,
 * file reading and channel lookup. deleteRecursive uses safeDeleteFile for each file and
 * directory, and scaleForDevice uses getSystemPropertyOrEmpty. The methods keep no state of their
 * own.
 */
package com.cydara.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;

public class Utils {

    public static void getWithParams(String url, Map<String, String> params) {
        StringBuilder finalUrl = new StringBuilder(url);
        if (params.keySet().size() != 0) {
            finalUrl.append("?");
            for (String key : params.keySet()) {
                finalUrl.append(key + "=" + params.get(key) + "&");
            }
            finalUrl.deleteCharAt(finalUrl.length() - 1);
        }
        // The request runs asynchronously. The result is only logged and failures are only
        // printed, so the caller learns nothing of the outcome.
        OkHttpUtil.getAsync(finalUrl.toString(), new ReqCallBack<String>() {

            @Override
            public void onSuccess(String result) {
                Log.d("Log", "send success:" + result);

            }


            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns false only for null or a missing path. Otherwise it returns true, even when some
     * deletes failed and were deferred to exit by safeDeleteFile.
     */
    public static final boolean deleteRecursive(final File fileOrDirectory) {
        if ((fileOrDirectory == null) || (!fileOrDirectory.exists())) return false;
        if (fileOrDirectory.isFile()) {
            safeDeleteFile(fileOrDirectory);
        } else if (fileOrDirectory.isDirectory()) {
            // listFiles returns null when the directory cannot be listed; in that case neither the
            // children nor the directory itself are deleted.
            final File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (final File file : files) {
                    deleteRecursive(file);
                }
                // Children are deleted first because a directory can only be deleted once it is
                // empty.
                safeDeleteFile(fileOrDirectory);
            }
        }
        return true;
    }

    /**
     * 根据硬件平台尺寸调整大小
     */
    public static long scaleForDevice(long size) {
        // Doubles the size only when ro.product.brand is exactly "rockchip" (case-sensitive), so
        // 100 becomes 200; other brands keep the size unchanged.
        String brand = Utils.getSystemPropertyOrEmpty("ro.product.brand");
        if (brand.equals("rockchip")) {
            return size * 2;
        }
        return size;
    }

    /**
     * Searches the instance's class and then each superclass for a declared field, so private
     * fields of parent classes are found too. The most derived match wins and is made accessible.
     * Once the chain passes Object, it throws NoSuchFieldException naming the runtime class.
     */
    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        Class clazz = instance.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    /**
     * Calls the hidden SystemProperties.get(String, String) by reflection, passing "unknown" as
     * its fallback. An unset property therefore yields "unknown", and defaultValue comes back only
     * when the reflection or the call throws.
     */
    public static String getSystemProperty(String name, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class, String.class).invoke(clazz, name, "unknown");
        } catch (final Exception ex) {
            ex.printStackTrace();
        } catch (final Throwable ignore) {
        }
        return defaultValue;
    }

    public static String getSystemPropertyOrEmpty(String name) {
        return getSystemProperty(name, "");
    }

    /**
     * Flags 0 asks for no extra package details. NameNotFoundException, thrown for an absent
     * package, leaves packageInfo null and so yields false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packageInfo != null;
    }

    /**
     * Reads the file as UTF-8 and joins its lines with no separator, so "a\nb\n" becomes "ab". An
     * empty file gives "". A missing file or any read failure is logged and returns null.
     */
    public static String readFile(String path) {

        SentryLogcatAdapter.d("file", "readFile");

        try {
            File file = new File(path);

            InputStreamReader inputReader = new InputStreamReader(
                    SentryFileInputStream.Factory.create(new FileInputStream(file), file),
                    "UTF-8");
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }

            inputReader.close();
            bufReader.close();

            return result;
        }catch(Exception e){
            SentryLogcatAdapter.d("file","read error" + e);
        }
        return null;
    }

    /**
     * 安全的删除文件，当删除文件失败的时候会在系统退出时删除
     *
     * @return 是否删除成功
     */
    public static final boolean safeDeleteFile(final File file) {
        // Null and nonexistent files count as success and return true. A failed delete schedules
        // File.deleteOnExit, which only acts on normal JVM shutdown, and returns false.
        boolean result = true;
        if (file == null) return result;
        if (file.exists()) {
            Log.i("Utils", "safeDeleteFile, try to delete path: " + file.getPath());
            result = file.delete();
            if (!result) {
                SentryLogcatAdapter.d("Utils", "Failed to delete file, try to delete when exit. path: " + file.getPath());
                file.deleteOnExit();
            }
        }
        return result;
    }
    /** All system properties, as `getprop` lists them, lower-cased ("" when they can't be read). */
    public static String getAllSystemProperties() {
        StringBuilder out = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            Log.w("Utils", "getprop: " + e);
        }
        // Lower-casing covers both names and values, so callers must search with lower-case text.
        return out.toString().toLowerCase();
    }

    /** Opens the app that plays a recommended video, or the given other package in its place. */
    public static void launchSource(Context context, com.cydara.model.bean.recommend.RecommendVideo.Source source, String packageName) {
        // A non-null packageName overrides the source's own package.
        String pkg = packageName != null ? packageName : source.getPackageName();
        android.content.Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // A package that is not installed or has no launcher activity gives a null intent, and
        // then nothing happens. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
        // activity.
        if (intent != null) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Tab and channel index ("tabIndex", "channelIndex") of the first channel with this code; empty if none has it. */
    public static java.util.HashMap<String, Integer> getChannelPosition(com.cydara.model.ChannelManager channelManager, String code) {
        java.util.HashMap<String, Integer> result = new java.util.HashMap<>();
        java.util.ArrayList<com.cydara.model.bean.ChannelTab> tabs = channelManager.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            com.cydara.model.bean.ChannelList channels = tabs.get(i).getList();
            for (int j = 0; j < channels.length(); j++) {
                // Tabs are scanned in order, and channels in order within each tab, so the first
                // match in that order wins. A null code matches nothing and returns the empty map.
                if (code != null && code.equals(channels.getJsonChannel(j).getString("code"))) {
                    result.put("tabIndex", i);
                    result.put("channelIndex", j);
                    return result;
                }
            }
        }
        return result;
    }

    /** The firmware's build name, sent with recommendation requests. */
    public static String getRomVersion() {
        return android.os.Build.DISPLAY;
    }
}
