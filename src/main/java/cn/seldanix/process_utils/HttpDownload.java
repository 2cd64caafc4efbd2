/*
 * Downloads one URL to a file path on a background thread that the constructor starts at once, and
 * reports progress, failure or completion through a StatusCallback whose methods run on a
 * Handler's thread. Each public constructor passes its arguments to init, which stores the fields,
 * picks the Handler and starts the worker; there is no separate start call. The worker writes the
 * response body to the file, calls reportDownloadProgress, reportFatalError or reportFinished, and
 * then sets mDownloadExcuted. Threads share state through mStopDownloading, which stopDownload
 * sets and the copy loop reads, and through mErrorStatus and mDownloadExcuted, which waitForDone
 * polls.
 */
package cn.seldanix.process_utils;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 处理http文件的下载任务.
 * 
 */
public class HttpDownload {

	private static String TAG = "HttpDownload";
	/**
	 * Reason codes passed to onError and returned by waitForDone.
	 */
	public static final int REASON_no_error = 0;
	public static final int REASON_user_cancel = 10;
	public static final int REASON_unknown = 11;
	public static final int REASON_net_issue = 12;
	public static final int REASON_response_status_error = 13;
	public static final int REASON_file_length_zero = 14;
	public static final int REASON_io_failed = 16;
	public static final int REASON_md5_mismatch = 17;
	/**
	 * Written only by reportFatalError, on the download thread, so it stays REASON_no_error after
	 * a run that ended in onDone.
	 */
	int mErrorStatus = REASON_no_error;

	// 下载进度及结果回报.
	public interface StatusCallback {
		// 下载中更新进度.
		public void onProgress(double percent);

		// 致命错误及原因.
		public void onError(int reason);

		// 全部完成.
		public void onDone();
	}

	StatusCallback mStatusCallback = null;
	String mDownloadFullpath = null;
	Handler mMainThreadHandler = null;
	/**
	 * Checked before each read in the copy loop, so a stop takes effect only after the current
	 * buffer has been written.
	 */
	boolean mStopDownloading = false;
	/**
	 * Set as the worker's last step, after its final callback has been posted but not necessarily
	 * delivered; waitForDone spins on it.
	 */
	boolean mDownloadExcuted = false;
	/**
	 * Expected digest; null skips the check in reportFinished, and the comparison is exact equals
	 * with no case folding.
	 */
	String mMd5 = null;
	String mUrl = null;

	/**
	 * 启动下载动作, 并持续返回下载链接的进度和下载结果.
	 * 
	 * 
	 * @param url: 下载链接
	 * @param file_name: 下载完成后的文件存放绝对路径
	 * @param allow_cache： 为false时请求头加上If-Modified-Since
	 * @param callback：接收下载进度和结果的回调
	 * @param handle: 返回结果的线程. 若设为null, 则在当前线程上创建Handler.
	 */
	
	
	
	public HttpDownload(final String url, final String file_name, final boolean allow_cache, final StatusCallback callback) {
		init(url, file_name, allow_cache, callback, null, null);
	}

	public HttpDownload(final String url, final String file_name, final String md5_code, final boolean allow_cache, final StatusCallback callback) {
		init(url, file_name, allow_cache, callback, null, md5_code);
	}

	public HttpDownload(final String url, final String file_name, final boolean allow_cache, final StatusCallback callback, Handler handle) {
		init(url, file_name, allow_cache, callback, handle, null);
	}

	public HttpDownload(final String url, final String file_name, final String md5_code, final boolean allow_cache, final StatusCallback callback, Handler handle) {
		init(url, file_name, allow_cache, callback, handle, md5_code);
	}

   
	
	/**
	 * Constructors without allow_cache pass true, so no If-Modified-Since header is sent; those
	 * without handle pass null.
	 */
	public HttpDownload(final String url, final String file_name, final StatusCallback callback) {
		init(url, file_name, true, callback, null, null);
	}

	public HttpDownload(final String url, final String file_name, final String md5_code, final StatusCallback callback) {
		init(url, file_name, true, callback, null, md5_code);
	}

	public HttpDownload(final String url, final String file_name, final StatusCallback callback, Handler handle) {
		init(url, file_name, true, callback, handle, null);
	}

	public HttpDownload(final String url, final String file_name, final String md5_code, final StatusCallback callback, Handler handle) {
		init(url, file_name, true, callback, handle, md5_code);
	}

	
	
	
	
	
	
	/**
	 * Runs on the caller's thread and stores every field before starting the worker, so the worker
	 * reads them already set. With handle null, new Handler() binds to the calling thread's
	 * Looper; on a thread without one Android throws, the catch logs it, mMainThreadHandler stays
	 * null, and every report method then skips its callback, while waitForDone still returns the
	 * status.
	 */
	private void init(final String url, final String file_name, final boolean allow_cache, final StatusCallback callback, Handler handle, String md5_code) {

		mDownloadFullpath = file_name;
		mStatusCallback = callback;
		mMd5 = md5_code;
		mUrl = url;

		try {
			if (handle == null) {
				mMainThreadHandler = new Handler();
			} else
				mMainThreadHandler = handle;
		} catch (Exception e) {
			SentryLogcatAdapter.e(TAG, "HttpDownload(): create looper failed");
		}
		Log.i(TAG, "HttpDownload(): url=" + url + " save_full_path=" + file_name);

		Thread downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				{
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					// The header is added only when allow_cache is false.
					if (!allow_cache) {
						get.setHeader("If-Modified-Since", "0");
					}
					Log.i(TAG, "HttpDownload(): downloading url=" + url + " save_full_path=" + file_name);
					// 抛出RuntimeException时回报的错误原因
					int error_reason = REASON_unknown;
					try {
						// Runs before the request, so the target path is cleared even when the
						// request later fails.
						DiskIOUtils.deleteFileOrDir(mDownloadFullpath);
						HttpResponse response = client.execute(get);
						HttpEntity entity = response.getEntity();
						long total_len = entity.getContentLength();
						Log.i(TAG, "downloadThread: download length=" + total_len);
						if (response.getStatusLine().getStatusCode() == 200) {
							long count = 0;
							double old_percent = 0;
							// getContentLength gives a negative value when the length is unknown,
							// so a response without Content-Length fails here with
							// REASON_file_length_zero, just like an empty body.
							if (total_len > 0) {
								InputStream inputStream = entity.getContent();
								if (inputStream != null) {
									File file = new File(mDownloadFullpath);
									FileOutputStream fileOutputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
									byte[] buf = new byte[2048];
									int len;
									double percent;
									// Reports 0 once before any bytes arrive, so the callback sees
									// a start even for a very small file.
									reportDownloadProgress(0);
									while (!mStopDownloading && (len = inputStream.read(buf)) > 0) {
										Log.i(TAG, "count=" + count);
										count += len;
										fileOutputStream.write(buf, 0, len);
										
										// 每增加0.2%时显示
										percent = (double) count / (double) total_len;
										// Reports only when the fraction has grown by at least
										// 0.002 since the last report. For total_len 1,000,000
										// that is 2,000 bytes, so one full 2,048-byte read crosses
										// it; a 100-byte file jumps from 0 straight to 1.0 on its
										// first read.
										if (percent - old_percent >= 0.002) {
											old_percent = percent;
											reportDownloadProgress(old_percent);
										}
									}
									Log.i(TAG, "out of loop");
									// The flag decides the outcome even if the last read reached
									// the end, so a stop set after the final read still reports
									// REASON_user_cancel instead of onDone.
									if(mStopDownloading == true) {
										reportFatalError(REASON_user_cancel);
									} else {
										reportFinished();
									}
									client.getConnectionManager().closeExpiredConnections();
									client.getConnectionManager().shutdown();
									inputStream.close();
									Log.i(TAG, " input stream closed");
									fileOutputStream.close();
									Log.i(TAG, " fileOutputStream closed");
								} else {
									error_reason = REASON_io_failed;
									throw new RuntimeException("isStream is null");
								}
							} else {
								error_reason = REASON_file_length_zero;
								throw new RuntimeException("file is incorrect!");
							}
						} else {
							SentryLogcatAdapter.d(TAG, "downloadThread: response failed ResponseCode=" + response.getStatusLine().getStatusCode());
							error_reason = REASON_response_status_error;
							throw new RuntimeException("server no response!");
						}
					} catch (ClientProtocolException e) {
						SentryLogcatAdapter.d(TAG, "downloadThread: ClientProtocolException");
						reportFatalError(REASON_net_issue);
					} catch (IOException e) {
						SentryLogcatAdapter.d(TAG, "downloadThread: IOException");
						reportFatalError(REASON_io_failed);
					} catch (RuntimeException e) {
						SentryLogcatAdapter.d(TAG, "downloadThread: RuntimeException");
						reportFatalError(error_reason);
					} catch (Exception e) {
						SentryLogcatAdapter.d(TAG, "downloadThread: common Exception");
						reportFatalError(REASON_unknown);
					} finally {
						Log.i(TAG, "downloadThread: close connection");
					}
				}
				// Reached after every outcome, because every Exception type is caught above; only
				// now can waitForDone return.
				mDownloadExcuted = true;
			}
		});
		downloadThread.start();
	}

	/**
	 * Posting rather than calling directly runs onProgress on the handler's thread; posts from the
	 * worker are queued in order, so progress values arrive before the final onDone or onError.
	 */
	private void reportDownloadProgress(final double percent) {
		if (mStatusCallback != null && mMainThreadHandler != null)
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "reportDownloadProgress(): persent=" + percent);
					mStatusCallback.onProgress(percent);
				}
			});

	}

	/**
	 * Stores the reason before posting, so waitForDone sees it once mDownloadExcuted is set;
	 * without a callback or handler the status is still kept.
	 */
	private void reportFatalError(final int reason) {
		mErrorStatus = reason;
		if (mStatusCallback != null && mMainThreadHandler != null)
			mMainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					mStatusCallback.onError(reason);
				}
			});
	}

	private void reportFinished() {
		// Hashes the finished file here on the download thread, before posting, so the UI
		// thread never does the file read. The check also runs when no callback or handler
		// exists.
		if (mMd5 != null && !mMd5.equals(MD5Util.getFileMd5(mDownloadFullpath))) {
			// A mismatch turns a completed download into REASON_md5_mismatch, so onDone is not
			// posted and waitForDone returns 17.
			reportFatalError(REASON_md5_mismatch);
		} else if (mStatusCallback != null && mMainThreadHandler != null) {
			mMainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					mStatusCallback.onDone();
				}
			});
		}
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Does not abort client.execute; a stop set before the copy loop makes it exit before its
	 * first read and report REASON_user_cancel.
	 */
	public void stopDownload() {
		mStopDownloading = true;
	}

	/**
	 * Blocks the caller, sleeping 200 ms between checks, until the worker finishes; called on the
	 * handler's own thread, it holds back posted callbacks until it returns, but the worker never
	 * waits on them, so it still returns.
	 */
	public int waitForDone() {
		while (!mDownloadExcuted) {
			SystemClock.sleep(200);
		}
		return mErrorStatus;
	}
}
