/*
 * Fetches text and files over HTTP with the Apache HttpClient, building a new DefaultHttpClient on
 * each call so no connection state is shared between calls. The two GET readers and the POST
 * reader decode the body as UTF-8 line by line and return the joined text. SyncDownloadFile
 * instead streams a body to disk and reports the outcome as one of the REASON_ codes rather than
 * throwing. The GET readers pass their URL through stripUrl first, while the POST and download
 * methods use the URL as given.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCommunication {
	private static String TAG = "HttpCommunication";
	
	/**
	 * Result codes returned by SyncDownloadFile; only REASON_no_error means the whole body was
	 * written to the target file.
	 */
	public static final int REASON_no_error = 0x0; 
	public static final int REASON_unknown = 0xb;
	public static final int REASON_net_issue = 0xc;  //ClientProtocolException
	public static final int REASON_response_status_error  = 0xd;
	public static final int REASON_file_length_zero = 0xe;
	public static final int REASON_io_failed = 0x10;   // IOException or null content stream
	
	/*
	 * timeout: 3s for connect and 5s for read.
	 */
	@SneakyThrows
	public static String getFileStringFromServer(String urlPath) {
		urlPath = stripUrl(urlPath);
		Log.i(TAG, "getFileStringFromServer(): serverPath=" + urlPath);

		BufferedReader r = null;
		StringBuilder total = new StringBuilder();
		
		HttpClient httpclient = new DefaultHttpClient();
		
	    HttpParams httpParameters = httpclient.getParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
	    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		
		HttpResponse response = null;
		HttpGet httpGet = new HttpGet(urlPath);
		// Because of @SneakyThrows, an IOException from execute or from reading is rethrown
		// undeclared rather than turned into null, so callers must catch Exception to handle
		// network failure.
		response = httpclient.execute(httpGet);
		int statusCode = response.getStatusLine().getStatusCode();
		
		Log.i(TAG, "getFileStringFromServer(): statuscode=" + statusCode);
		
		// A 304 is accepted alongside 200; a 304 reply has no body under HTTP, so it normally
		// leaves entity null and yields an empty string rather than null.
		if (statusCode != 200 && statusCode != 304 ) {
			return null;
		}
		
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			r = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
			
			String line;
			// readLine drops each line terminator and a newline is appended in its place, so
			// "a\r\nb" comes back as "a\nb\n".
			while ((line = r.readLine()) != null) {
				total.append(line + "\n");
			}
			
			final BufferedReader reader = r;
			// The close runs on a separate thread, so the method returns without waiting for it; a
			// close failure is only logged and does not affect the returned text.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, "getFileStringFromServer(): close reader failed");
					}
				}
			}).start();
		}
		
		return total.toString();
	}
	/*
	 * timeout: 3s for connect and 5s for read.
	 */
	@SneakyThrows
	public static String getFileStringFromServerNoCache(String urlPath) {
		urlPath = stripUrl(urlPath);
		Log.i(TAG, "getFileStringFromServerNoCache(): serverPath=" + urlPath);

		BufferedReader r = null;
		StringBuilder total = new StringBuilder();
		
		HttpClient httpclient = new DefaultHttpClient();
		
	    HttpParams httpParameters = httpclient.getParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
	    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		
		HttpResponse response = null;
		HttpGet httpGet = new HttpGet(urlPath);
		// Only this header differs from getFileStringFromServer; status, decoding and close
		// handling are the same.
		httpGet.setHeader("If-Modified-Since", "0");
		response = httpclient.execute(httpGet);
		int statusCode = response.getStatusLine().getStatusCode();
		
		Log.i(TAG, "getFileStringFromServerNoCache(): statuscode=" + statusCode);
		
		if (statusCode != 200 && statusCode != 304 ) {
			return null;
		}
		
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			r = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
			
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line + "\n");
			}
			
			final BufferedReader reader = r;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, "getFileStringFromServer(): close reader failed");
					}
				}
			}).start();
		}
		
		return total.toString();	
	}
	
	/* no connect or read timeout is set */
    public static String getStringFromPost(String httpUrl, List<NameValuePair> httpParams) {
    	// Unlike the GET readers, this returns the body whatever the status code. Null means the
    	// form could not be encoded, the request failed, or reading threw an IOException, and a
    	// missing entity gives "".
    	HttpPost httpRequest = new HttpPost(httpUrl);

        try {
        	httpRequest.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
        } catch (UnsupportedEncodingException e2) {
    	    Log.e(TAG, "getStringFromPost(): UnsupportedEncodingException");
            return null;
        }
        
        HttpResponse httpResponse;
        StringBuilder sb = new StringBuilder();
        
        try {
        	HttpClient httpclient = new DefaultHttpClient();
            httpResponse = httpclient.execute(httpRequest);
        } catch (ClientProtocolException e) {
    	    Log.e(TAG, "getStringFromPost(): ClientProtocolException");
            return null;
        } catch (IOException e) {
    	    Log.e(TAG, "getStringFromPost(): IOException");
            return null;
        }
        
    	HttpEntity entity = httpResponse.getEntity();
    	if (entity != null) {
    		try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"),
                        8192);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                
    			final BufferedReader r = reader;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            r.close();
                        } catch (IOException e) {
                            Log.e(TAG, "getFileStringFromServer(): close reader failed");
                        }
                    }
                }).start();
                
            } catch (UnsupportedEncodingException e) {
                // An encoding or state error, raised before any line is read, falls through and
                // returns empty text.
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
    	}
    	
        return sb.toString();	
    }
	
	/**
	 * Every Exception is caught and mapped to a code, and the first code set is kept, so the
	 * return value tells which step failed.
	 */
	public static int SyncDownloadFile(String url, String save_full_path, boolean allowCache) {
		int reason = REASON_no_error;
		HttpClient httpclient = new DefaultHttpClient();
		
	    HttpGet httpGet = new HttpGet(url);
	    
	    // When allowCache is false, the same If-Modified-Since header as in
	    // getFileStringFromServerNoCache is sent.
	    if (allowCache == false)
	    	httpGet.setHeader("If-Modified-Since", "0");
	    
	    
	    Log.i(TAG, "HttpDownload(): downloading url=" + url + " save_full_path=" + save_full_path);
	    
	    HttpResponse httpResponse = null;
	    
	    try {
	        File file = null;
	        
	        // The target is deleted before the request, so any earlier copy is gone even if this
	        // download then fails.
	        DiskIOUtils.deleteFileOrDir(save_full_path);
	        
	    	httpResponse = httpclient.execute(httpGet);
	    	
	        HttpEntity entity = httpResponse.getEntity();
	    	// This is read before the status check; a null entity throws NullPointerException
	    	// here, which ends as REASON_unknown.
	    	long total_size = entity.getContentLength();
	        Log.i(TAG, "downloadThread: download length=" + total_size);
	        
	        if (httpResponse.getStatusLine().getStatusCode() != 200) {
	        	reason = REASON_response_status_error;
	        	Log.e(TAG, "downloadThread: response failed ResponseCode=" + httpResponse.getStatusLine().getStatusCode());
	        	throw new RuntimeException("server no response!");
	        }
	        // A length of -1 means no Content-Length was sent, so such replies fail here just like
	        // empty bodies.
	        if (total_size <= 0) {
	        	reason = REASON_file_length_zero;
	        	throw new RuntimeException("file is incorrect!");
	        }
	        InputStream isStream = entity.getContent();
	        if (isStream != null) {
	        	FileOutputStream fileOutputStream = null;
	        	
				if (true) {
					file = new File(save_full_path);
					fileOutputStream = new FileOutputStream(file);
				}
				
				byte buf[] = new byte[2048];
				long count = 0;
				// Copies 2048 bytes at a time until read signals end of stream; count only feeds
				// the log.
				do {
					int numRead = isStream.read(buf);
					if (numRead <= 0)
					{
						break;
					}

					Log.i(TAG, "count=" + (count));

					count += numRead;

					if (true) {
						fileOutputStream.write(buf, 0, numRead);
					}
				} while (true);
				
				Log.i(TAG, "out of loop");
				       
				httpclient.getConnectionManager().closeExpiredConnections();
				httpclient.getConnectionManager().shutdown();
				
				isStream.close();
				Log.i(TAG, " input stream closed");
				
			    if (true) {
			    	fileOutputStream.close();
			    	Log.i(TAG, " fileOutputStream closed");
			    }
	        } else {
	        	reason = REASON_io_failed;
	            throw new RuntimeException("isStream is null");
	        }
	        
	     } catch (RuntimeException e) {
	    	// Exceptions thrown above keep the code set just before them; any other unchecked
	    	// exception becomes REASON_unknown.
	    	Log.e(TAG, "downloadThread: RuntimeException");
	    	if (reason == REASON_no_error) {
	    		reason = REASON_unknown;
	    	}
	     }  catch (ClientProtocolException e) {
	    	 // ClientProtocolException extends IOException, so this handler must come before the
	    	 // IOException one or the code would not compile.
	    	 Log.e(TAG, "downloadThread: ClientProtocolException");
	    	 reason = REASON_net_issue;
	     } catch (IOException e) {
	    	 // This covers failures from execute, from reading the body, and from opening or
	    	 // writing the target, since FileNotFoundException is an IOException.
	    	 reason = REASON_io_failed;
	    	 Log.e(TAG, "downloadThread: IOException");
	     } catch (Exception e) {
	    	 reason = REASON_unknown;
	    	 Log.e(TAG, "downloadThread: common Exception");
	     } finally {
	         Log.i(TAG, "downloadThread: close connection");
	     }

	    return reason;
	}
	
	private static String stripUrl(String url) {
		if (url != null) {
			String args = null;
			if (url.indexOf("?") > 0) {
				args = url.substring(url.indexOf("?"));
				url = url.substring(0, url.indexOf("?"));
			}

			url = url.replaceFirst("://", "@56#");
			url = url.replaceAll("//+", "/");
			url = url.replaceFirst("@56#", "://");
			if (args != null) {
				url += args;
			}
		}
		return url;
	}
}
