/*
 * Downloads, unpacks and caches per-app JavaScript bundles under the cache directory's
 * localizationJs folder, then hands the resulting MiniAppParams to callbacks on the main thread.
 * Each bundle is an engine script plus a dist file tree. The singleton's public methods resolve an
 * app name, fetching jsv-info.json beside the page URL when none is given, and delegate to a
 * per-app JSLocalizationUtilImp kept in a static table. Each Imp tracks a numeric state, queues
 * callbacks, and runs network and unzip work on one shared single-thread executor, which
 * initExecutor must create before any of that work is queued. Each version gets its own folder
 * holding app.cfg, engine.js, dist and an endFlag2 marker written last, and readers accept a
 * folder only when an endFlag file is present.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.MD5Util;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.http.HttpConnection;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;
import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSLocalizationUtil {
    /**
     * One Imp per app name, created lazily by getImp; the Hashtable together with the synchronized
     * getImp makes two first requests for the same name share one Imp and so one callback list and
     * state.
     */
    private static final Hashtable<String, JSLocalizationUtilImp> implCache = new Hashtable<>();
    /**
     * The only instance, since the constructor is private; the public and inner-class code reach
     * the per-app Imps through it.
     */
    public static JSLocalizationUtil instance = new JSLocalizationUtil();
    /**
     * 创建主线程Handler，用于切换回主线程
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every Imp, so asset unzips, version checks and downloads run one at a time in
     * submission order; it is null until initExecutor and again after shutdownExecutor.
     */
    ExecutorService executor;

    private JSLocalizationUtil() {
    }

    /**
     * Posts one main-thread notification per non-null callback, then empties the list so these
     * callbacks are not answered a second time by a later result; each posted lambda keeps its own
     * callback reference, so clearing right away is harmless, and a null params turns into
     * onError(-1) inside notifyParams.
     */
    static void dispatchParams(final List<LocalizationCallback> callbacks, final MiniAppParams params) {
        for (final LocalizationCallback callback : callbacks) {
            if (callback != null) {
                mainHandler.post(() -> {
                    notifyParams(params, callback);
                });
            }
        }
        callbacks.clear();
    }

    /**
     * Same fan-out as dispatchParams but for errors: every waiting callback gets the same code and
     * exception on the main thread, and the list is emptied.
     */
    static void dispatchFailure(final List<LocalizationCallback> callbacks, final int code, final Exception throwable) {
        for (final LocalizationCallback callback : callbacks) {
            if (callback != null) {
                mainHandler.post(() -> {
                    notifyFailure(callback, code, throwable);
                });
            }
        }
        callbacks.clear();
    }

    /**
     * onFinished means the local copy was already current and nothing new was downloaded; the list
     * is emptied like the other dispatchers.
     */
    private static void dispatchFinished(final List<LocalizationCallback> callbacks) {
        for (final LocalizationCallback callback : callbacks) {
            if (callback != null) {
                mainHandler.post(() -> {
                    callback.onFinished();
                });
            }
        }
        callbacks.clear();
    }

    /**
     * Rebuilds the URI from scheme, host, port, path, query and fragment only, so any user-info
     * part is dropped before the request URL is formed; a syntax error is rethrown unchecked and
     * so escapes downloadToFile's IOException signature.
     */
    private static URI normalizeUri(URI uri) {
        try {
            // 重新构建 URI，去掉用户信息部分
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to parse URI", e);
        }
    }

    /**
     * Removes everything below rootFolder but keeps the folder itself, so a version folder can be
     * refilled at the same path.
     */
    private static void deleteContents(File rootFolder) {
        File[] children = rootFolder.listFiles();
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    /**
     * Depth-first: children go before their parent because File.delete fails on a non-empty
     * directory; delete results are not checked.
     */
    private static void deleteRecursively(File rootFile) {
        if (rootFile.isDirectory()) {
            for (File child : rootFile.listFiles()) {
                deleteRecursively(child);
            }
        }
        rootFile.delete();
    }

    /**
     * Canonicalises both paths so "..", "." and links are resolved before comparing; the target
     * must equal the base or start with base plus a separator, and the separator stops a sibling
     * such as /c/dist2 passing as inside /c/dist. Example: base /c/dist with name "../x.js"
     * resolves to /c/x.js, which fails the check and throws.
     */
    private static File resolveInside(File baseFolder, String name) throws IOException {
        File target = new File(baseFolder, name);
        String basePath = baseFolder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    /**
     * Extracts entries in stream order; because each name goes through resolveInside, one entry
     * pointing outside targetFolder aborts the whole extraction with IOException, leaving files
     * already written in place.
     */
    private static void extractZip(File targetFolder, ZipInputStream zipStream) throws IOException {
        ZipEntry zipEntry;
        File targetFile;

        // walk through all files and folder in the zip, write all entries until the stream has been completely read
        while ((zipEntry = zipStream.getNextEntry()) != null) {

            targetFile = resolveInside(targetFolder, zipEntry.getName());

            if (zipEntry.isDirectory()) {

                // if the entry is a directory, make the directory
                targetFile.mkdirs();
            } else {

                // write other files to disk, making their folders first
                targetFile.getParentFile().mkdirs();
                writeZipEntry(targetFile, zipStream);
            }

            // Moves the stream past the rest of the current entry so getNextEntry starts at the
            // next header.
            zipStream.closeEntry();
        }

        // Closing the ZipInputStream also closes the asset stream it wraps; this happens only when
        // every entry was read without error.
        zipStream.close();
    }

    /**
     * Copies only the current entry: read returns -1 at the end of that entry, not of the archive,
     * and the data moves in 10 KB chunks through the Sentry file-instrumentation wrapper.
     */
    private static void writeZipEntry(File targetFile, ZipInputStream zipStream) throws IOException {
        FileOutputStream zos = SentryFileOutputStream.Factory.create(new FileOutputStream(targetFile), targetFile);
        BufferedOutputStream fos = new BufferedOutputStream(zos);

        int size;
        byte[] buffer = new byte[10 * 1024];

        while ((size = zipStream.read(buffer, 0, buffer.length)) != -1) {
            fos.write(buffer, 0, size);
        }

        // Buffered bytes must reach the file stream before the sync, otherwise the disk sync would
        // miss the tail still held in the buffer.
        fos.flush();
        zos.getFD().sync();
        fos.close();
    }

    /**
     * The target file is opened, and so created or truncated, before the connection is made, so a
     * failed request leaves an empty file behind; cleanBrokenFiles looks for exactly that case
     * with a zero-length engine.js.
     */
    private static void downloadToFile(URI url, File targetFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            String newUrl = normalizeUri(url).toString();

            FileOutputStream zos = SentryFileOutputStream.Factory.create(new FileOutputStream(targetFile), targetFile);
            output = new BufferedOutputStream(zos);

            HttpConnection connectionToContent = JSViewHttpRequester.openConnection(newUrl);
            // Only the connect timeout is set here, at 10 seconds; reads use whatever
            // HttpConnection does by default.
            connectionToContent.setConnectTimeout(10000);
            input = connectionToContent.getInputStream();

            int len;
            byte[] buffer = new byte[100 * 1024];
            // Copies in 100 KB chunks, flushing each one; an interrupt on the worker thread ends
            // the copy with IOException and leaves a partial file.
            while ((len = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    System.out.print("interrupted");
                    throw new IOException("Download was interrupted.");
                }
                output.write(buffer, 0, len);
                output.flush();
            }
            // Disk sync happens only after the whole body has been written, so an interrupted or
            // failed copy skips it.
            zos.getFD().sync();
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Fills one version folder in a fixed order: app.cfg with the config JSON, then engine.js,
     * then every dist file, and endFlag2 last. Since findLocalInfo and isVersionReady accept a
     * folder only with a marker, a download that throws part way leaves a folder they ignore. In
     * this class, info.getVersion holds the config JSON text and info.getName the engine URL.
     */
    public static void downloadJs(JSDownloadInfo info, String targetPath) throws IOException, URISyntaxException {
        Log.d("JSLocalizationUtil", "downloadJS");
        File cfgFile = new File(targetPath, "app.cfg");
        // If app.cfg is absent the folder tree is created; if present, the whole folder is emptied
        // first, app.cfg included, so no file from an older attempt survives next to the new ones.
        if (!cfgFile.exists()) {
            //该文件不存在则创建，包括其父类文件夹。
            cfgFile.getParentFile().mkdirs();
            cfgFile.createNewFile();
        } else {
            //该文件存在则进行清空
            File dir = new File(targetPath);
            deleteContents(dir);
        }

        // The config JSON written here is read back later by LocalJsInfo.loadCfg to rebuild the
        // params offline.
        Writer writer = new SentryFileWriter(cfgFile);
        writer.write(info.getVersion());
        writer.close();

        // check for engine
        String engineUrl = info.getName();
        if (engineUrl != null) {
            // download engine
            File engine = new File(targetPath, "engine.js");
            downloadToFile(new URI(engineUrl), engine);
        } else {
            System.out.println("missing engineUrl.");
        }

        String distDir = info.getUrl();

        // Each manifest entry is fetched from the dist base plus the entry and stored under dist
        // with the same relative path.
        List<String> files = info.getFiles();
        for (String fileName : files) {
            // trim ./ from path.
            fileName = fileName.replaceFirst("\\./", "");
            // combine url.
            String fullUrl = distDir + fileName;
            // download.
            File dest = resolveInside(new File(targetPath, "dist"), fileName);
            // resolveInside keeps each file under dist; an entry such as "../x.js" throws
            // IOException and stops the whole download before endFlag2 is written.
            dest.getParentFile().mkdirs();
            downloadToFile(new URI(fullUrl), dest);
        }

        //标记文件，用于判断此js文件是否下载完毕
        File endFile = new File(targetPath, "endFlag2");
        endFile.createNewFile();
        FileOutputStream endFos = SentryFileOutputStream.Factory.create(new FileOutputStream(endFile), endFile);
        endFos.write("seldanix".getBytes());
        endFos.flush();
        endFos.close();
        Log.d("JSLocalizationUtil", "downloadJS end");
    }

    /**
     * Called on the main thread from dispatchParams; a null params becomes onError(-1) instead of
     * onParamsReady.
     */
    private static void notifyParams(MiniAppParams params, LocalizationCallback callback) {
        if (params == null) {
            callback.onError(-1, new IllegalStateException("fail to get params"));
        } else {
            callback.onParamsReady(params);
        }
    }

    private static void notifyFailure(LocalizationCallback callback, int errorCode, Exception throwable) {
        callback.onError(errorCode, throwable);
    }

    /**
     * Queued tasks still run, but no new ones are accepted; the field is nulled so a later
     * initExecutor creates a fresh executor.
     */
    public void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public void loadLocalization(final Context context, final MiniAppParams params, final LocalizationCallback callback) {
        if (TextUtils.isEmpty(params.getAppName())) {
            String currentDic = params.getUrl().substring(0, params.getUrl().lastIndexOf('/'));
            String parentUrl = currentDic.substring(0, currentDic.lastIndexOf('/'));
            Log.d("JSLocalizationUtil", "parentUrl:" + parentUrl);
            JSViewHttpRequester.fetchTextAsync(parentUrl + "/jsv-info.json", new JSViewHttpRequester.HttpResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject pkgJsonObject = new JSONObject(result);
                        String appName = pkgJsonObject.getJSONObject("version").getString("AppName");
                        // The fetched text is stored before loadWithUpdate so the fetchAndUpdate
                        // that follows reuses it instead of fetching jsv-info.json a second time;
                        // it is consumed once.
                        instance.getImp(appName).setCachedInfo(result);
                        instance.getImp(appName).loadWithUpdate(context, params, callback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // JSON errors reach this callback directly through onFail with code -1,
                        // not through the main-handler dispatch.
                        onFail(e);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    callback.onError(-1, e);
                }

            });
        } else {
            instance.getImp(params.getAppName()).loadWithUpdate(context, params, callback);
        }
    }

    public void clearCache(Context context, String appName) {
        instance.getImp(appName).clearAppCache(context);
    }

    /**
     * Same name resolution as loadLocalization, but ends in loadWithoutUpdate, which checks
     * whether the exact remote version folder is complete instead of comparing against the highest
     * local version.
     */
    public void requestParams(final Context context, final MiniAppParams params, final LocalizationCallback callback) {
        if (TextUtils.isEmpty(params.getAppName())) {
            String currentDic = params.getUrl().substring(0, params.getUrl().lastIndexOf('/'));
            String parentUrl = currentDic.substring(0, currentDic.lastIndexOf('/'));
            Log.d("JSLocalizationUtil", "parentUrl:" + parentUrl);
            JSViewHttpRequester.fetchTextAsync(parentUrl + "/jsv-info.json", new JSViewHttpRequester.HttpResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject pkgJsonObject = new JSONObject(result);
                        String appName = pkgJsonObject.getJSONObject("version").getString("AppName");
                        instance.getImp(appName).setCachedInfo(result);
                        instance.getImp(appName).loadWithoutUpdate(context, params, callback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFail(e);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    callback.onError(-1, e);
                }
            });
        } else {
            instance.getImp(params.getAppName()).loadWithoutUpdate(context, params, callback);
        }
    }

    /**
     * Returns the existing Imp for the name or creates and stores a new one, so every caller for
     * one app shares its state, pending tasks and callback list.
     */
    public synchronized JSLocalizationUtilImp getImp(String appName) {
        if (implCache.containsKey(appName)) {
            return implCache.get(appName);
        } else {
            JSLocalizationUtilImp imp = new JSLocalizationUtilImp(appName);
            implCache.put(appName, imp);
            return imp;
        }
    }

    /**
     * Cache-only read: picks the finished local version with the newest folder modification time
     * and answers with onLoaded or onError.
     */
    public void getLastParams(Context context, String appName, LocalizationCallback callback) {
        instance.getImp(appName).getLastLocalizationParams(context, callback);
    }

    /**
     * Cache-only read like getLastParams, but picks the highest finished version number instead of
     * the most recently touched one.
     */
    public void getLocalizedParams(Context context, String appName, LocalizationCallback callback) {
        instance.getImp(appName).getParamsWithLocalization(context, callback);
    }

    /**
     * Creates the executor only when none exists, so repeated calls reuse one worker thread.
     */
    public void initExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * onParamsReady follows a fresh download or a switch to another local version, onLoaded
     * follows a cache read, and onFinished means the local copy is already current. onError codes
     * used here: -1 general failure, -2 asset unzip failed, -3 app name mismatch, -4 no network.
     */
    public interface LocalizationCallback {
        /**
         * localization error
         */
        void onError(int errorCode, Exception e);

        /**
         * params ready
         */
        void onParamsReady(MiniAppParams params);


        void onLoaded(MiniAppParams params);

        void onFinished();
    }

    /**
     * Per-app worker: it holds the waiting callbacks and the unzip/update state, and every file
     * path it builds uses the app name with '/' replaced by '.', so "shop/home" maps to the folder
     * localizationJs/shop.home.
     */
    public class JSLocalizationUtilImp {
        /**
         * Cache reads deferred while the bundled asset is being unzipped; UnZipWork runs them once
         * extraction ends, whether it succeeded or failed.
         */
        private final List<Runnable> pendingTasks = new LinkedList<>();
        /**
         * Requests waiting on the update in progress; every dispatch helper answers all of them at
         * once and clears the list.
         */
        final List<LocalizationCallback> callbacks = new LinkedList<>();
        final String appName;
        // 0:未完成, 1:正在解压, 2:资源已就绪, 3:资源不可用, 4:正在更新
        private int state = 0;
        /**
         * Makes cleanBrokenFiles run only on the first cache read of this Imp.
         */
        private boolean needsInit = true;
        /**
         * Raw jsv-info.json text handed over by setCachedInfo; fetchAndUpdate clears it after one
         * use so the next update fetches fresh text.
         */
        private String cachedInfoJson;

        JSLocalizationUtilImp(String appName) {
            this.appName = appName;
        }

        /**
         * Runs on the executor. It reads jsv-info.json, checks the app name, decides whether a
         * download is needed, fetches engine.js, then asks the core manager for the runtime and
         * queues the dist download once the core is ready. Every outcome is reported to all queued
         * callbacks.
         */
        private void fetchAndUpdate(MiniAppParams params, Context context, boolean isFoce) {
            try {
                String currentDic = params.getUrl().substring(0, params.getUrl().lastIndexOf('/'));
                String parentUrl = currentDic.substring(0, currentDic.lastIndexOf('/'));
                Log.d("JSLocalizationUtil", "parentUrl:" + parentUrl);
                // Uses the text cached by loadLocalization or requestParams if present, otherwise
                // a blocking fetch from the parent folder.
                String infoJson = TextUtils.isEmpty(this.cachedInfoJson) ? JSViewHttpRequester.fetchText(parentUrl + "/jsv-info.json") : this.cachedInfoJson;
                this.cachedInfoJson = null;
                JSONObject pkgJsonObject = new JSONObject(infoJson);
                JSONObject version = pkgJsonObject.getJSONObject("version");
                String aName = version.getString("AppName");
                // A jsv-info.json naming another app ends with code -3 instead of writing into
                // this app's cache.
                if (appName.equals(aName)) {
                    String realAppName = aName.replaceAll("/", ".");
                    // The version string is reduced to numeric parts for comparison, while the raw
                    // AppVersion string names the folder.
                    String[] versionInfo = LocalJsInfo.parseVersion(version.getString("AppVersion"));
                    // get unzip dic path.
                    File unzipDic = new File(context.getCacheDir() + "/localizationJs/" + realAppName + "/" + version.getString("AppVersion"));
                    // Forced path: compares the remote version with the highest finished local
                    // one; for example local [1,2,0] against remote [1,1,9] gives 1, so nothing is
                    // downloaded and the callbacks get onFinished.
                    if (isFoce) {
                        LocalJsInfo info = findLocalInfo(context, realAppName, true);
                        if (info != null && info.compareWithVersion(versionInfo) >= 0) {
                            Log.d("JSLocalizationUtil", "do not update");
                            dispatchFinished(callbacks);
                            // Touching the folder keeps it among the three newest that
                            // trimOldVersions keeps, and makes it the pick for most-recent
                            // lookups.
                            unzipDic.setLastModified(System.currentTimeMillis());
                            return;
                        }
                    } else {
                        // check version and download.
                        boolean versionReady = isVersionReady(context, realAppName, version.getString("AppVersion"));
                        if (versionReady) {
                            Log.d("JSLocalizationUtil", "do not update");
                            LocalJsInfo info = findLocalInfo(context, realAppName, false);
                            unzipDic.setLastModified(System.currentTimeMillis());
                            // findLocalInfo here picks by modification time; if that pick has the
                            // remote version's name the callbacks get onFinished, otherwise they
                            // get the params of the version it picked.
                            if (version.getString("AppVersion").equals(info.versionName)) {
                                dispatchFinished(callbacks);
                            } else {
                                dispatchParams(callbacks, findLocalInfo(context, realAppName, false).toMiniAppParams(context));
                            }
                            return;
                        }
                    }
                    Log.d("JSLocalizationUtil", "downloadDat");
                    // download version data.
                    File cfgFile = new File(unzipDic, "app.cfg");
                    if (!cfgFile.exists()) {
                        //该文件不存在则创建，包括其父类文件夹。
                        cfgFile.getParentFile().mkdirs();
                        cfgFile.createNewFile();
                    } else {
                        //该文件存在则进行清空
                        JSLocalizationUtil.deleteContents(unzipDic);
                    }
                    // download engine
                    String engineUrl = TextUtils.isEmpty(params.getEngineUrl()) ? version.getString("EngineJsUrl") : params.getEngineUrl();
                    File engine = new File(unzipDic, "engine.js");
                    JSLocalizationUtil.downloadToFile(new URI(engineUrl), engine);
                    String seldaNixVersionCode = TextUtils.isEmpty(params.getCoreVersionRange()) ? version.getString("Core") : params.getCoreVersionRange();
                    // The dist download is queued only after the core manager reports the
                    // requested runtime range as ready; a core failure answers all callbacks with
                    // -1.
                    JSViewCoreManager.getInstance().preDownloadCoreAsync(context, seldaNixVersionCode, new JSViewCoreManager.CoreLoadingStateListener() {
                        @Override
                        public void onCoreStartLoad(String coreVersion) {
                        }

                        @Override
                        public void onCoreReady(final String coreRange, int total, int max) {
                            Log.d("JSLocalizationUtil", "onVersionReady:" + coreRange);
                            executor.execute(() -> {
                                try {
                                    JSDownloadInfo info = new JSDownloadInfo();
                                    info.setPath(realAppName);
                                    info.setName(engineUrl);
                                    // distDir starts as the engine URL without its file name and
                                    // is replaced below when the engine URL is not http.
                                    String distDir = engineUrl.substring(0, engineUrl.lastIndexOf('/'));
                                    if (!distDir.startsWith("http")) {
                                        // 当前地址不是http路径
                                        Uri engineUri = Uri.parse(engineUrl);
                                        Uri mainUri = Uri.parse(params.getUrl());
                                        List<String> mainPathList = mainUri.getPathSegments();
                                        List<String> engineList = engineUri.getPathSegments();
                                        int ca = 0;
                                        // 相对路径，需要拼接host
                                        if (engineList.get(0).startsWith(".")) {
                                            ca = engineList.get(0).length() - engineList.get(0).replaceAll("\\.", "").length() - 1;
                                            engineList = engineList.subList(1, engineList.size());
                                        }
                                        if (ca >= 0) {
                                            mainPathList = mainPathList.subList(0, mainPathList.size() - ca - 1);
                                        }
                                        String mainUrlStr = mainUri.toString();
                                        String url = mainUrlStr.substring(0, mainUrlStr.indexOf(mainUri.getPath()));
                                        Uri.Builder newUrl = Uri.parse(url).buildUpon();
                                        for (String string : mainPathList) {
                                            newUrl.appendEncodedPath(string);
                                        }
                                        for (String string : engineList) {
                                            newUrl.appendEncodedPath(string);
                                        }
                                        distDir = newUrl.build().toString();
                                    }
                                    Uri distUri = Uri.parse(distDir);
                                    String url;
                                    // When DIST_BASE is missing it is derived and stored in the
                                    // version JSON, so app.cfg records the base that
                                    // toMiniAppParams later swaps for the local dist folder.
                                    if (!version.has("DIST_BASE")) {
                                        url = distDir.replace(distUri.getLastPathSegment(), "");
                                        info.setUrl(url);
                                        version.put("DIST_BASE", url);

                                    } else {
                                        url = version.getString("DIST_BASE");
                                        info.setUrl(url);
                                    }
                                    JSONArray fileList = null;
                                    String manifest;
                                    // A DIST_DIR object supplies the base and the file list inline
                                    // and overrides the base above; otherwise the file list is
                                    // fetched as a JSON array from distDir.
                                    if (version.has("DIST_DIR")) {
                                        JSONObject distJson = version.getJSONObject("DIST_DIR");
                                        url = distJson.getString("base");
                                        info.setUrl(url);
                                        fileList = distJson.getJSONArray("dirInfo");
                                    } else {
                                        manifest = JSViewHttpRequester.fetchText(distDir);
                                        fileList = new JSONArray(manifest);
                                    }
                                    ArrayList<String> arrayList = new ArrayList<>();
                                    for (int i = 0; i < fileList.length(); i++) {
                                        arrayList.add(fileList.optString(i));
                                    }
                                    info.setFiles(arrayList);
                                    // The version JSON, now holding DIST_BASE, becomes app.cfg,
                                    // and the md5 field carries the AppVersion string that names
                                    // the folder.
                                    info.setVersion(version.toString());
                                    info.setMd5(version.getString("AppVersion"));
                                    downloadJs(info, unzipDic.getPath());
                                    // The LocalJsInfo gets cfg in memory, so toMiniAppParams does
                                    // not need to read app.cfg back from disk.
                                    LocalJsInfo js = new LocalJsInfo();
                                    js.appName = info.getPath();
                                    js.version = LocalJsInfo.parseVersion(info.getMd5());
                                    js.versionName = info.getMd5();
                                    js.cfg = version;
                                    final MiniAppParams params = js.toMiniAppParams(context);
                                    dispatchParams(callbacks, params);
                                    // delete old version.
                                    trimOldVersions(new File(context.getCacheDir() + "/localizationJs/" + realAppName));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    dispatchFailure(callbacks, -1, e);
                                }
                            });
                        }

                        @Override
                        public void onCoreFail(String coreRange, String message) {
                            dispatchFailure(callbacks, -1, new Exception("core download failed"));
                        }

                        @Override
                        public void onProgress(String coreVersion, int downloadBytes, int totalBytes, int downloadSpeed, int allSpeed, String msg) {
                        }
                    });
                } else {
                    dispatchFailure(callbacks, -3, new IllegalArgumentException("Real AppName is " + aName));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures before the core request, such as the info fetch, JSON parsing or the
                // engine download, end here with code -1.
                dispatchFailure(callbacks, -1, e);
            }
        }

        /**
         * Static helper run on the main thread: a null info, or one whose conversion fails,
         * becomes onError(-1); otherwise onLoaded.
         */
        private static void notifyFromInfo(LocalJsInfo info, Context context, LocalizationCallback callback) {
            MiniAppParams params = info == null ? null : info.toMiniAppParams(context);
            if (params == null) {
                callback.onError(-1, new IllegalStateException("fail to get params"));
            } else {
                callback.onLoaded(params);
            }
        }

        /**
         * A failed asset unzip (state 3) answers with -2 at once; otherwise the lookup runs on the
         * calling thread, which is the executor thread for deferred tasks, and only the callback
         * is posted to the main thread.
         */
        private void deliverFromCache(LocalizationCallback callback, final Context context, final String appName, boolean isOnlyFinished) {
            if (state == 3) {
                // The callback is copied into a LinkedList because dispatchFailure clears the
                // list, and the fixed-size list from Arrays.asList would throw on clear.
                dispatchFailure(new LinkedList<>(Arrays.asList(callback)), -2, new IOException("Local cache is empty"));
                return;
            }
            final LocalJsInfo info = findLocalInfo(context, appName, isOnlyFinished);
            mainHandler.post(() -> {
                notifyFromInfo(info, context, callback);
            });
        }

        /**
         * Runs each deferred cache read in the order it was added, then drops them all so they
         * never run twice.
         */
        private synchronized void runPendingTasks() {
            for (Runnable task : pendingTasks) {
                task.run();
            }
            pendingTasks.clear();
        }

        /**
         * Runs on the executor. It looks for the asset localizationJs/<fileName>.zip and extracts
         * it into the cache's localizationJs folder, so the archive itself must hold the
         * app/version folder layout that findLocalInfo searches.
         */
        class UnZipWork implements Runnable {
            AssetManager asset;
            String fileName;
            File targetDic;

            @Override
            public void run() {
                try {
                    for (String item : asset.list("localizationJs")) {
                        if (item.endsWith("." + "zip")) {
                            // Cuts the four characters of ".zip", so "shop.home.zip" is compared
                            // as "shop.home".
                            int i = item.length() - 4;
                            // 不包含 .zip
                            if (item.substring(0, i).equals(fileName)) {
                                InputStream in = asset.open("localizationJs/" + item);
                                ZipInputStream inZip = new ZipInputStream(in);
                                JSLocalizationUtil.extractZip(targetDic, inZip);
                                Log.d("JSLocalizationUtil", "un zip success！");
                                // State goes to 2 before the deferred reads run so that their
                                // lookups are not short-circuited by the state 1 check.
                                state = 2;
                                runPendingTasks();
                                return;
                            }
                        }
                    }
                    // No matching archive is handled like a failed extraction: state 3, and every
                    // deferred read then fails with -2.
                    throw new IOException("No such file " + fileName + ".zip in asset");
                } catch (IOException e) {
                    e.printStackTrace();
                    state = 3;
                    runPendingTasks();
                }
            }
        }

        /**
         * A second call while extraction is running does nothing, so repeated cache reads do not
         * queue duplicate extractions.
         */
        private void unzipAssetJs(Context context) {
            Log.d("JSLocalizationUtil", "unGzipAssetJs:" + state);
            if (state == 1) {
                Log.d("JSLocalizationUtil", "skip unGzipAssetJs");
                return;
            }
            // State 1 is set before the work is queued, so a getParamsFromCache right after this
            // defers its lookup until UnZipWork finishes.
            state = 1;
            String assetName = appName.replaceAll("/", ".");
            AssetManager asset = context.getAssets();
            File targetDic = new File(context.getCacheDir().getPath() + "/localizationJs");
            UnZipWork work = new UnZipWork();
            work.asset = asset;
            work.fileName = assetName;
            work.targetDic = targetDic;
            executor.execute(work);
        }

        /**
         * Extracts a password-protected archive with zip4j into outputPath.
         */
        final void extractEncryptedZip(final File targetFile, final String outputPath, final String pwd) throws ZipException {
            ZipFile zipFile = new ZipFile(targetFile);
            zipFile.setPassword(pwd.toCharArray());
            zipFile.extractAll(outputPath);
        }

        /**
         * Checks each version folder of this app and stops scanning a folder at the first endFlag2
         * or the first empty engine.js, whichever the listing shows first. An empty engine.js
         * empties the folder. An endFlag2 holding other than the marker text is compared with the
         * MD5 of dist, and a mismatch empties the folder. Any exception is logged and ignored.
         */
        private void cleanBrokenFiles(Context context) {
            try {
                String currentAppName = appName.replaceAll("/", ".");
                File unzipDic = context.getCacheDir();
                File appDic = new File(unzipDic.getPath() + "/localizationJs/" + currentAppName);
                if (appDic.exists()) {
                    File[] listFiles = appDic.listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            File[] dirFiles = file.listFiles();
                            boolean isBroken = false;
                            // Plain files and unreadable entries in the app folder are skipped.
                            if (!file.isDirectory() || dirFiles == null) {
                                continue;
                            }
                            String endFlag = null;
                            for (File dirFile : dirFiles) {
                                if (dirFile.getName().equals("endFlag2")) {
                                    // as endFlag2 exists, just need to check dist dic.
                                    endFlag = Common.readFileToString(dirFile.getPath()).trim();
                                    break;
                                } else if (dirFile.getName().equals("engine.js") && dirFile.length() == 0) {
                                    isBroken = true;
                                    break;
                                }
                            }
                            if (isBroken) {
                                deleteContents(file);
                                continue;
                            }
                            // Folders with no endFlag2, or with only the marker text, get no
                            // checksum check here.
                            if (endFlag != null && !endFlag.equals("seldanix")) {
                                String md5str = MD5Util.md5OfPath(file.getPath() + "/dist").trim();
                                Log.i("JSLocalizationUtil", "checkAndClearBrokenFile: " + md5str);
                                Log.i("JSLocalizationUtil", "checkAndClearBrokenFile: " + endFlag);
                                if (!md5str.equals(endFlag)) {
                                    deleteContents(file);
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // only keep the 3 latest versions.
        final void trimOldVersions(File appDic) {
            // listFiles is null when the folder is missing or not a directory, so there is nothing
            // to trim.
            if (appDic.listFiles() == null) {
                return;
            }
            File[] files = appDic.listFiles();
            if (files != null && files.length > 3) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Returns the sign instead of casting the long difference to int, which
                        // could overflow and flip the order.
                        long diff = f1.lastModified() - f2.lastModified();
                        if (diff > 0)
                            return 1;
                        else if (diff == 0)
                            return 0;
                        else
                            return -1;
                    }
                });
                for (int i = 0; i < files.length - 3; i++) {
                    Log.d("JSLocalizationUtil", "delete:" + files[i].getName());
                    deleteRecursively(files[i]);
                }
            }
        }

        /**
         * Queues downloadNetworkJs on the shared executor; cfg must be the JSONObject built by
         * requestLocalization.
         */
        private void scheduleDownload(Context context, String appName, Object cfg) {
            JSONObject json = (JSONObject) cfg;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    downloadNetworkJs(context, json, appName);
                }
            });
        }

        /**
         * The callback is queued first. If an update is already running (state 4) and others are
         * waiting, this one just waits for the running update's dispatch; two quick calls
         * therefore share one download and both get its result.
         */
        private void requestLocalization(Context context, MiniAppParams params, boolean isFoce, LocalizationCallback callback) {
            callbacks.add(callback);
            if (state == 4 && callbacks.size() > 1) {
                return;
            }
            // Without a network every waiting callback fails with -4 and no state change is made.
            if (NetworkHelper.isNetworkAvailable(context)) {
                state = 4;
                // With no dist URL the jsv-info.json path is used; otherwise a config object is
                // built straight from the params in the same shape app.cfg later stores.
                if (TextUtils.isEmpty(params.getDistUrl())) {
                    submitUpdateTask(context, params, isFoce);
                } else {
                    String url = params.getUrl();
                    Uri uri = Uri.parse(url);
                    try {
                        JSONObject json = new JSONObject();
                        json.put("APP_NAME", params.getAppName());
                        json.put("DIST_URL", params.getDistUrl());
                        json.put("DIST_VERSION", params.getDistVersion());
                        // JSONObject.put with a null value removes the key, so a missing dist base
                        // leaves DIST_BASE absent and the download path derives it.
                        json.put("DIST_BASE", params.getDistBase());
                        json.put("ENGINE", params.getEngineUrl());
                        json.put("COREVERSIONRANGE", params.getCoreVersionRange());
                        // The page URL is stored without its query; it is the base for a relative
                        // DIST_URL and the URL that toMiniAppParams rewrites to local files.
                        json.put("URL", uri.buildUpon().clearQuery().build().toString());
                        json.put("STARTIMG", params.getStartImage());
                        json.put("ADDHISTORY", params.getAddHistory());
                        json.put("STARTVIDEO", params.getStartVideo());
                        json.put("STARTDURATION", params.getStartDuration());
                        // The version check runs on the calling thread; only the download itself
                        // goes to the executor.
                        handleNetworkInfo(context, json, isFoce);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatchFailure(callbacks, -1, e);
                    }
                }
            } else {
                dispatchFailure(callbacks, -4, new IOException("net disconnect"));
            }
        }

        private void submitUpdateTask(final Context context, final MiniAppParams params, final boolean isFoce) {
            executor.execute(() -> {
                fetchAndUpdate(params, context, isFoce);
            });
        }

        /**
         * Runs on the executor for the params-supplied config. When the version is already
         * complete, or an exception occurs before the core request, it ends in onFinished rather
         * than an error; a real download reports through the core listener instead.
         */
        private void downloadNetworkJs(Context context, JSONObject cfg, String appName) {
            Log.d("JSLocalizationUtil", "downloadNetworkJS");
            try {
                String realAppName = appName.replaceAll("/", ".");
                final JSDownloadInfo info = new JSDownloadInfo();
                info.setPath(realAppName);

                info.setName(cfg.getString("ENGINE"));
                final String version = cfg.getString("DIST_VERSION");
                final String versionRange = cfg.getString("COREVERSIONRANGE");
                // Checked again here because the forced path in handleNetworkInfo never called
                // isVersionReady.
                boolean isReady = isVersionReady(context, realAppName, version);
                if (!isReady) {
                    JSViewCoreManager.getInstance().preDownloadCoreAsync(context, versionRange, new JSViewCoreManager.CoreLoadingStateListener() {
                        @Override
                        public void onCoreStartLoad(String coreVersion) {
                        }

                        @Override
                        public void onCoreReady(final String coreRange, int downloadBytes, int totalBytes) {
                            Log.d("JSLocalizationUtil", "onVersionReady:" + coreRange);
                            executor.execute(() -> {
                                try {
                                    String manifest;
                                    JSONArray fileList = null;
                                    if (cfg.has("DIST_DIR")) {
                                        JSONObject distJson = cfg.getJSONObject("DIST_DIR");
                                        info.setUrl(distJson.getString("base"));
                                        fileList = distJson.getJSONArray("dirInfo");
                                    } else {
                                        // DIST_URL is the manifest address itself; a relative one
                                        // is resolved against the stored page URL with the same
                                        // ".."-counting as fetchAndUpdate.
                                        String distUrl = cfg.getString("DIST_URL");
                                        if (!distUrl.startsWith("http")) {
                                            // 当前地址不是http路径
                                            Uri mainUri = Uri.parse(cfg.getString("URL"));
                                            Uri distUri = Uri.parse(distUrl);
                                            List<String> mainPathList = mainUri.getPathSegments();
                                            List<String> distList = distUri.getPathSegments();
                                            int ca = 0;
                                            // 相对路径，需要拼接host
                                            if (distList.get(0).startsWith(".")) {
                                                ca = distList.get(0).length() - distList.get(0).replaceAll("\\.", "").length() - 1;
                                                distList = distList.subList(1, distList.size());
                                            }
                                            if (ca >= 0) {
                                                mainPathList = mainPathList.subList(0, mainPathList.size() - ca - 1);
                                            }
                                            String mainUrlStr = mainUri.toString();
                                            String url = mainUrlStr.substring(0, mainUrlStr.indexOf(mainUri.getPath()));
                                            Uri.Builder newUrl = Uri.parse(url).buildUpon();
                                            for (String string : mainPathList) {
                                                newUrl.appendEncodedPath(string);
                                            }
                                            for (String string : distList) {
                                                newUrl.appendEncodedPath(string);
                                            }
                                            distUrl = newUrl.build().toString();
                                        }
                                        Uri distUri = Uri.parse(distUrl);
                                        String url;
                                        if (!cfg.has("DIST_BASE")) {
                                            url = distUrl.replace(distUri.getLastPathSegment(), "");
                                            info.setUrl(url);
                                            cfg.put("DIST_BASE", url);

                                        } else {
                                            url = cfg.getString("DIST_BASE");
                                            info.setUrl(url);
                                        }
                                        manifest = JSViewHttpRequester.fetchText(distUrl);
                                        fileList = new JSONArray(manifest);
                                    }
                                    ArrayList<String> arrayList = new ArrayList<>();
                                    for (int i = 0; i < fileList.length(); i++) {
                                        arrayList.add(fileList.optString(i));
                                    }
                                    info.setFiles(arrayList);
                                    info.setVersion(cfg.toString());
                                    info.setMd5(version);
                                    // The folder is named by DIST_VERSION, matching the path
                                    // isVersionReady checks.
                                    JSLocalizationUtil.downloadJs(info, context.getCacheDir() + "/localizationJs/" + realAppName + "/" + version);

                                    LocalJsInfo js = new LocalJsInfo();
                                    js.appName = info.getPath();
                                    js.version = LocalJsInfo.parseVersion(info.getMd5());
                                    js.versionName = info.getMd5();
                                    js.cfg = cfg;
                                    final MiniAppParams params = js.toMiniAppParams(context);
                                    dispatchParams(callbacks, params);
                                    // delete old version.
                                    trimOldVersions(new File(context.getCacheDir() + "/localizationJs/" + realAppName));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    dispatchFailure(callbacks, -1, e);
                                }
                            });
                        }

                        @Override
                        public void onCoreFail(String coreRange, String message) {
                            dispatchFailure(callbacks, -1, new Exception("core download failed"));
                        }

                        @Override
                        public void onProgress(String coreVersion, int downloadBytes, int totalBytes, int downloadSpeed, int allSpeed, String msg) {
                        }
                    });
                    // Returning here keeps the final dispatchFinished from firing while the core
                    // listener still owes a result.
                    return;
                } else {
                    Log.d("JSLocalizationUtil", "version early exist.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dispatchFinished(callbacks);
        }

        /**
         * Returns null while the asset is being unzipped. Otherwise it scans this app's version
         * folders that hold a file whose name starts with "endFlag", so both marker names count.
         * With isOnlyFinished the highest version wins, otherwise the newest modification time.
         * Offline, a candidate counts only when its COREVERSIONRANGE exactly matches one of
         * JsView's valid revisions, so a rejected folder leaves the earlier pick in place.
         */
        private LocalJsInfo findLocalInfo(Context context, String appName, boolean isOnlyFinished) {
            if (state == 1) {
                return null;
            }
            // The parameter is reassigned to the folder form, so "shop/home" looks in
            // localizationJs/shop.home.
            appName = appName.replaceAll("/", ".");
            LocalJsInfo result = null;
            final File unzipDic = context.getCacheDir();
            final File appDic = new File(unzipDic.getPath() + "/localizationJs/" + appName);
            if (appDic.exists()) {
                for (File versionDic : appDic.listFiles()) {
                    if (versionDic.isDirectory()) {
                        for (String name : versionDic.list()) {
                            if (name.startsWith("endFlag")) {
                                long lastModified = versionDic.lastModified();
                                String[] versionCode = LocalJsInfo.parseVersion(versionDic.getName());
                                // Example: folders 1.2.0 touched at 100 and 1.3.0 touched at 50;
                                // with isOnlyFinished 1.3.0 wins, without it 1.2.0 wins.
                                boolean isUseful = isOnlyFinished ? (result == null || result.compareWithVersion(versionCode) < 0) : (result == null || lastModified > result.lastModified);
                                if (isUseful) {
                                    LocalJsInfo temp = new LocalJsInfo();
                                    temp.appName = appName;
                                    temp.version = versionCode;
                                    temp.versionName = versionDic.getName();
                                    temp.lastModified = lastModified;
                                    if (!NetworkHelper.isNetworkAvailable(context)) {
                                        List<String> revisions = JsView.listValidRevisions(context);
                                        JSONObject cfg = temp.loadCfg(context);
                                        if (cfg != null) {
                                            final String coreVersionRange = cfg.optString("COREVERSIONRANGE");
                                            boolean foundVersion = false;
                                            for (String revision : revisions) {
                                                if (revision.equals(coreVersionRange)) {
                                                    foundVersion = true;
                                                    break;
                                                }
                                            }
                                            if (foundVersion) {
                                                result = temp;
                                            }
                                        }
                                    } else {
                                        result = temp;
                                    }
                                }
                                // One marker is enough; the folder's other file names are not
                                // checked.
                                break;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * isFoce is passed on as isOnlyFinished, so true selects the highest version and false the
         * most recently touched; the lookup waits in pendingTasks only while state is 1.
         */
        private void getParamsFromCache(final Context context, final String appName, final boolean isFoce, final LocalizationCallback callback) {
            Log.d("JSLocalizationUtil", "getParamsFromCache");
            Runnable work = () -> {
                deliverFromCache(callback, context, appName, isFoce);
            };
            if (state != 1) {
                work.run();
            } else {
                pendingTasks.add(work);
            }
        }

        /**
         * Mirrors the decision in fetchAndUpdate for a config built from params, except the
         * download is queued through scheduleDownload and the local pick follows isFoce.
         */
        private void handleNetworkInfo(Context context, JSONObject cfg, boolean isFoce) throws JSONException {
            // read local
            final LocalJsInfo localJS = findLocalInfo(context, appName, isFoce);
            // check version and download.
            final String[] version = LocalJsInfo.parseVersion(cfg.getString("DIST_VERSION"));
            String aName = cfg.getString("APP_NAME");
            if (appName.equals(aName)) {
                if (isFoce) {
                    // Forced path: local version greater or equal to DIST_VERSION means onFinished
                    // and no download.
                    if (localJS != null && localJS.compareWithVersion(version) >= 0) {
                        Log.d("JSLocalizationUtil", "do not update");
                        dispatchFinished(callbacks);
                        // update the last modified flag.
                        final File unzipDic = new File(context.getCacheDir() + "/localizationJs/" + appName.replaceAll("/", ".") + "/" + cfg.getString("DIST_VERSION"));
                        // Touching the folder keeps it out of trimOldVersions and makes it the
                        // most-recent pick.
                        unzipDic.setLastModified(System.currentTimeMillis());
                        return;
                    }
                } else {
                    boolean versionReady = isVersionReady(context, appName.replaceAll("/", "."), cfg.getString("DIST_VERSION"));
                    if (versionReady) {
                        Log.d("JSLocalizationUtil", "do not update");
                        final File unzipDic = new File(context.getCacheDir() + "/localizationJs/" + appName.replaceAll("/", ".") + "/" + cfg.getString("DIST_VERSION"));
                        unzipDic.setLastModified(System.currentTimeMillis());
                        // localJS was picked by modification time here; a matching name means
                        // onFinished, otherwise a fresh most-recent lookup supplies the params
                        // sent out.
                        if (cfg.getString("DIST_VERSION").equals(localJS.versionName)) {
                            dispatchFinished(callbacks);
                        } else {
                            dispatchParams(callbacks, findLocalInfo(context, appName, false).toMiniAppParams(context));
                        }
                        return;
                    }
                }
                // Reached when the forced compare finds the remote version newer or nothing local,
                // or when the exact version folder is not ready.
                scheduleDownload(context, appName, cfg);
            } else {
                dispatchFailure(callbacks, -3, new IllegalArgumentException("Real AppName is " + aName));
            }
        }

        /**
         * Returns true at the first folder with a non-empty endFlag2 or any endFlag; a folder with
         * an empty endFlag2 is emptied and the scan goes on.
         */
        private boolean hasLocalCache(Context context) {
            String aName = appName.replaceAll("/", ".");
            File unzipDic = context.getCacheDir();
            File appDic = new File(unzipDic.getPath() + "/localizationJs/" + aName);
            if (appDic.exists()) {
                for (File dic : appDic.listFiles()) {
                    if (dic.isDirectory()) {
                        for (String name : dic.list()) {
                            if (name.equals("endFlag2")) {
                                File file = new File(dic, "endFlag2");
                                if (file.length() > 0) {
                                    return true;
                                } else {
                                    deleteContents(dic);
                                }
                            } else if (name.equals("endFlag")) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Ready means endFlag exists, or endFlag2 exists and is non-empty. Only endFlag2 present
         * and empty means the folder is emptied and false is returned. Neither marker means false.
         */
        private boolean isVersionReady(Context context, String appName, String version) {
            final File unzipDic = new File(context.getCacheDir().getPath() + "/localizationJs/" + appName + "/" + version + "/endFlag");
            boolean ready = unzipDic.exists();
            final File unzipDic2 = new File(context.getCacheDir().getPath() + "/localizationJs/" + appName + "/" + version + "/endFlag2");
            if (ready == false && unzipDic2.exists() == true && unzipDic2.length() == 0) {
                File dic = new File(context.getCacheDir().getPath() + "/localizationJs/" + appName + "/" + version);
                deleteContents(dic);
                return ready;
            } else {
                return ready || unzipDic2.exists();
            }
        }

        /**
         * Consumed by the next fetchAndUpdate of this Imp and then cleared.
         */
        public void setCachedInfo(String info) {
            cachedInfoJson = info;
        }

        /**
         * Update that skips the download when any finished local version is at least the remote
         * one.
         */
        public void loadWithUpdate(Context context, MiniAppParams params, LocalizationCallback callback) {
            requestLocalization(context, params, true, callback);
        }

        /**
         * Empties the app's folder but keeps the folder; failures are only logged.
         */
        public void clearAppCache(Context context) {
            try {
                final String aName = appName.replaceAll("/", ".");
                final File unzipDic = context.getCacheDir();
                File appDic = new File(unzipDic.getPath() + "/localizationJs/" + aName);
                deleteContents(appDic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Update that skips the download only when the exact remote version folder is complete.
         */
        public void loadWithoutUpdate(Context context, MiniAppParams params, LocalizationCallback callback) {
            requestLocalization(context, params, false, callback);
        }

        /**
         * First call cleans broken folders. When no complete folder exists, the bundled asset
         * archive is unzipped and the read waits for it; otherwise state becomes 2 and the most
         * recently touched version is read at once.
         */
        public void getLastLocalizationParams(Context context, LocalizationCallback callback) {
            Log.d("JSLocalizationUtil", "getLastLocalizationParams");
            if (needsInit) {
                needsInit = false;
                cleanBrokenFiles(context);
            }
            boolean exist = hasLocalCache(context);
            if (!exist) {
                unzipAssetJs(context);
            } else {
                state = 2;
            }
            getParamsFromCache(context, appName, false, callback);
        }

        /**
         * Same preparation as getLastLocalizationParams, but the read picks the highest finished
         * version number.
         */
        public void getParamsWithLocalization(Context context, LocalizationCallback callback) {
            Log.d("JSLocalizationUtil", "getParamsWithLocalization");
            if (needsInit) {
                needsInit = false;
                cleanBrokenFiles(context);
            }
            boolean exist = hasLocalCache(context);
            if (!exist) {
                unzipAssetJs(context);
            } else {
                state = 2;
            }
            getParamsFromCache(context, appName, true, callback);
        }
    }

    /**
     * One cached version folder: versionName is the folder name, version its numeric parts, and
     * cfg the parsed app.cfg once loaded.
     */
    static class LocalJsInfo {
        String appName;
        String versionName;
        String[] version;
        JSONObject cfg;
        /**
         * Used only to pick the most recently touched folder in findLocalInfo.
         */
        private long lastModified;

        private int compareWithVersion(String[] version) {
            return compareVersions(this.version, version);
        }

        /**
         * Arrays of different length compare by length alone, so [2,0] against [1,0,0] gives -1.
         * Equal lengths compare part by part as integers, and a part that is not a number, such as
         * the empty part in "1..2", makes parseInt throw.
         */
        public static int compareVersions(String[] oldVersions, String[] newVersions) {
            // The same array, or both null, counts as equal.
            if (oldVersions == newVersions)
                return 0;
            if (oldVersions == null)
                return -1;

            if (newVersions == null)
                return 1;

            if (oldVersions.length > newVersions.length) {
                return 1;
            } else if (oldVersions.length < newVersions.length) {
                return -1;
            }

            for (int i = 0; i < oldVersions.length; i++) {
                int v1 = Integer.parseInt(oldVersions[i]);
                int v2 = Integer.parseInt(newVersions[i]);
                if (v1 > v2)
                    return 1;
                else if (v1 < v2)
                    return -1;
            }
            return 0;
        }

        /**
         * Joins every run of digits and dots, then splits on dots: "v1.2.3-beta4" has the runs
         * "1.2.3" and "4", joins to "1.2.34", and yields [1,2,34].
         */
        public static String[] parseVersion(String version) {
            Pattern pattern = Pattern.compile("[0-9.]+");
            Matcher matcher = pattern.matcher(version);
            StringBuilder sb = new StringBuilder();
            while (matcher.find()) {
                sb.append(matcher.group());
            }
            return sb.toString().split("\\.");
        }

        public MiniAppParams toMiniAppParams(Context context) {
            File unzipDic = context.getCacheDir();
            String fileName = appName.replaceAll("/", ".");
            File appDic = new File(unzipDic.getPath() + "/localizationJs/" + fileName + "/" + versionName);
            try {
                MiniAppParams params = new MiniAppParams();
                MiniAppParams.fillFromConfig(params, loadCfg(context));

                params.setEngineUrl("file://" + appDic.getPath() + "/engine.js");

                String localPath;
                // DIST_DIR's base takes priority over DIST_BASE, matching the base the download
                // used for the file URLs.
                if (cfg.has("DIST_DIR")) {
                    JSONObject distJson = cfg.getJSONObject("DIST_DIR");
                    localPath = distJson.getString("base");
                } else {
                    localPath = cfg.getString("DIST_BASE");
                }
                params.setAppName(appName);
                params.setUrl(params.getUrl().replace(localPath, "file://" + appDic.getPath() + "/dist/"));
                return params;
            } catch (Exception e) {
                e.printStackTrace();
                JSLocalizationUtil.deleteContents(appDic);
                return null;
            }
        }

        /**
         * Reads app.cfg only while cfg is still null, so later calls reuse the parsed object; a
         * read or parse failure is logged, null is returned, and the next call tries again.
         */
        public JSONObject loadCfg(Context context) {
            if (this.cfg == null) {
                try {
                    File unzipDic = context.getCacheDir();
                    String fileName = appName.replaceAll("/", ".");
                    File appDic = new File(unzipDic.getPath() + "/localizationJs/" + fileName + "/" + versionName);
                    File cfgFile = new File(appDic, "app.cfg");
                    FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(cfgFile), cfgFile);
                    String cfg = Common.readStreamToString(fis);
                    fis.close();
                    this.cfg = new JSONObject(cfg);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return this.cfg;
        }

        /**
         * Debug text with the config, numeric version and app name.
         */
        @Override
        public String toString() {
            return "LocalJsInfo{" +
                    "mCfg=" + cfg +
                    ", mVersion=" + Arrays.toString(version) +
                    ", mAppName='" + appName + '\'' +
                    '}';
        }
    }
}
