/*
 * Keeps an on-device table of downloaded core and v8 packages and resolves, for a requested core
 * version, the directories that hold its native libraries, dex files and scripts. All state lives
 * in the slots map, which is read from and written back to a JSON file in storeDir. The
 * constructor first wipes storeDir whenever the marker for the installed apk is missing.
 * loadConfigJson fills the map from that file and adds any v8 library found in the app or system
 * library directories. downloadRemoteConfig fetches a JSON registry for one version, downloads,
 * md5-checks and extracts only the packages without a usable entry, saves the map, and then calls
 * findLocalConfig to copy a validated slot to the caller.
 */
package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.utils.ApkVersionProvider;
import com.solvetra.utils.ArchiveUtils;
import com.solvetra.utils.HttpClient2;
import com.solvetra.utils.NetConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析器，可实现核心包版本的下载和解析
 * 简要流程：
 * 1.loadConfigJson/loadLocalConfig
 * 2.downloadRemoteConfig/parseRemoteConfigInfo
 * 3.ensureRemoteTarballs
 * 4.findLocalConfig
 */
public final class ConfigParser {

    /**
     * Stage numbers sent through CoreDownloadCallback.onProgress as the current step, with
     * STAGE_TOTAL passed as the step count: 2 while the v8 tarball downloads, 3 for the core
     * tarball, and 4 after the map is saved.
     */
    static public int STAGE_START = 1;
    static public int STAGE_DOWNLOAD_V8 = 2;
    static public int STAGE_DOWNLOAD_CORE = 3;
    static public int STAGE_SAVE_CONFIG = 4;
    static public int STAGE_DONE = 5;
    static public int STAGE_TOTAL = STAGE_DONE;

    /**
     * 核心配置信息
     */
    static public class CoreSlot extends ConfigBase {
        /**
         * Value type of the slots map and of the saved JSON. Entries for a v8 package fill only
         * v8LibDir. Entries keyed by a core version also fill the forge, dex and js directories,
         * and v8Ver holds the map key of the v8 entry whose v8LibDir findLocalConfig copies in.
         */
        @SerializedName("v8LibDir") public String v8LibDir;
        @SerializedName("v8Ver") public String v8Ver;
        @SerializedName("forgeLibDir") public String forgeLibDir;
        @SerializedName("dexDir") public String dexDir;
        @SerializedName("jsDir") public String jsDir;
    }

    /**
     * 核心包内的目录信息
     */
    static public class DirConfig extends ConfigBase {
        /**
         * When read from the remote registry these are directory names relative to the extracted
         * package; when filled by downloadAndParseTarball they hold the absolute directories
         * returned by findLibDir, or null.
         */
        @SerializedName("libDir") public String libDir;
        @SerializedName("dexDir") public String dexDir;
        @SerializedName("jsDir") public String jsDir;
    }

    /**
     * 注册表
     */
    static public class CoreRegistry extends DirConfig {
        /**
         * One downloadable package. version and md5 become parts of local directory and file
         * names, and url may be relative until parseRemoteConfigInfo fixes it. The .so, .dex and
         * .js names in files are used to locate the directories after extraction.
         */
        static public class CoreArtifact extends ConfigBase {
            @SerializedName("version") public String version;
            @SerializedName("url") public String url;
            @SerializedName("md5") public String md5;
            @SerializedName("files") public String files[];
        }
        @SerializedName("core") public CoreArtifact core;
        @SerializedName("v8") public CoreArtifact v8;
    }

    //当前上下文
    private Context context;
    /**
     * storeDir and downloadDir are joined to versions and file names by plain string
     * concatenation, so both must end with a path separator. Extracted packages end up in storeDir
     * plus version plus '/', and the saved map in storeDir plus SERVICE_CONFIG_JSON.
     */
    private String storeDir;
    /**
     * Holds downloads and temporary extraction trees. The slots map declared next is keyed by core
     * version, by remote v8 version, or by SERVICE_BUILDIN_V8_VERSION_PREFIX plus a revision for
     * engines found on the device.
     */
    private String downloadDir;
    //服务注册表
    private HashMap<String, CoreSlot> slots = new HashMap<String, CoreSlot>();

    /**
     * 构造函数
     */
    public ConfigParser(Context context, String storeDir, String downloadDir) {
        // The store reset runs inside the constructor, so any later loadConfigJson reads from a
        // store that matches the installed apk.
        this.context = context;
        this.storeDir = storeDir;
        this.downloadDir = downloadDir;
        //apk更新后重置核心包存储目录
        resetStoreIfApkUpdated(context, storeDir);
    }

    /**
     * 若存储目录中没有当前apk版本的标记文件，则清空存储目录并写入标记文件
     */
    private void resetStoreIfApkUpdated(Context context, String storeDir) {
        try {
            ApkVersionProvider.ApkVersionInfo apkVer = ApkVersionProvider.getApkVersionInfo(context);
            // The marker name joins versionCode and lastUpdateTime, so an install or update gives
            // a name that is not yet in the store. For example, versionCode 7 with update time T
            // gives AppVer_Parser_7_T.
            File markerFile = new File(storeDir, "AppVer_Parser_" + apkVer.versionCode + "_" + apkVer.lastUpdateTime);
            // A marker that is empty or is a directory counts as missing, and the store is wiped
            // again.
            if (markerFile.exists() && markerFile.isFile() && markerFile.length() != 0) {
                return;
            }

            Log.d("JsViewCoreUpdater", "Removing service core store:" + storeDir);
            // Deletes the whole store, including the saved map and every extracted package. The
            // marker is written last, with the version string as its content, so its length is
            // non-zero.
            FileUtils.deleteFile(storeDir);
            FileUtils.makeDirs(storeDir);
            FileUtils.writeFile(markerFile.getAbsolutePath(), apkVer.versionCode + "_" + apkVer.lastUpdateTime);
        } catch (Exception e) {
            // Failures are only logged, and construction continues with whatever the store holds.
            Log.e("JsViewCoreUpdater", "Error: resetCoreStoreWhenApkUpdate check failed,", e);
        }
    }

    /**
     * 下载远程tarball包
     * @param aCoreInfo 待下载的核心版本
     * @param localTarPath 本地存储的文件路径
     */
    private int downloadRemoteTarball(NetConfig netConfig,
                                      CoreRegistry.CoreArtifact aCoreInfo,
                                      String localTarPath,
                                      final String stage,
                                      final CoreUpdater.CoreDownloadCallback callback) {
        //下载远程数据的tar压缩包
        HttpClient2 httpClient = new HttpClient2(aCoreInfo.url, netConfig);

        // The download first lands in downloadDir under the URL's file name. It is moved to
        // localTarPath only after its md5 matches, so this method places only checked files at
        // localTarPath.
        File localTarFile = new File(downloadDir + FileUtils.getFileNameFromUrl(aCoreInfo.url));
        HttpClient2.Callback2 callback2 = null;
        // Progress is forwarded only when both a callback and a stage name are given. The name
        // "downJSC" maps to STAGE_DOWNLOAD_V8 and any other name to STAGE_DOWNLOAD_CORE.
        if (callback != null && stage != null) {
            callback2 = new HttpClient2.Callback2() {
                @Override
                public void onProgress(Object tag, long received, long total) {
                    callback.onProgress(STAGE_TOTAL, stage.equals("downJSC") ? STAGE_DOWNLOAD_V8 : STAGE_DOWNLOAD_CORE, total, received, stage);
                }

                @Override
                public void onComplete(Object tag, int code, JSONObject jsonObject) {

                }
            };

        }

        int ret = httpClient.downloadToFile(localTarFile, callback2, null);
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Failed to download jsview config json file.");
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() " + httpClient.getResult());
            // A negative HTTP result n is returned as -20000 + n, so -3 becomes -20003. This keeps
            // it apart from the md5 failure (-1) and the move failure (-10).
            return -20000 + ret;
        }

        //判断md5值
        if (!FileUtils.checkMd5(localTarFile.getAbsolutePath(), aCoreInfo.md5)) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Failed to check md5 for " + aCoreInfo.url);
            return -1;
        }

        if (!FileUtils.moveFile(localTarFile.getAbsolutePath(),
                localTarPath)) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Failed to move to " + localTarPath);
            return -10;
        }

        Log.i("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Success to download " + aCoreInfo.url);
        return 0;
    }

    /**
     * 下载远程包，并解压到指定目录
     * @param config 原始注册表
     * @param aCoreInfo 待下载的版本信息
     * @param dirs 输出：动态库、dex 和 js 的存储目录
     */
    private int downloadAndParseTarball(NetConfig netConfig,
                                            CoreRegistry config,
                                            CoreRegistry.CoreArtifact aCoreInfo,
                                            DirConfig dirs,
                                            String downloadState,
                                            final CoreUpdater.CoreDownloadCallback callback) {

        //下载文件路径，包括tarball压缩包，md5信息以及解压文件
        String downloadTmpDir = downloadDir + aCoreInfo.version + '/';
        // For example, version 1.2, md5 abc and a url ending in core.tgz give downloadDir +
        // "1.2-abc-core.tgz". The package is extracted into downloadDir + "1.2/" and then moved to
        // storeDir + "1.2/".
        String downloadTarball = downloadDir + aCoreInfo.version + '-' + aCoreInfo.md5 + '-' + FileUtils.getFileNameFromUrl(aCoreInfo.url);

        //初始化下载存储路径
        FileUtils.makeDirs(downloadTmpDir);

        //下载tarball压缩包
        int ret = downloadRemoteTarball(netConfig, aCoreInfo, downloadTarball, downloadState, callback);
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Failed to download tarball from: " + aCoreInfo);
            // Every download failure is reduced to -1006 here, so the HTTP or md5 detail appears
            // only in the log.
            return -6 - 1000;
        }

        //解压下载的tarball核心包
        ret = ArchiveUtils.extract(downloadTarball, downloadTmpDir, null);
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Failed to unzip v8 tarball from: " + aCoreInfo);
            return -34;
        }
        String storeTmpDir = storeDir + aCoreInfo.version + '/';

        //移动到目标路径
        FileUtils.deleteFile(storeTmpDir);
        // Any earlier copy at storeTmpDir was deleted just before this move, so a new download
        // replaces an old extraction instead of merging into it.
        ret = 0;
        if (!FileUtils.moveFile(downloadTmpDir, storeTmpDir)) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Failed to move to " + storeTmpDir);
            ret = -10;
            return ret;
        }

        //清理临时文件
        FileUtils.deleteFile(downloadTarball);

        // For each extension, the package's listed names are passed to findLibDir, with the
        // registry's relative directory under the extracted tree as the first candidate. If the
        // list has no names with that extension, the first candidate is accepted without any file
        // check.
        String libDirs[] = filterFilesByExt(aCoreInfo.files, ".so");
        // findLibDir may fall back to the app's native library directory or /system/lib, and
        // returns null when no candidate holds every file. Later checks reject null directories.
        dirs.libDir = findLibDir(storeTmpDir + config.libDir, libDirs);
        String dexDirs[] = filterFilesByExt(aCoreInfo.files, ".dex");
        dirs.dexDir = findLibDir(storeTmpDir + config.dexDir, dexDirs);
        String jsDirs[] = filterFilesByExt(aCoreInfo.files, ".js");
        dirs.jsDir = findLibDir(storeTmpDir + config.jsDir, jsDirs);

        Log.i("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Success to download and parse " + aCoreInfo.url);
        return 0;
    }

    /**
     * 过滤文件列表，只返回指定的后缀文件
     * @param files 文件列表
     * @param ext 指定后缀名称
     */
    private String[] filterFilesByExt(String[] files, String ext) {
        // Returns an empty array for a null list and skips null entries. Matching is a plain
        // suffix test, so "libx.so.1" does not match ".so".
        ArrayList<String> arrayList = new ArrayList<String>();
        if (files == null) {
            return arrayList.toArray(new String[0]);
        }

        for (int i = 0; i < files.length; ++i) {
            if (files[i] != null && files[i].endsWith(ext)) {
                arrayList.add(files[i]);
            }
        }

        String[] ret = new String[arrayList.size()];
        ret = arrayList.toArray(ret);
        return ret;
    }

    /**
     * 从文件名解析出版本信息
     */
    static private int parseRevision(String file) {
        try {
            // Only names with exactly three dot-separated parts count. "libv8.12.so" yields 12,
            // while "libv8.so", "libv8.12.0.so" and a non-numeric middle part all give -1.
            String [] parts = file.split("\\.");
            if (parts.length == 3) {
                return Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            Log.e("JsViewCoreUpdater", "Error: getRevisionFromFileName:", e);
        }

        return -1;
    }

    /**
     * 查找内置的v8版本号和路径 (revision, path)
     */
    private String[] findBuiltinV8Version() {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // The app's own native library directory is searched before /system/lib, so a library
        // packaged with the app wins.
        String libDirs[] = new String [] {appInfo.nativeLibraryDir, "/system/lib"};

        String BuiltinV8Version = null;
        String BuiltinV8Parent = null;

        //遍历可能的存储目录
        for (int i = 0; i < libDirs.length ; ++i) {
            //扫描所有目录下面的so库文件
            File file = new File(libDirs[i]);
            File[] subFiles = file.listFiles();
            if (subFiles == null) {
                continue;
            }

            for (File subFile : subFiles) {
                //如果找到文件了
                String name = subFile.getName();
                // Within one directory, the first match in listFiles order is taken, and File does
                // not define that order.
                if (name.startsWith("libv8.")) {
                    int revision = parseRevision(name);
                    if (revision != -1) {
                        BuiltinV8Version = "" + revision;
                        BuiltinV8Parent = subFile.getParentFile().getAbsolutePath();
                        break;
                    }
                }
            }

            if (BuiltinV8Version != null) {
                break;
            }
        }

        // Both entries stay null when nothing is found, and callers test version[0] first.
        String[] version = new String[2];
        version[0] = BuiltinV8Version;
        version[1] = BuiltinV8Parent;
        Log.i("JsViewCoreUpdater", "ConfigParser.findBuildinV8Version() found v8. version=" + version[0] + " path=" + version[1]);
        return version;
    }

    /**
     * 找到库文件目录
     */
    private String findLibDir(String sourcePriority, String[] libnames) {
        if (libnames == null) {
            Log.w("JsViewCoreUpdater", "ConfigParser.findFilesDir() Failed to found library libnames is null");
            return null;
        }

        if (sourcePriority == null) {
            sourcePriority = "";
        }
        // Candidates are tried in this order: the given directory (an empty string when null), the
        // app's native library directory, then /system/lib.
        String possibleRoot[] = new String [] {sourcePriority, context.getApplicationInfo().nativeLibraryDir, "/system/lib"};
        String foundRoot = null;

        //依次检查候选目录
        for (int i = 0; i < possibleRoot.length; ++i) {
            //找到所有存在的路径
            ArrayList<String> possibleLibs = new ArrayList<String>();
            for (String libname : libnames) {
                // A root fails at its first missing or empty file. With libnames {a.so, b.so} and
                // only a.so present, possibleLibs has 1 of 2 entries and the next root is tried.
                if (FileUtils.getFileSize(possibleRoot[i] + File.separator + libname) <= 0) {
                    break;
                }

                possibleLibs.add(libname);
            }

            //如果找到所有的文件了
            if (possibleLibs.size() == libnames.length) {
                // The first root that holds every name wins. An empty libnames array matches the
                // first candidate at once.
                foundRoot = possibleRoot[i];
                break;
            }
        }

        Log.i("JsViewCoreUpdater", "ConfigParser.findFilesDir() found library dir=" + foundRoot);
        return foundRoot;
    }

    /**
     * 确保远程包下载
     * @param serviceId 服务核心包
     */
    private int ensureRemoteTarballs(String serviceId, CoreRegistry config, NetConfig netConfig, final CoreUpdater.CoreDownloadCallback callback) {
        // Collects the combined result: the v8 lib directory plus the forge, dex and js
        // directories. It is stored under serviceId only after checkLocalFiles passes.
        CoreSlot coreSlot = new CoreSlot();
        String localConfigFile = storeDir + SERVICE_CONFIG_JSON;

        //检查v8状态
        CoreSlot v8Slot = slots.get(config.v8.version);
        // The v8 package is downloaded only when its entry is missing or fails checkV8Valid.
        // Otherwise the v8 stage is reported with zero sizes, so progress still advances.
        if (checkV8Valid(v8Slot) < 0) {
            //尝试下载静态库文件
            DirConfig dirs = new DirConfig();
            int ret = downloadAndParseTarball(netConfig, config, config.v8, dirs, "downJSC", callback);
            if (ret < 0) {
                Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball.");
                return ret;
            }
            v8Slot = new CoreSlot();
            v8Slot.v8LibDir = dirs.libDir;
            // The new entry goes into the map before the check below, so a failing check can find
            // it and drop it.
            slots.put(config.v8.version, v8Slot);
        } else {
            if (callback != null) {
                callback.onProgress(STAGE_TOTAL, STAGE_DOWNLOAD_V8, 0, 0, "downJSC");
            }
        }

        //检查真实路径
        int ret = checkV8Valid(v8Slot);
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure v8 remote tarball. parsed local config: " + v8Slot
                                       + " ret=" + ret);
            // A broken v8 entry is removed and the map is saved. The save result is then replaced
            // by the fixed -1013 return.
            if (slots.containsKey(config.v8.version)) {
                Log.e("JsViewCoreUpdater", "Error: Detect broken core of version=" + config.v8.version);
                slots.remove(config.v8.version);
                ret = saveConfigInfo(localConfigFile);
            }
            return -1013;
        }

        coreSlot.v8LibDir = v8Slot.v8LibDir;
        // Records the key under which the v8 entry is stored, which findLocalConfig uses to look
        // up its lib directory again.
        coreSlot.v8Ver = config.v8.version;
        // downloadRemoteConfig gets here only after confirming that serviceId equals the core
        // version, so this finds the combined entry saved by an earlier run. The package is
        // downloaded again only when forgeLibDir is missing; dex and js are validated below
        // instead.
        CoreSlot forgeSlot = slots.get(config.core.version);

        if (forgeSlot == null || forgeSlot.forgeLibDir == null || forgeSlot.forgeLibDir.isEmpty()) {
            //尝试下载目标库文件
            DirConfig dirs = new DirConfig();
            ret = downloadAndParseTarball(netConfig, config, config.core, dirs, "downForge", callback);
            if (ret < 0) {
                Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball.");
                return ret;
            }
            // Fresh directories are not stored on their own; they reach the map only as part of
            // coreSlot.
            forgeSlot = new CoreSlot();
            forgeSlot.forgeLibDir = dirs.libDir;
            forgeSlot.dexDir = dirs.dexDir;
            forgeSlot.jsDir = dirs.jsDir;
        } else {
            if (callback != null) {
                callback.onProgress(STAGE_TOTAL, STAGE_DOWNLOAD_CORE, 0, 0, "downForge");
            }
        }

        coreSlot.forgeLibDir = forgeSlot.forgeLibDir;
        coreSlot.dexDir = forgeSlot.dexDir;
        coreSlot.jsDir = forgeSlot.jsDir;

        // Validates all four directories together. On failure, any old entry under serviceId is
        // removed and saved, and -1009 is returned whatever the save returned.
        ret = checkLocalFiles(coreSlot);
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball. parsed local config: " + coreSlot);
            if (slots.containsKey(serviceId)) {
                Log.e("JsViewCoreUpdater", "Error: Detect broken core of version=" + serviceId);
                slots.remove(serviceId);
                ret = saveConfigInfo(localConfigFile);
            }
            return -1009;
        }
        //更新本地配置信息
        slots.put(serviceId, coreSlot);

        //记录本地的解析文件
        ret = saveConfigInfo(localConfigFile);
        // A failed save returns its own code (-3 or -1003), while the new entry stays in the
        // in-memory map.
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to save v8 remote config info to: " + localConfigFile);
            return ret;
        }

        if (callback != null) {
            callback.onProgress(STAGE_TOTAL, STAGE_SAVE_CONFIG, 0, 0, "saveConfig");
        }

        return 0;
    }

    /**
     * 解析远程指定版本配置信息
     * @param serverUrl 服务器地址，用于把相对路径变为绝对路径
     * @param requestUrl 请求链接地址（含版本号）
     * @param content 获取的版本信息
     * @param registry 获取的紧凑版本配置信息
     */
    private int parseRemoteConfigInfo(String serverUrl, String requestUrl, String content, CoreRegistry registry) {
        // registry is an output filled through assign; a null registry returns -1000.
        if (registry == null) {
            Log.e("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Failed to parse remote config, invalid args.");
            return -1000;
        }

        //解析返回的文件内容
        CoreRegistry serviceCoreConfigDef;

        try {
            Gson gson = new Gson();
            // Malformed JSON, a null result, or a missing core or v8 object all return -1006.
            serviceCoreConfigDef = gson.fromJson(content, CoreRegistry.class);
        } catch (Exception e) {
            Log.e("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Failed to parse remote config json.", e);
            return -1006;
        }

        if (serviceCoreConfigDef == null || serviceCoreConfigDef.core == null || serviceCoreConfigDef.v8 == null) {
            Log.e("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Failed to parse remote config json content.");
            return -1006;
        }

        //版本号和md5会作为本地目录及文件名的一部分
        if (!isPathComponent(serviceCoreConfigDef.core.version) || !isPathComponent(serviceCoreConfigDef.core.md5)
                || !isPathComponent(serviceCoreConfigDef.v8.version) || !isPathComponent(serviceCoreConfigDef.v8.md5)) {
            Log.e("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Invalid version or md5 in remote config json content.");
            return -1006;
        }

        //修正网址
        serviceCoreConfigDef.core.url = fixRelativeUrl(serverUrl, serviceCoreConfigDef.core.url);
        // Both package urls are made absolute against serverUrl before the copy, so the download
        // steps receive full urls.
        serviceCoreConfigDef.v8.url = fixRelativeUrl(serverUrl, serviceCoreConfigDef.v8.url);

        //拷贝解析结果
        registry.assign(serviceCoreConfigDef);

        Log.i("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Success to parse remote config info.");
        return 0;
    }

    /**
     * 判断字符串能否作为单独的一级路径名称
     */
    private static boolean isPathComponent(String name) {
        if (name == null) {
            return true;
        }
        // "1.2.0" passes, while "", ".", "..", "../x" and "a/b" fail. A version or md5 therefore
        // cannot lead outside downloadDir or storeDir.
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * 修正相对路径为绝对路径
     */
    private String fixRelativeUrl(String serverUrl, String url) {
        // Ensures exactly one joining slash before relative urls are appended.
        if (!serverUrl.endsWith("/")) {
            serverUrl = serverUrl + "/";
        }

        String newUrl = url;
        // With server "S": "./pkg.tgz" gives "S/./pkg.tgz" and "/pkg.tgz" gives "S/pkg.tgz". A url
        // with any other start, such as a full http address, is returned unchanged.
        if (url.startsWith("./") || url.startsWith("../")) {
            newUrl = serverUrl + url;
        } else if (url.startsWith("/")) {
            newUrl = serverUrl + url.substring(1);
        }

        Log.d("JsViewCoreUpdater", "fixRelativeUrl url=" + newUrl);
        return newUrl;
    }

    /**
     * 检查本地核心包各目录中的文件是否有效
     */
    private int checkLocalFiles(CoreSlot coreSlot) {
        // All four directories must be non-empty strings; otherwise -1001 is returned before any
        // disk access.
        if (coreSlot.v8LibDir == null || coreSlot.v8LibDir.isEmpty() ||
            coreSlot.forgeLibDir == null || coreSlot.forgeLibDir.isEmpty() ||
            coreSlot.dexDir == null || coreSlot.dexDir.isEmpty() ||
            coreSlot.jsDir == null || coreSlot.jsDir.isEmpty()) {
            Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalFilesValid() Failed to check local config: " + coreSlot);
            return -1001;
        }

        // Dex and js trees are checked without a suffix filter, so every file beneath them must be
        // non-empty.
        String[] filesToCheck = {coreSlot.dexDir, coreSlot.jsDir};
        for (String localCore : filesToCheck) {
            if (localCore == null) {
                return -1012;
            }

            if (checkFilesValid(new File(localCore), null) < 0) {
                Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalFilesValid() Failed to check local files: " + coreSlot);
                return -1001;
            }
        }

        // Library directories are checked only for files whose names end with "so"; other files
        // there may be empty.
        filesToCheck = new String [] {coreSlot.v8LibDir, coreSlot.forgeLibDir};
        for (String localCore : filesToCheck) {
            if (localCore == null) {
                return -1012;
            }

            if (checkFilesValid(new File(localCore), "so") < 0) {
                Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalFilesValid() Failed to check local files: " + coreSlot);
                return -1001;
            }
        }

        return 0;
    }

    /**
     * 检查V8库目录是否有效
     */
    private int checkV8Valid(CoreSlot v8Slot) {
        // Checks only the v8 part, because v8 entries carry no forge, dex or js directories.
        if (v8Slot == null || v8Slot.v8LibDir == null || v8Slot.v8LibDir.isEmpty()) {
            Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalV8Valid() Failed to check local config: " + v8Slot);
            return -1001;
        }

        String localCore = v8Slot.v8LibDir;
        if (localCore == null) {
            return -1012;
        }

        // Both -1002 and -1010 from checkFilesValid are reported as -1001.
        int ret = checkFilesValid(new File(localCore), "so");
        if ( ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalV8Valid() Failed to check local files: " + v8Slot + " ret=" + ret);
            return -1001;
        }

        return 0;
    }

    /**
     * 检查文件合法性
     */
    private int checkFilesValid(File dir, String suffix) {
        if (dir == null) {
            return -5;
        }

        // listFiles gives null when the path is missing or is not a directory, which returns
        // -1002. An existing empty directory passes.
        File[] subFiles = dir.listFiles();
        if (subFiles == null) {
            return -1002;
        }

        for (File file : subFiles) {
            if (file.isDirectory()) {
                // Recursion returns the first error found, so one zero-length matching file at any
                // depth fails the whole tree.
                int ret = checkFilesValid(file, suffix);
                if (ret < 0) {
                    return ret;
                }
            } else if (suffix == null || file.getName().endsWith(suffix)) {
                long ret = FileUtils.getFileSize(file.getAbsolutePath());
                if (ret <= 0) {
                    Log.e("JsViewCoreUpdater", "ConfigParser.checkFileValid() Failed to check local files: " + file.getAbsolutePath() + ". ret=" + ret);
                    return -1010;
                }
            }
        }

        return 0;
    }

    /**
     * 加载本地配置文件，进行合法化检测，并尝试加载
     * @param localConfigFile 存储的服务注册表
     */
    private int loadLocalConfig(String localConfigFile) {
        //本地配置文件不存在，当作初始化
        if (!FileUtils.exists(localConfigFile)) {
            // A missing file is treated as a first run and leaves the map empty.
            Log.i("JsViewCoreUpdater", "ConfigParser.loadConfigInfo() local config file is not exists from: " + localConfigFile);
            return 0;
        }

        //读出本地配置文件内容，解析成Json对象
        String content = FileUtils.readFile(localConfigFile);
        if (content == null) {
            Log.w("JsViewCoreUpdater", "ConfigParser.loadConfigInfo() Failed to read local config info from: " + localConfigFile);
            return 0;
        }

        // parseLocalConfig returns 0 even for unparsable content, so a damaged file never makes
        // loading fail.
        int ret = parseLocalConfig(content);
        Log.i("JsViewCoreUpdater", "ConfigParser.loadConfigInfo() Success to load local config info from: " + localConfigFile);
        return ret;
    }

    /**
     * slot核版本信息没有V8信息，补上V8信息
     */
    private void fillDefaultV8Ver(HashMap<String, CoreSlot> loadedSlots) {
        for (String key : loadedSlots.keySet()) {
            // Keys starting with "v8" are taken as engine entries and skipped. Every other entry
            // without v8Ver gets SERVICE_DEFAULT_V8_VERSION, so findLocalConfig can still resolve
            // an engine for it.
            if (key.startsWith("v8")) {
                continue;
            }

            CoreSlot slot = loadedSlots.get(key);
            if (slot.v8Ver == null || slot.v8Ver.isEmpty()) {
                loadedSlots.get(key).v8Ver = SERVICE_DEFAULT_V8_VERSION;
            }
        }
    }

    /**
     * 解析本地配置数据，加载配置信息
     * @param content 存储的服务注册表
     */
    private int parseLocalConfig(String content) {
        HashMap<String, CoreSlot> loadedSlots = null;
        try {
            // The TypeToken keeps the generic type, so Gson builds CoreSlot values instead of
            // plain maps.
            Type type = new TypeToken<HashMap<String, CoreSlot>>() {}.getType();
            Gson gson = new Gson();
            loadedSlots = gson.fromJson(content, type);
            // If Gson returns null, this call throws, and the catch handles it like bad JSON.
            fillDefaultV8Ver(loadedSlots);
        } catch (Exception e) {
            Log.e("JsViewCoreUpdater", "ConfigParser.parseLocalConfigInfo() Failed to parse local config json(consider as not local file): \n" + content, e);
            return 0;
        }
        if (content != null) {
            // Merges over the current map: loaded entries replace in-memory entries with the same
            // key, and other entries stay.
            slots.putAll(loadedSlots);
        }

        Log.i("JsViewCoreUpdater", "ConfigParser.parseLocalConfigInfo() Success to parse local config info.");
        return 0;
    }

    /**
     * 将本地服务核心包配置信息列表存储到本地文件中
     */
    private int saveConfigInfo(String localConfigFile) {
        //保存文件到本地
        String storeDir = FileUtils.getParentDir(localConfigFile);
        // The parent directory of the target file is created first; failure returns -3.
        if (!FileUtils.makeDirs(storeDir)) {
            Log.w("JsViewCoreUpdater", "ConfigParser.saveConfigInfo() Failed to mkdir: " + storeDir);
            return -3;
        }

        //保存解析后的数据
        Gson gson = new Gson();
        // The whole map is written at once, so additions and removals made in memory are persisted
        // together.
        String content = gson.toJson(slots);
        if (!FileUtils.writeFile(localConfigFile, content)) {
            Log.w("JsViewCoreUpdater", "ConfigParser.saveConfigInfo() Failed to write to : " + storeDir);
            return -1003;
        }

        Log.i("JsViewCoreUpdater", "ConfigParser.saveConfigInfo() Success to save local config info from: " + localConfigFile);
        return 0;
    }

    /**
     * 从本地动态库地址加载配置文件
     *
     */
    private int loadLocalConfigInfo() {
        //加载本地配置文件信息到配置表中
        boolean modify = false;
        String localConfigFile = storeDir + SERVICE_CONFIG_JSON;
        // Loads the saved map first, then reconciles the entry for the engine found on the device.
        int ret = loadLocalConfig(localConfigFile);
        if (ret < 0) {
            Log.w("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() Failed to load local config info from: " + localConfigFile);
            return ret;
        }

        //尝试加载内部动态库，如果找到，将其增加到文件列表中
        String[] builtinVersion = findBuiltinV8Version();
        // With no engine found on the device, the method returns without saving.
        if (builtinVersion[0] == null) {
            Log.w("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() Failed to found build in v8, ignore it.");
            return 0;
        }

        // For example, libv8.12.so gives the key "v8-12", with v8LibDir set to the directory where
        // it was found.
        String builtinSlotKey = SERVICE_BUILDIN_V8_VERSION_PREFIX + builtinVersion[0];
        CoreSlot builtinSlot = slots.get(builtinSlotKey);
        if (builtinSlot != null) {
            File builtinSO = new File(builtinSlot.v8LibDir + "/libv8." + builtinVersion[0] + ".so");
            // A saved entry is kept only if its library still exists and its directory equals the
            // one just found. Otherwise it is dropped, so it can be rebuilt below from the current
            // location.
            if (!builtinSO.exists() || !builtinSO.getParentFile().getAbsolutePath().equals(builtinVersion[1])) {
                Log.w("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() v8 library missing origin=" + builtinSO.getAbsolutePath());
                slots.remove(builtinSlotKey);
                builtinSlot = null;
                modify = true;
            } else {
                Log.d("JsViewCoreUpdater", "build-in v8 path recheck passed");
            }
        }

        if (builtinSlot == null && builtinVersion[0] != null && builtinVersion[1] != null &&
                (builtinVersion[1].equals("/system/lib") || checkFilesValid(new File(builtinVersion[1]),"so") >= 0)) {
            builtinSlot = new CoreSlot();
            builtinSlot.v8LibDir = builtinVersion[1];
            slots.put(builtinSlotKey, builtinSlot);
            modify = true;
        }

        //如果找到内部JS引擎信息，更新本地文件
        if (modify) {
            // The file is saved only when entries changed, so an unchanged load does not rewrite
            // it.
            ret = saveConfigInfo(localConfigFile);
            if (ret < 0) {
                Log.w("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() Failed to save v8 local config info from: " + localConfigFile);
                return ret;
            }
        }

        Log.i("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() Success to load local config info from: " + localConfigFile);
        return 0;
    }

    /**
     * 查找serviceId对应的本地核心包配置
     * @param serviceId 核心版本号
     * @param outLocalServiceCore 输出找到的配置
     */
    public int findLocalConfig(String serviceId, CoreSlot outLocalServiceCore) {
        if (outLocalServiceCore == null) {
            Log.e("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Failed to find local config. input is null.");
            return -1000;
        }

        //查找本地核心包版本的信息
        CoreSlot slot = slots.get(serviceId);
        // An unknown serviceId returns -1001 without touching the disk.
        if (slot == null) {
            Log.w("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Failed to find local config. not found.");
            return -1001;
        }

        //设置对应V8版本的库路径
        CoreSlot v8 = slots.get(slot.v8Ver);
        // The slot's v8LibDir is overwritten in the map itself from the entry named by v8Ver. If
        // that entry is missing, the stored value is validated as it stands.
        if (v8 != null) {
            Log.d("JsViewCoreUpdater", "Use v8lib=" + v8.v8LibDir + " for core=" + serviceId);
            slot.v8LibDir = v8.v8LibDir;
        } else {
            Log.e("JsViewCoreUpdater", "V8Ver unknown " + slot.v8Ver);
        }

        //检查文件合法性
        int ret = checkLocalFiles(slot);
        if  (ret < 0) {
            Log.w("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Failed to check local config. ret=" + ret);
            Log.w("JsViewCoreUpdater", "ConfigParser.findLocalConfig() remove invalid core version " + serviceId);
            // An invalid entry is removed and the map is saved; the save result is ignored and
            // -1001 is returned.
            slots.remove(serviceId);
            //记录本地的解析文件
            String localConfigFile = storeDir + SERVICE_CONFIG_JSON;
            ret = saveConfigInfo(localConfigFile);
            return -1001;
        }

        //拷贝库文件路径
        outLocalServiceCore.assign(slot);
        // The caller's object is filled by assign only after validation, so it shares the slot's
        // string references.
        Log.i("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Complete to find config: " + outLocalServiceCore);
        return 0;
    }

    /**
     * 下载服务核心包信息
     *
     * 1.根据指定地址下载配置文件【失败回退】
     * 2.解析配置文件，获取核心版本【失败回退】
     * 3.确保核心包已下载【失败回退】
     * 4.查找本地配置【失败回退】
     *
     */
    public int downloadRemoteConfig(String serverUrl, NetConfig netConfig, String serviceId, CoreSlot outLocalServiceCore, final CoreUpdater.CoreDownloadCallback callback) {

        if (serverUrl == null || serverUrl.isEmpty()) {
            serverUrl = SERVICE_CONFIG_SERVER_URL;
        } else {
            Log.d("JsViewCoreUpdater", "Change server url to " + serverUrl);
        }

        // serviceId is appended directly with no separator, so a custom serverUrl needs its own
        // trailing slash.
        String requestUrl = serverUrl + serviceId;
        Log.d("JsViewCoreUpdater", "download " + requestUrl);
        HttpClient2 httpClient = new HttpClient2(requestUrl, netConfig);
        StringBuilder content = new StringBuilder();
        int ret = httpClient.downloadToBuilder(content);
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteConfig() Failed to download jsview config json file.");
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteConfig() " + httpClient.getResult());
            return -20000 + ret;
        }


        String result = null;
        try {
            // Only the "data" object of the response is used, turned back into a string for Gson.
            // A body that is not JSON, or has no data object, returns -1.
            JSONObject data = new JSONObject(content.toString()).optJSONObject("data");
            if (data != null) {
                result = data.toString();
            }
        } catch (JSONException ex) {
            Log.e("JsViewCoreUpdater", "JSON failed str=" + content.toString());
        }

        if (result == null) {
            return -1;
        }

        CoreRegistry registry = new CoreRegistry();
        // Relative package urls resolve against the server actually requested, including the
        // default one.
        ret = parseRemoteConfigInfo(serverUrl, requestUrl, result, registry);
        if (ret < 0) {
            return ret;
        }

        // The registry must describe the requested version; a mismatch returns -8 before any
        // package download.
        if (!serviceId.equals(registry.core.version)) {
            Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteConfig() " + httpClient.getResult());
            return -8;
        }

        //确保远程Tarball已经下载
        ret = ensureRemoteTarballs(serviceId, registry, netConfig, callback);
        if (ret < 0) {
            return ret;
        }

        //查找本地信息
        ret = findLocalConfig(serviceId, outLocalServiceCore);
        // After a successful download, not-found (-1001) is reported as -1005; other errors pass
        // through.
        if  (ret == -1001) {
            ret = -1005;
        }

        if (ret < 0) {
            return ret;
        }

        return 0;
    }

    /**
     * 获取当前apk版本标记文件的修改时间
     */
    public long getStoreTimestamp() {
        ApkVersionProvider.ApkVersionInfo apkVer = ApkVersionProvider.getApkVersionInfo(context);
        String idLockFileName = "AppVer_Parser_" + apkVer.versionCode + "_" + apkVer.lastUpdateTime;
        // Uses the same marker name the constructor writes. File.lastModified returns 0 when the
        // marker is absent.
        File file = new File(storeDir, idLockFileName);
        return file.lastModified();
    }

    /**
     * 清理过期的核心版本
     * @param toEvictVersions 待清除的版本列表
     */
    public void cleanExpiredCores(ArrayList<String> toEvictVersions) {
        // Null or empty input changes nothing and does not save.
        if (toEvictVersions == null || toEvictVersions.size() <= 0) {
            return;
        }

        //清理指定版本信息
        for (String version : toEvictVersions) {
            slots.remove(version);
        }

        //保存配置文件
        String localConfigFile = storeDir + SERVICE_CONFIG_JSON;
        // Entries are removed and saved before the directories are deleted. A save failure is only
        // logged, and deletion still happens.
        int ret = saveConfigInfo(localConfigFile);
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.cleanExpireCore() Failed to save v8 remote config info to: " + localConfigFile);
        }

        //删除对应版本目录
        for (String version : toEvictVersions) {
            // Deletes the same storeDir plus version plus '/' path that downloadAndParseTarball
            // moves extracted packages into.
            FileUtils.deleteFile(storeDir + version + '/');
        }
    }

    /**
     * 返回核心版本号
     */
    public Set<String> getVersionKeys() {
        // Returns a copy, so callers can iterate it or pass parts of it to cleanExpiredCores while
        // the map changes.
        return new HashSet<String>(slots.keySet());
    }

    /**
     * 加载配置
     */
    public int loadConfigJson() {
        //加载本地配置文件
        int ret = loadLocalConfigInfo();
        // A negative code can come only from saving the updated map, since loading returns 0 for
        // missing, unreadable or unparsable files.
        if (ret < 0) {
            Log.e("JsViewCoreUpdater", "ConfigParser.loadConfigJson() Failed to load local config json. ret = " + ret);
            return ret;
        }

        Log.i("JsViewCoreUpdater", "ConfigParser.loadConfigJson() Complete to load config json.");
        return 0;
    }

    /**
     * 配置存储格式基类
     */
    static public class ConfigBase {
        /**
         * 拷贝配置信息
         */
        public void assign(ConfigBase another) {

            // Fields are collected from the runtime class of another and all its superclasses,
            // then copied onto this object by reference. This must therefore be an instance of
            // that class or a subclass, or Field.set throws and the error is rethrown as
            // RuntimeException.
            ArrayList<Field> fields = new ArrayList<Field>();
            Class klass = another.getClass();
            while (klass != null) {
                fields.addAll(Arrays.asList(klass.getDeclaredFields()));
                klass = klass.getSuperclass();
            }

            try {
                for (Field field : fields) {
                    // setAccessible lets non-public fields be copied too.
                    field.setAccessible(true);
                    field.set(this, field.get(another));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        /**
         * 获取对象Json
         */
        @Override
        public String toString() {
            // Renders the object as JSON; the log lines rely on this to print slot directories.
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    // 配置文件缓存的地址
    static public final String SERVICE_CONFIG_JSON = "jsview-coreupdate-config.json";
    /**
     * Built-in engine keys are this prefix plus the parsed revision, such as "v8-12".
     */
    static public final String SERVICE_BUILDIN_V8_VERSION_PREFIX = "v8-";
    /**
     * The v8Ver given to loaded core entries that lack one; it has the same form as a built-in
     * engine key.
     */
    static public final String SERVICE_DEFAULT_V8_VERSION = "v8-59";
    // 默认配置服务器地址
    static public final String SERVICE_CONFIG_SERVER_URL = "https://launcher.cluster.example/jsview/version/";
}
