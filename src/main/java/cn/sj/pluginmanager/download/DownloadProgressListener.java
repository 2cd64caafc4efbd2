package cn.sj.pluginmanager.download;

/**
 * Callbacks for one plugin download; each carries the plugin id, url, target file path and whether
 * the download resumes earlier data.
 */
public interface DownloadProgressListener {
	/**
	 * 启动下载
	 */
	 public void onStart(String pluginId, long totalSize, String url, String filePath, boolean resume);
	 
	 /**
	  * Called before a new attempt, with the bytes already downloaded at that point.
	  */
	 public void onRetry(String pluginId, long downloadedSize, long totalSize, String url,
	            String filePath, boolean resume);
	 
	 /**
	  * 下载进度
	  */
	   public void onProgress(String pluginId, long downloadedSize, long totalSize, 
	            String url, String filePath, boolean resume);
	   /**
	    * 下载完成
	    */
	     public void onFinish(String pluginId, long downloadedSize,long totalSize, String url,
	            String filePath, boolean resume);
	     /**
	      * 下载出错
	      */
	     public void onError(String pluginId, String url, String filePath, boolean resume, int errorcode);
}
