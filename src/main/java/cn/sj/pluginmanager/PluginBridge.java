/*
 * Exposes plugin loading to a web page through JavaScript-interface methods and reports results
 * back as emitted events or JavaScript callback calls. LoadPlugin2 and PreLoadPlugin parse the
 * page's JSON into a PluginEntity, record it in pluginMap or preloadMap keyed by package, and hand
 * it to PluginManager along with a DexLoadListenerImpl. That listener looks the entity up again
 * when the manager reports progress, success or failure, replies to the page and removes the
 * entry. For normal loads, success also instantiates the plugin class by reflection and calls its
 * init method with a map of host objects built by buildParams.
 */
package cn.sj.pluginmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.sj.pluginmanager.entity.PluginEntity;
import cn.sj.pluginmanager.log.BiLog;
import cn.sj.pluginmanager.utils.CommonUtils;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginBridge {

    private Context context;
    private Activity activity;
    private PluginManager pluginManager;
    private PluginBaseInterface pluginBase;
    /**
     * Normal loads waiting for a listener result, keyed by pluginId. While an entry exists,
     * LoadPlugin2 starts no second load for that id; the listener removes the entry after
     * replying. It is concurrent because JavaScript-interface calls run on a WebView background
     * thread.
     */
    private ConcurrentHashMap<String, PluginEntity> pluginMap = new ConcurrentHashMap<>();
    /**
     * Preloads that PluginManager accepted, that is, loadPlugin returned 0, keyed by pluginId.
     * PreLoadPlugin checks versions against these, and the listener removes each one after
     * emitting its final event.
     */
    private ConcurrentHashMap<String, PluginEntity> preloadMap = new ConcurrentHashMap<>();
    private float density = 1.0f;

    private View webView;

    /**
     * Bound to the looper of the constructing thread; with no looper there, Looper.myLooper() is
     * null and creating the Handler fails, so the bridge must be built on a looper thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    /**
     * Scale and root view are read from pluginManager once here, so pluginManager must be non-null
     * and later changes to either are not seen.
     */
    public PluginBridge (Context context, Activity activity, PluginBaseInterface pluginBase, PluginManager pluginManager) {
        this.context = context;
        this.activity = activity;
        this.pluginBase = pluginBase;
        this.pluginManager = pluginManager;
        density = this.pluginManager.getScale();
        webView = this.pluginManager.getRootView();
    }

    /**
     * Replies to the page for a normal load. State 1 means the dex loaded: only now is the plugin
     * instantiated and initialized, and the reply reports whether that init succeeded (error code
     * 6) or failed (-10). Any other state is a failure carrying errorCode, which is also logged as
     * a BI event.
     */
    private void sendCallback (PluginEntity pluginEntity, int state, int errorCode) {
        if (pluginEntity == null) {
            return;
        }

        String jsCallback = pluginEntity.getJsCallback();
        String jsEvent = pluginEntity.getJsEvent();
        // With neither an event name nor a callback function there is no one to reply to, and the
        // plugin is then not initialized either.
        if ((jsCallback == null || jsCallback.isEmpty()) && (jsEvent == null || jsEvent.isEmpty())) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject eventObject = new JSONObject();
            if (state == 1) {
                String pluginId = pluginEntity.getPluginId();
                String className = pluginEntity.getClassName();
                String initMethodName = pluginEntity.getInitMethod();
                ClassLoader classLoader = pluginEntity.getClassLoader();

                Map<String, Object> objectMap = buildParams(pluginEntity);
                boolean ret = initPlugin(classLoader, className, initMethodName, objectMap);

                if (ret) {
                    pluginEntity.setErrorCode(6);
                    // The callback object carries the passed state (1) as status, while the event
                    // carries status 5 with code 0 for success.
                    jsonObject.put("status", state);
                    eventObject.put("status", 5);
                    eventObject.put("code", 0);
                } else {
                    pluginEntity.setErrorCode(-10);
                    jsonObject.put("status", 0);
                    jsonObject.put("error_code", -10);
                    eventObject.put("status", 5);
                    eventObject.put("code", -10);
                }
            } else {
                // On failure the callback gets status 0 plus error_code, and the event gets status
                // 5 plus the same value as code.
                jsonObject.put("status", 0);
                jsonObject.put("error_code", errorCode);
                eventObject.put("status", 5);
                eventObject.put("code", errorCode);

                // BI
                String uuid = pluginBase.getUUID();
                // The BI event id is BiLog's description of the error code; putOpt leaves out null
                // values, so a null referrer is simply absent from the params JSON.
                String eventId = BiLog.describeError(errorCode);
                JSONObject params = new JSONObject();
                params.putOpt("packageName", pluginEntity.getPluginId());
                params.putOpt("versionCode", pluginEntity.getVersionCode());
                params.putOpt("referrer", pluginBase.getReferrer());
                params.putOpt("errorCode", errorCode);
                String data = params.toString();
                BiLog.logEvent(context, pluginBase, "h5plugin", eventId, params.toString());
            }

            // An event name takes precedence: when both are set, only emitEvent runs and the
            // callback function is not called.
            if (jsEvent != null && !jsEvent.isEmpty()) {
                pluginBase.emitEvent(jsEvent, eventObject.toString());
            } else {
                pluginBase.evaluateJsFunction(jsCallback, jsonObject.toString());
            }
        } catch (Exception e) {
            // Any JSON or bridge exception is only logged, and the page then gets no reply.
            SentryLogcatAdapter.d("PluginBridge", "Callback occurs error. " + e);
        }
    }

    /**
     * With no event name, the result goes to the listener function named in params.
     */
    @JavascriptInterface
    public void LoadPlugin (String params) {
        LoadPlugin2(null, params);
    }

    /**
     * Starts a normal load, and the order of checks matters. Debug requests and "-1" requests
     * whose plugin is already downloaded are initialized at once. A "-1" request with no local
     * copy is refused with -8. Only after these is a pending load for the same id checked, before
     * a new load is registered and handed to PluginManager.
     */
    @JavascriptInterface
    public void LoadPlugin2 (String jsEvent, String params) {
        String sdkVersion = pluginManager.getSdkVersion();
        Log.d("PluginBridge", "pluginManagerVersion = " + sdkVersion);

        // Null when params cannot be parsed, and the page then gets no reply.
        PluginEntity requestEntity = parseEntity(jsEvent, params);
        if (requestEntity == null) {
            Log.d("PluginBridge", "requestEntity is null. So return.");
            return;
        }

        boolean debug = requestEntity.isDebug();
        String jsCallback = requestEntity.getJsCallback();
        String pluginId = requestEntity.getPluginId();
        // This md5 holds the page's "version" field, because parseEntity stores it there; the JSON
        // md5 is kept in pageMd5.
        String md5 = requestEntity.getMd5();

        // Looked up now but consulted only after the md5 branches, so the debug and direct-init
        // paths run even while a load for this id is pending.
        PluginEntity cachedEntity = pluginMap.get(pluginId);
        // Debug skips download and checksum: the class comes from a loader the manager already
        // holds for the id, or else from this app's own loader.
        if (debug) {
            initPluginDirectly(requestEntity);
            // Clearing the slot lets the next request for this id start a fresh load.
            pluginMap.remove(pluginId);
            return;
        }

        // A "-1" version asks for a copy already on the device rather than a specific download,
        // and only this branch pins the version to a local one.
        if ("-1".equals(md5)) {
            // 如果远程是-1,先看是否已经下载过此插件
            ClassLoader dexClassLoader = pluginManager.getDexClassLoader(pluginId, false);
            if (dexClassLoader != null) {
                initPluginDirectly(requestEntity);
                pluginMap.remove(pluginId);
                return;
            } else {
                // 如果远程是-1,并且没下载过,再看本地是否有此插件
                PluginEntity[] localEntityList = pluginManager.getLocalPluginEntities(pluginId);
                // The event form of this reply carries status 5 and code -8; the callback form
                // carries status 0 and error_code -8.
                if (localEntityList == null || localEntityList.length == 0) {
                    // 如果本地没有此插件,返回无此插件
                    try {
                        JSONObject jsonObject = new JSONObject();
                        requestEntity.setErrorCode(-8);
                        jsonObject.put("status", 0);
                        jsonObject.put("error_code", -8);

                        if (jsEvent != null && !jsEvent.isEmpty()) {
                            JSONObject eventObject = new JSONObject();
                            eventObject.put("status", 5);
                            eventObject.put("code", -8);
                            pluginBase.emitEvent(jsEvent, eventObject.toString());
                        } else {
                            pluginBase.evaluateJsFunction(jsCallback, jsonObject.toString());
                        }
                        pluginMap.remove(pluginId);
                    } catch (Exception e) {
                        SentryLogcatAdapter.d("PluginBridge", "Debug error." + e);
                    }
                    return;
                }

                // The first local entity's version code pins the request: md5 becomes its decimal
                // string, and min, max and version code all equal it. For example, local code 7
                // gives md5 "7" and a range of 7 to 7.
                int localVersionCode = localEntityList[0].getVersionCode();
                requestEntity.setMd5(String.valueOf(localVersionCode));
                requestEntity.setVersionCode(localVersionCode);
                requestEntity.setMinVersionCode(localVersionCode);
                requestEntity.setMaxVersionCode(localVersionCode);
            }
        } else {
            // "version" is only the "-1" mark; the zip is checked against the page's md5
            requestEntity.setMd5(requestEntity.getPageMd5());
        }

        // A load for this id is already pending, so its stored entity, not this request, receives
        // the listener result.
        if (cachedEntity != null) {
            Log.d("PluginBridge", "There is a cachedEntity.So return");
            return;
        }

        // Stored before loadPlugin is called, so a result reported during that call already finds
        // the entity.
        pluginMap.put(pluginId, requestEntity);

        pluginManager.loadPlugin(requestEntity, new DexLoadListenerImpl());

        // BI
        String uuid = pluginBase.getUUID();
        // The BI event id is "min|max": versionCodeMin 3 and versionCodeMax 5 give "3|5", and a
        // "-1" request pinned to local code 7 gives "7|7".
        String eventId = requestEntity.getMinVersionCode() + "|" + requestEntity.getMaxVersionCode();
        String referrer = pluginBase.getReferrer();
        BiLog.logEventDetailed(context, pluginBase, "h5plugin", eventId, referrer, pluginId, "");
    }

    /**
     * Starts a background download of one exact version and returns a status the page reads
     * directly. -1 means unparsable or invalid input, 2 means already on the device, 1 means the
     * same version is already preloading or loading normally, and -2 means a preload of another
     * version is pending. Any other value is PluginManager.loadPlugin's result.
     */
    @JavascriptInterface
    public int PreLoadPlugin(String jsEvent, String params) {
        PluginEntity preloadEntity = parsePreLoadEntity(jsEvent, params);

        if (preloadEntity == null) {
            Log.d("PluginBridge", "PreRequestEntity is null. So return.");
            return -1;
        }

        String pluginId = preloadEntity.getPluginId();
        // optInt gives 0 for a missing versionCode, which passes this check, while optString gives
        // an empty string for a missing packageName, which is rejected.
        if (preloadEntity.getVersionCode() < 0 || pluginId == null || pluginId.isEmpty()) {
            Log.d("PluginBridge", "PreRequestEntity param is invalid. So return.");
            return -1;
        }

        JSONObject localEntity = pluginManager.checkLocalPlugin(preloadEntity);
        if (localEntity != null) {
            // 本地已有该plugin
            Log.d("PluginBridge", "There is a plugin in local. PreLoadPlugin return.");
            return 2;
        }

        // Only one preload per id is kept; a later request never replaces the pending entity,
        // whatever its version.
        PluginEntity cachedEntity = preloadMap.get(pluginId);
        if (cachedEntity != null) {
            Log.d("PluginBridge", "There is a cachedPreEntity. So return");
            if (cachedEntity.getVersionCode() == preloadEntity.getVersionCode()) {
                // plugin存在,且版本号正确,预加载正在进行中
                return 1;
            } else {
                // plugin存在,但版本号错误,不加载
                return -2;
            }
        }

        // A normal load of a different version does not stop this preload from being requested.
        PluginEntity normalEntity = pluginMap.get(pluginId);
        if (normalEntity != null && normalEntity.getVersionCode() == preloadEntity.getVersionCode()) {
            // 普通加载中已有同版本插件,直接返回
            Log.d("PluginBridge", "There is a cachedEntity. So return");
            return 1;
        }

        // Only a 0 result records the entity, and the listener emits events only for recorded
        // preloads.
        int ret = pluginManager.loadPlugin(preloadEntity, new DexLoadListenerImpl());
        if (ret == 0) {
            // 从无到有,开始下载插件
            preloadMap.put(pluginId, preloadEntity);
        } else {
            Log.d("PluginBridge", "There is a plugin in downloading. PreLoadPlugin return.");
        }
        return ret;
    }

    /**
     * dex加载状态通知接口
     */
    private class DexLoadListenerImpl implements DexLoadListener {
        /**
         * A finished preload only tells the page (status 5, code 0) and instantiates nothing. A
         * finished normal load first stores the class loader on the entity, because sendCallback's
         * success path loads the plugin class through it.
         */
        @Override
        public void onDexLoaded(String packageName, boolean isPreload, String version, DexClassLoader dexClassLoader) {
            if (isPreload) {
                PluginEntity pluginEntity = preloadMap.get(packageName);
                if (pluginEntity != null) {
                    try {
                        JSONObject eventObject = new JSONObject();
                        eventObject.put("status", 5);
                        eventObject.put("code", 0);
                        pluginBase.emitEvent(pluginEntity.getJsEvent(), eventObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Removed even when no entity was found, which frees the id for a new preload.
                preloadMap.remove(packageName);
            } else {
                PluginEntity pluginEntity = pluginMap.get(packageName);
                if (pluginEntity != null) {
                    pluginEntity.setClassLoader(dexClassLoader);
                    // State 1 selects the success path, which never reads the 5.
                    sendCallback(pluginEntity, 1, 5);
                }
                // Removed only after sendCallback returns, so while the plugin initializes, a
                // repeated LoadPlugin2 for this id still finds the pending entry and returns.
                pluginMap.remove(packageName);
            }
        }

        /**
         * Failures follow the pattern of onDexLoaded: a preload gets an event with status 5 and
         * the error code, and a normal load goes through sendCallback's failure path, which also
         * writes the BI event.
         */
        @Override
        public void onDexLoadError(String packageName, boolean isPreload, int errorCode) {
            if (isPreload) {
                PluginEntity pluginEntity = preloadMap.get(packageName);
                if (pluginEntity != null) {
                    try {
                        JSONObject eventObject = new JSONObject();
                        eventObject.put("status", 5);
                        eventObject.put("code", errorCode);
                        pluginBase.emitEvent(pluginEntity.getJsEvent(), eventObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                preloadMap.remove(packageName);
            } else {
                PluginEntity pluginEntity = pluginMap.get(packageName);
                // sendCallback returns at once for a null entity, for example when the slot was
                // already cleared.
                sendCallback(pluginEntity, 0, errorCode);
                pluginMap.remove(packageName);
            }
        }

        /**
         * Forwards intermediate states without removing anything: the event's status is the
         * manager's code, and code 2 adds progress 100.
         */
        @Override
        public void onDexLoadProgress(String packageName, boolean isPreload, int code, JSONObject progressInfo) {
            PluginEntity pluginEntity;
            if (isPreload) {
                pluginEntity = preloadMap.get(packageName);
            } else {
                pluginEntity = pluginMap.get(packageName);
            }

            // Only a null event name is skipped here, and the callback function is never used, so
            // callback-only normal loads get no progress reports.
            if (pluginEntity != null && pluginEntity.getJsEvent() != null) {
                try {
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("status", code);
                    if (code == 2) {
                        eventObject.put("progress", 100);
                    }

                    pluginBase.emitEvent(pluginEntity.getJsEvent(), eventObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a preload request for one exact version, with versionCode filling min, max and
     * version code. The JSON md5 is used as given, or taken from downloadUrl when it is empty. Any
     * exception, such as params that is not a JSON object, yields null.
     */
    private PluginEntity parsePreLoadEntity (String jsEvent, String params) {
        try {
            Log.d("PluginBridge", "::parsePreLoadEntity jsonStr = " + params);

            JSONObject pluginInfo = new JSONObject(params);

            String name = pluginInfo.optString("name");
            String packageName = pluginInfo.optString("packageName");
            // Here version is the host's market code, not a field read from params.
            String version = pluginBase.getMarketCode();
            String downloadUrl = pluginInfo.optString("downloadUrl");
            int versionCode = pluginInfo.optInt("versionCode");
            String md5 = pluginInfo.optString("md5");
            if (md5 == null || "".equals(md5)) {
                md5 = CommonUtils.extractMd5FromUrl(downloadUrl);
                if (CommonUtils.isDebug()) {
                    Log.d("PluginBridge", "downloadUrl contains md5 = " + md5);
                }
            }

            PluginEntity requestEntity = new PluginEntity();
            requestEntity.setJsEvent(jsEvent);
            requestEntity.setName(name);
            requestEntity.setPluginId(packageName);
            requestEntity.setMinVersionCode(versionCode);
            requestEntity.setMaxVersionCode(versionCode);
            requestEntity.setVersionCode(versionCode);
            requestEntity.setDownloadUrl(downloadUrl);
            requestEntity.setMd5(md5);
            requestEntity.setVersion(version);
            requestEntity.setPreload(true);
            return requestEntity;
        } catch (Exception e) {
            SentryLogcatAdapter.d("PluginBridge", "::parseEntity error. " + e);
        }
        return null;
    }

    /**
     * Maps the page JSON onto a normal request. The JSON version is stored as md5, which
     * LoadPlugin2 tests for "-1" before replacing it, and the checksum goes to pageMd5. listener
     * becomes the callback function and listener2 the load-start callback; no version code is set
     * here.
     */
    private PluginEntity parseEntity (String jsEvent, String params) {

        try {
            Log.d("PluginBridge", "::parseEntity jsonStr = " + params);

            JSONObject pluginInfo = new JSONObject(params);
            String name = pluginInfo.optString("name");
            String packageName = pluginInfo.optString("packageName");
            String version = pluginInfo.optString("version");
            // optInt gives 0 when a bound is missing.
            int versionCodeMin = pluginInfo.optInt("versionCodeMin");
            int versionCodeMax = pluginInfo.optInt("versionCodeMax");
            String marketCode = pluginBase.getMarketCode();
            String downloadUrl = pluginInfo.optString("downloadUrl");

            String bridgeName = pluginInfo.optString("bridgeName");
            String className = pluginInfo.optString("className");
            String initMethod = pluginInfo.optString("initMethod");
            String listener = pluginInfo.optString("listener");
            String listener2 = pluginInfo.optString("listener2");
            String md5 = pluginInfo.optString("md5");
            boolean debug = pluginInfo.optBoolean("debug");
            // optString returns an empty string rather than null for a missing key, so the empty
            // case is the one that sends the lookup to downloadUrl.
            if (md5 == null || "".equals(md5)) {
                md5 = CommonUtils.extractMd5FromUrl(downloadUrl);
                if (CommonUtils.isDebug()) {
                    Log.d("PluginBridge", "downloadUrl contains md5 = " + md5);
                }
            }

            PluginEntity requestEntity = new PluginEntity();
            requestEntity.setJsEvent(jsEvent);
            requestEntity.setName(name);
            requestEntity.setPluginId(packageName);
            requestEntity.setMd5(version);
            requestEntity.setMinVersionCode(versionCodeMin);
            requestEntity.setMaxVersionCode(versionCodeMax);
            requestEntity.setDownloadUrl(downloadUrl);
            requestEntity.setBridgeName(bridgeName);
            requestEntity.setClassName(className);
            requestEntity.setInitMethod(initMethod);
            requestEntity.setJsCallback(listener);
            requestEntity.setLoadStartCallback(listener2);
            requestEntity.setPageMd5(md5);
            requestEntity.setVersion(marketCode);

            boolean isPreload = false;
            requestEntity.setDebug(debug);
            requestEntity.setPreload(isPreload);
            return requestEntity;
        } catch (Exception e) {
            SentryLogcatAdapter.d("PluginBridge", "::parseEntity error. " + e);
        }
        return null;
    }

    /**
     * Maps each method declared directly on the runtime class of pluginBase by its name. Inherited
     * methods are left out, and for an overloaded name only the one that getDeclaredMethods lists
     * last survives.
     */
    private HashMap<String, Method> collectBridgeMethods () {
        HashMap<String, Method> methodMap = new HashMap<>();
        Class clazz = pluginBase.getClass();
        Method[] methodArray = clazz.getDeclaredMethods();
        if (methodArray != null && methodArray.length > 0) {
            for (Method method : methodArray) {
                methodMap.put(method.getName(), method);
            }
        }
        return methodMap;
    }

    /**
     * Builds the map passed to the plugin's init method: every bridge method by name, then host
     * objects under fixed keys. The fixed keys go in last, so they replace any bridge method with
     * the same name. Returns null for a null entity.
     */
    public HashMap<String, Object> buildParams(PluginEntity pluginEntity) {
        if (pluginEntity == null) {
            return null;
        }

        HashMap<String, Object> objectHashMap = new HashMap<>();

        HashMap<String, Method> methodMap = collectBridgeMethods();
        String pluginId = pluginEntity.getPluginId();
        int versionCode = pluginEntity.getVersionCode();
        String bridgeName = pluginEntity.getBridgeName();
        // res is the plugin's versioned directory: pluginId p with version code 3 gives DATA_DIR,
        // then the app package, then /plugins_dir/p/3.
        String textCopyPath = Constants.DATA_DIR + context.getPackageName() + File.separator + "plugins_dir" + File.separator + pluginId + File.separator + versionCode;

        objectHashMap.putAll(methodMap);
        objectHashMap.put("jsView", pluginBase);
        objectHashMap.put("context", context);
        objectHashMap.put("activity", activity);
        objectHashMap.put("res", textCopyPath);
        objectHashMap.put("bridgeName", bridgeName);
        return objectHashMap;
    }

    /**
     * The plugin class needs a public no-argument constructor and a public method with the given
     * name taking one Map, which is called once on a fresh instance. Any failure along the way,
     * including a null loader or an exception thrown inside the init method, is logged and returns
     * false.
     */
    public boolean initPlugin(ClassLoader classLoader, String className, String initMethodName, Map<String, Object> objectMap) {
        try {
            Log.d("PluginBridge", "::initPlugin className = " + className + ",initMethodName = " + initMethodName);
            Class c = classLoader.loadClass(className);
            Log.d("PluginBridge", "::initPlugin clazz = " + c);
            Constructor con = c.getConstructor();
            Log.d("PluginBridge", "::initPlugin constructor = " + con);
            Object obj = con.newInstance();
            Log.d("PluginBridge", "::initPlugin obj = " + obj);
            // getMethod matches the parameter type exactly, so an init method declared to take
            // HashMap instead of Map is not found.
            Method initMethod = obj.getClass().getMethod(initMethodName, Map.class);
            Log.d("PluginBridge", "::initPlugin initMethod = " + initMethod);
            initMethod.invoke(obj, objectMap);
            return true;
        } catch (Exception e) {
            SentryLogcatAdapter.d("PluginBridge", "::initPlugin error. " + e);
        }
        return false;
    }

    /**
     * Initializes without downloading and replies at once, following the same event-or-callback
     * rule as sendCallback, except that success sends status 5 to the callback.
     */
    private void initPluginDirectly(PluginEntity requestEntity) {
        try {
            Log.d("PluginBridge", "Debug mode: initPlugin directly");
            JSONObject jsonObject = new JSONObject();
            JSONObject eventObject = new JSONObject();
            String jsResult = requestEntity.getJsCallback();
            String jsEvent = requestEntity.getJsEvent();
            String className = requestEntity.getClassName();
            String initMethodName = requestEntity.getInitMethod();
            String pluginId = requestEntity.getPluginId();
            boolean isPreload = requestEntity.isPreload();

            ClassLoader classLoader = pluginManager.getDexClassLoader(pluginId, isPreload);
            if (classLoader == null) {
                // Falls back to the host's own class loader, so the plugin class can come from the
                // app itself when nothing was downloaded.
                classLoader = this.getClass().getClassLoader();
            }

            Map<String, Object> objectMap = buildParams(requestEntity);
            boolean ret = initPlugin(classLoader, className, initMethodName, objectMap);

            if (ret) {
                requestEntity.setErrorCode(6);
                jsonObject.put("status", 5);
                eventObject.put("status", 5);
                eventObject.put("code", 0);
            } else {
                requestEntity.setErrorCode(-10);
                jsonObject.put("status", 0);
                jsonObject.put("error_code", -10);
                eventObject.put("status", 5);
                eventObject.put("code", -10);
            }

            if (jsEvent != null && !jsEvent.isEmpty()) {
                pluginBase.emitEvent(jsEvent, eventObject.toString());
            } else {
                pluginBase.evaluateJsFunction(jsResult, jsonObject.toString());
            }
        } catch (Exception e) {
            SentryLogcatAdapter.d("PluginBridge", "Debug error." + e);
        }
    }

    /**
     * Detaches from PluginManager every listener recorded on each pending normal load. Entries
     * stay in pluginMap, and preloads are not touched. The ConcurrentHashMap key set tolerates
     * entries removed during the loop, and the null check covers a key removed between keySet and
     * get.
     */
    public void unregisterListeners() {
        Set<String> keySet = pluginMap.keySet();
        if (keySet != null && keySet.size() > 0) {
            for (String key : keySet) {
                PluginEntity requestEntity = pluginMap.get(key);
                if (requestEntity != null) {
                    String pluginId = requestEntity.getPluginId();
                    String downloadUrl = requestEntity.getDownloadUrl();
                    List<DexLoadListener> listeners = requestEntity.getListeners();
                    if (listeners != null && listeners.size() > 0) {
                        for (DexLoadListener dexLoadListener : listeners) {
                            pluginManager.unregisterListener(pluginId, dexLoadListener, requestEntity.isPreload());
                        }
                    }
                }
            }
        }
    }
}
