/*
 * Downloads a URL into a file or a StringBuilder over HttpURLConnection, retrying through
 * alternative IP addresses supplied by NetConfig. performRequest gets a DnsPair from
 * NetConfig.prepareAltUrlInfo, then for each try number opens a connection with openConnection,
 * streams the body through copyResponse into an OutputTarget, and closes both before the next try.
 * The loop ends on status 0 or when openConnection has no alternative left, and an unknown-host
 * failure first lets NetConfig append repair IPs to the pair. Failures are written as JSON into
 * result by recordErrorDetails, and the last status and that JSON go to Callback2.onComplete.
 * Status 0 means success and each negative value names the stage that failed.
 */
package com.solvetra.utils;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jsv.ssl.HttpsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient2 {
    private String url = null;
    private NetConfig config = null;
    /**
     * Stays -2 if the retry loop ends before any attempt assigns a status.
     */
    private int lastStatus = -2;
    /**
     * Holds the details of the most recent recordErrorDetails call; each call replaces it
     * wholesale rather than merging.
     */
    private JSONObject result = new JSONObject();
    private boolean cancelled = false;

    /**
     * success code = 0, error code < 0;
     */
    public HttpClient2(String url, NetConfig config) {
        url = url.replace("//", "/");
        url = url.replace(":/", "://");
        this.url = url;
        this.config = config;
    }

    /**
     * Returns 0 after copying the whole body into out, -3 if cancelled mid-copy, -6 for a status
     * other than 200 or 304 or a failure before the body, -7 for an unknown host, -1 when run on
     * the main thread, and -5 for a failure while reading.
     */
    private int copyResponse(HttpURLConnection conn, OutputStream out, Callback2 callback, Object data) throws IOException {
        InputStream in;
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);

            // getResponseCode is what actually connects and sends the request, so the timeouts
            // have to be set before it.
            int code = conn.getResponseCode();

            Log.i("HttpClient", "HttpClient.get(): statuscode=" + code);

            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                recordErrorDetails(conn, null);
                Log.e("HttpClient", "HttpClient.get() failed, url=" + conn.getURL() + " status code=" + code);
                return -6;
            }

            in = conn.getInputStream();
        } catch (NetworkOnMainThreadException e) {
            recordErrorDetails(conn, e);
            e.printStackTrace();
            return -1;
        } catch (UnknownHostException uhe) {
            // An unknown host gets its own code so performRequest can add repair IPs before the
            // next try; no error details are recorded for it.
            uhe.printStackTrace();
            return -7;
        } catch (Exception ioe) {
            recordErrorDetails(conn, ioe);
            ioe.printStackTrace();
            return -6;
        }

        BufferedInputStream bufferedIn = null;

        try {
            bufferedIn = new BufferedInputStream(in);
            long decoded = 0;
            // getContentLength is -1 when the server sends no length; progress then stays negative
            // and decoded never equals total, so onProgress is not called.
            long total = conn.getContentLength();
            byte[] buf = new byte[65536];
            int len;
            long lastProgress = 0;
            while (!cancelled && (len = bufferedIn.read(buf, 0, buf.length)) >= 0) {
                out.write(buf, 0, len);
                decoded += len;
                // Progress is counted in 5 percent steps: with total 1000, 60 bytes give
                // 100*60/1000/5 = 1, so onProgress fires once per new step and again when the last
                // byte arrives.
                long progress = 100 * decoded / total / 5;
                if (progress > lastProgress || decoded == total) {
                    if (callback != null) {
                        callback.onProgress(data, decoded, total);
                    }
                    lastProgress = progress;
                }
            }
            // Bytes already written before the cancellation remain in out.
            if (cancelled) {
                return -3;
            }
            return 0;
        } catch (Exception e) {
            recordErrorDetails(conn, e);
            e.printStackTrace();
            return -5;
        } finally {
            // Closing the buffered stream also closes the connection's input stream; out is left
            // open for OutputTarget to close.
            if (bufferedIn != null) {
                bufferedIn.close();
            }
        }
    }

    /**
     * Returns the connection for try nthTry, or null when no alternative is left: with alternative
     * IPs the try number indexes dp.altIps, and without them only try 0 is allowed and uses the
     * original URL.
     */
    private HttpURLConnection openConnection(final String originUrl, final NetConfig.DnsPair dp, int nthTry) throws IOException {
        String url = originUrl;
        NetConfig.AltUrlResult altUrl = null;
        if (dp.originHost != null && dp.altIps.size() != 0) {
            altUrl = NetConfig.altUrlForDns(url, dp, nthTry);
            if (altUrl == null) {
                return null;
            }
        } else {
            if (nthTry != 0) {
                return null;
            }
            altUrl = new NetConfig.AltUrlResult();
            altUrl.url = url;
        }

        URL urlObj = new URL(altUrl.url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

        // When the host was replaced by an IP, the original host name is sent as the Host header
        // and, for HTTPS, handed to HttpsHelper.attachSslFactory.
        if (altUrl.altApplied) {
            Log.d("HttpClient", "dnsAlt set host=" + altUrl.host);
            conn.setRequestProperty("Host", altUrl.host);
            if (originUrl.indexOf("https://") == 0) {
                Log.d("HttpClient", "dnsAlt makeHttpsHost url=" + urlObj);
                HttpsHelper.attachSslFactory((HttpsURLConnection) conn, altUrl.host);
            }
        } else {
            if (originUrl.indexOf("https://") == 0) {
                HttpsHelper.attachSslFactory((HttpsURLConnection) conn, null);
            }
            Log.d("HttpClient", "not dnsAlt");
        }

        // The cookie is sent only when config is set and the string is non-empty.
        if (config != null && config.cookie != null && !config.cookie.isEmpty()) {
            Log.d("HttpClient", "apply cookie");
            conn.setRequestProperty("Cookie", config.cookie);
        }
        Log.d("HttpClient", "openConnection finished");
        return conn;
    }

    /**
     * Runs under the class lock and replaces result with a new object holding the stack trace
     * (empty when e is null), the URL, each header as "name=[values]" and the response code, with
     * "none" used for URL and code when conn is null; an exception while collecting leaves result
     * partly filled.
     */
    private void recordErrorDetails(HttpURLConnection conn, Exception e) {
        synchronized (HttpClient2.class) {
            result = new JSONObject();
            try {
                StringWriter sw = new StringWriter();
                if (null != e) {
                    e.printStackTrace(new PrintWriter(sw));
                }
                result.put("exception", sw.toString());
                result.put("url", conn != null ? conn.getURL().toString() : "none");
                JSONArray jsonHeaders = new JSONArray();
                if (conn != null) {
                    Map<String, List<String>> headers = conn.getHeaderFields();
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        jsonHeaders.put(header.getKey() + "=" + Arrays.toString(header.getValue().toArray()));
                    }
                }
                result.put("headers", jsonHeaders);
                result.put("response", conn != null ? conn.getResponseCode() : "none");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * config must not be null when the URL parses, since prepareAltUrlInfo reads its hostDns map
     * outside the try block.
     */
    public int performRequest(OutputTarget target, Callback2 callback, Object data) {
        Log.i("HttpClient", "HttpClient.syncGet() start url=" + url);

        NetConfig.DnsPair dp = NetConfig.prepareAltUrlInfo(this.url, this.config);
        HttpURLConnection conn = null;

        // openConnection returns null once every alternative has been tried
        for (int nthTry = 0; ; nthTry++) {
            try {
                conn = openConnection(url, dp, nthTry);
                if (conn == null)
                    break;

                // openStream empties the file or builder first, so output from an earlier failed
                // try never mixes with this one.
                lastStatus = copyResponse(conn, target.openStream(), callback, data);
                if (lastStatus == 0) {
                    break;
                }

                // Appending repair IPs to dp.altIps makes the following try numbers reach them;
                // see NetConfig.addDnsRepairList.
                if (lastStatus == -7 /* UnknownHostException */)
                    NetConfig.addDnsRepairList(dp);
                continue;
            } catch (IOException e) {
                // Failing to open the connection or the target does not end the loop; only
                // openConnection returning null or status 0 does.
                recordErrorDetails(conn, e);
                lastStatus = -5;
            } catch (Exception e) {
                recordErrorDetails(conn, e);
                lastStatus = -2;
            } finally {
                // finally also runs on break and continue, so every try closes its connection and
                // target, and that close is what moves builder output into the StringBuilder.
                if (conn != null) conn.disconnect();
				target.flushAndClose();
            }
        }

        Log.i("HttpClient", "HttpClient.syncGet() end url=" + url);

        // onComplete receives the final status together with the details of the latest recorded
        // failure.
        if (callback != null)
            callback.onComplete(data, lastStatus, result);

        return lastStatus;
    }

    public int downloadToFile(File file, Callback2 callback, Object data) {
        return performRequest(new OutputTarget(file), callback, data);
    }

    /**
     * Fills buffer with the decoded body and reports neither progress nor completion.
     */
    public int downloadToBuilder(StringBuilder buffer) {
        return downloadToBuilderWithCallback(buffer, null, null);
    }

    public int downloadToBuilderWithCallback(StringBuilder buffer, Callback2 callback, Object data) {
        return performRequest(new OutputTarget(buffer), callback, data);
    }

    /**
     * onProgress receives totalBytes from the Content-Length header, and onComplete is called once
     * per performRequest.
     */
    public interface Callback2 {
        void onProgress(Object tag, long receivedBytes, long totalBytes);

        void onComplete(Object tag, int httpCode, JSONObject errorDetails);
    }

    public JSONObject getResult() {
        return result;
    }

	/* output stream wrapper, which maps to a file or a StringBuilder */
	private class OutputTarget {
		File file;
		StringBuilder builder;
		/**
		 * 1 writes to file and 2 to builder; stream is the currently open stream and is null after
		 * flushAndClose.
		 */
		int mode = 0;
		OutputStream stream;

		public OutputTarget(File file) {
			mode = 1;
			this.file = file;
		}

		public OutputTarget(StringBuilder builder) {
			mode = 2;
			this.builder = builder;
		}

		public OutputStream openStream() throws FileNotFoundException {
			if (mode == 1) {
				// Deleting first guarantees each try starts from an empty file rather than a
				// partial one.
				file.delete();
				stream = new FileOutputStream(file);
			}
			else if (mode == 2) {
				builder.setLength(0);
				stream = new StringBuilderStream(builder);
			}

			return stream;
		}

		public void flushAndClose() {

			try {
				if (stream != null) {
					// For a file, sync forces the written bytes to storage before the descriptor
					// is closed.
					if (mode == 1)
						((FileOutputStream)stream).getFD().sync();
					stream.close();
					// Clearing stream turns a second call into a no-op.
					stream = null;
				}
			} catch(Exception e) {
				Log.e("HttpClient", "stream wrapper close failed ", e);
			}
		}
	}

	private class StringBuilderStream extends OutputStream {
		protected StringBuilder builder;
		/**
		 * Raw bytes accumulate here until close decodes them.
		 */
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		public StringBuilderStream(StringBuilder builder) {
			this.builder = builder;
		}

		@Override
		public void write(byte[] bytes) {
			// Collects the bytes and decodes them with the platform default charset on close, so
			// a multibyte character split across two reads stays whole.
			pending.write(bytes, 0, bytes.length);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) {
			pending.write(buffer, offset, count);
		}

		@Override
		public void write(int oneByte) {
			builder.append(Integer.toString(oneByte));
		}

		@Override
		public void flush() {
			// clear content
			builder.delete(0, builder.length());
			pending.reset();
		}

		@Override
		public void close() {
			/* decode the collected bytes into the builder */
			builder.append(new String(pending.toByteArray()));
			pending.reset();
		}

		@Override
		public String toString() {
			return builder.toString();
		}
	}
}
