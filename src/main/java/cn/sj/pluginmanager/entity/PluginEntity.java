package cn.sj.pluginmanager.entity;

import cn.sj.pluginmanager.DexLoadListener;
import cn.sj.pluginmanager.download.DownloadTask;

import dalvik.system.DexClassLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 插件实体类(Model)
 */
public class PluginEntity {
	private int versionCode;

	private String version;
	/**
	 * 插件名字
	 */
	private String name;

	/**
	 * 插件id
	 */
	private String pluginId;
	
	/**
	 * When this version's dex was last loaded (System.currentTimeMillis()); local entities are
	 * sorted by it, newest first.
	 */
	private long loadTime;
	/**
	 * 下载地址
	 */
	private String downloadUrl;

	/**
	 * 文件md5
	 */
	private String md5;

	/**
	 * The page's "listener2": JS function called with {"first_load": ...} when the load starts, if
	 * there is no jsEvent.
	 */
	private String loadStartCallback;

	/**
	 * The md5 the page gave (or the one in its downloadUrl); becomes md5 unless the page's version
	 * is "-1".
	 */
	private String pageMd5;
	/**
	 * Name of the init method called on the plugin class with the params map.
	 */
	private String initMethod;

	/**
	 * The page's "listener": JS function called with the load result, if there is no jsEvent.
	 */
	private String jsCallback;

	/**
	 * Name of the plugin class to load and start.
	 */
	private String className;
	/**
	 * The page's "bridgeName", passed on to the plugin in its params.
	 */
	private String bridgeName;

	/**
	 * 插件classloader
	 */
	private DexClassLoader classLoader;

	// Highest version code accepted; 0 or less for no upper bound
	private int maxVersionCode;
	/**
	 * Lowest version code accepted; 0 or less for no lower bound.
	 */
	private int minVersionCode;

	/**
	 * Name of the page event that gets the load state (emitEvent); while it is null or empty, the
	 * callbacks are called instead. LoadPlugin leaves it null.
	 */
	private String jsEvent = null;
	// true for a preload (PreLoadPlugin), false for a normal load
	private boolean preload = false;
	
	/**
	 * The load state, a plain int: 1 download started, 2 downloading, 3 downloaded, 5 dex loaded,
	 * 6 plugin started; the error codes read by BiLog.describeError are negative, from -1 to -12.
	 */
	private int errorCode;

	private long downloadedSize;
	
	private long totalSize;

	/**
	 * Does nothing while no listener has been added, since the list is created lazily by
	 * addListener.
	 */
	public void removeListener(DexLoadListener listener) {
		if (listeners != null && listeners.size() > 0) {
			listeners.remove(listener);
		}
	}

	/**
	 * The page's "debug" flag: the plugin class is started at once, from the plugin's class loader
	 * if it is loaded, else from the app's, without any download.
	 */
	private boolean debug;
	public void setBridgeName(String bridgeName) {
		this.bridgeName = bridgeName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setClassLoader(DexClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Holds the pending result of loading this plugin, so a caller can wait on or cancel it.
	 */
	public void setLoadFuture(Future<?> loadFuture) {
		this.loadFuture = loadFuture;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public void setDownloadTask(DownloadTask downloadTask) {
		this.downloadTask = downloadTask;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setJsEvent(String jsEvent) {
		this.jsEvent = jsEvent;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public void setLoadStartCallback(String loadStartCallback) {
		this.loadStartCallback = loadStartCallback;
	}

	public void setInitMethod(String initMethod) {
		this.initMethod = initMethod;
	}

	public void setJsCallback(String jsCallback) {
		this.jsCallback = jsCallback;
	}

	public void setLoadTime(long loadTime) {
		this.loadTime = loadTime;
	}

	public void setMaxVersionCode(int maxVersionCode) {
		this.maxVersionCode = maxVersionCode;
	}

	public void setPageMd5(String pageMd5) {
		this.pageMd5 = pageMd5;
	}

	public void setMinVersionCode(int minVersionCode) {
		this.minVersionCode = minVersionCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPreload(boolean preload) {
		this.preload = preload;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * Creates the listener list on first use; the same listener may be added twice and would then
	 * sit in the list twice.
	 */
	public void addListener(DexLoadListener listener) {
		if (listeners == null)
			listeners = new ArrayList<>();
		listeners.add(listener);
	}

	public String getBridgeName() {
		return bridgeName;
	}

	public String getClassName() {
		return className;
	}

	public DexClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * May return null while no listener has been added; callers must check before iterating.
	 */
	public List<DexLoadListener> getListeners() {
		return listeners;
	}

	public Future<?> getLoadFuture() {
		return loadFuture;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * 下载任务
	 */
	private DownloadTask downloadTask;

	// 是否正在下载
	private boolean downloading;

	private List<DexLoadListener> listeners;

	/**
	 * 线程池执行结果
	 */
	private Future<?> loadFuture;

	public String getDownloadUrl() {
		return downloadUrl;
	}


	public String getJsEvent() {
		return jsEvent;
	}

	public String getLoadStartCallback() {
		return loadStartCallback;
	}

	public String getInitMethod() {
		return initMethod;
	}

	public String getJsCallback() {
		return jsCallback;
	}

	public long getLoadTime() {
		return loadTime;
	}

	public int getMaxVersionCode() {
		return maxVersionCode;
	}

	public String getPageMd5() {
		return pageMd5;
	}

	public int getMinVersionCode() {
		return minVersionCode;
	}

	public String getName() {
		return name;
	}

	public String getPluginId() {
		return pluginId;
	}

	public String getVersion() {
		return version;
	}

	public boolean isPreload() {
		return preload;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getMd5() {
		return md5;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isDownloading() {
		return downloading;
	}
}
