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
	 * 文件大小
	 */
	private long fileSize;
	/**
	 * 下载地址
	 */
	private String downloadUrl;

	/**
	 * 文件md5
	 */
	private String md5;

	/**
	 * 描述
	 */
	private String description;

	/**
	 * 作者
	 */
	private String author;
	/**
	 * icon下载地址
	 */
	private String iconUrl;

	/**
	 * thumb下载地址
	 */
	private String thumbUrl;

	/**
	 * 插件解压缩临时存放地址
	 */
	private String tempPath;
	/**
	 * 插件解压缩存放地址
	 */
	private String filePath;

	/**
	 * 插件classloader
	 */
	private DexClassLoader classLoader;

	// 下载进度
	private int progress;
	/**
	 * Status and error code are plain ints; the error codes read by BiLog.describeError are
	 * negative, from -1 to -12.
	 */
	private int status;

	/**
	 * Stays null until a failure sets a message.
	 */
	private String errorMessage = null;
	// 是否已经加载过
	private boolean loaded = false;
	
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
	 * Paused and downloading are separate flags; nothing here keeps them consistent with each
	 * other.
	 */
	private boolean paused;
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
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

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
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

	public String getFilePath() {
		return filePath;
	}

	public String getTempPath() {
		return tempPath;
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


	public String getErrorMessage() {
		return errorMessage;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getProgress() {
		return progress;
	}

	public String getAuthor() {
		return author;
	}

	public int getStatus() {
		return status;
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

	public boolean isLoaded() {
		return loaded;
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

	public boolean isPaused() {
		return paused;
	}

	public boolean isDownloading() {
		return downloading;
	}
}
