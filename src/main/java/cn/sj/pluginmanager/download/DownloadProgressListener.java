package cn.sj.pluginmanager.download;

/**
 * Callbacks for one plugin download; each carries the url, the target directory and file name and
 * whether the download is a preload.
 */
public interface DownloadProgressListener {
	/**
	 * 启动下载
	 */
	public void onStart(String url, long downloadedSize, long totalSize, String dirPath, String fileName, boolean isPreLoad);

	/**
	 * 下载进度
	 */
	public void onProgress(String url, long downloadedSize, long totalSize, String dirPath, String fileName, boolean isPreLoad);

	/**
	 * 下载完成
	 */
	public void onFinish(String url, long size, String dirPath, String fileName, boolean isPreLoad);

	/**
	 * 下载取消
	 */
	public void onCancel(String url, long downloadedSize, long totalSize, String dirPath, String fileName, boolean isPreLoad);

	/**
	 * 下载出错
	 */
	public void onError(String url, String dirPath, String packageName, boolean isPreLoad, int errorCode);
}
