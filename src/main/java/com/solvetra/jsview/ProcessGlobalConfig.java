package com.solvetra.jsview;

import android.os.Bundle;
import android.util.Log;

/**
 * Collects process-wide settings into one Bundle; net servers and trace headers are merged only
 * when build is called.
 */
public class ProcessGlobalConfig {
    /**
     * build returns this same Bundle, so later setters also change a Bundle already handed out.
     */
    Bundle params = new Bundle();
    private Bundle netTraceHeaders = null;
    private Bundle netServers = null;
    private boolean cookieDisabled = false;
    private String authToken = null;

    private void addNetServers(){
        if(netServers != null){
            params.putBundle("NetServers", netServers);
        }
    }

    private void addNetTraceHeaders(){
        if(netTraceHeaders != null){
            params.putBundle("NetTraceHeaders", netTraceHeaders);
        }
    }

    /**
     * Set V8 initial heap size.
     * @param size initial heap size
     */
    public void setV8InitialHeapSize(int size) {
        params.putInt("V8InitialHeapSize", size);
    }

    /**
     * Set V8 max heap size.
     * @param heapSizeLimit max heap size
     */
    public void setV8MaxHeapSize(int heapSizeLimit) {
        params.putInt("V8MaxHeapSize", heapSizeLimit);
    }

    /**
     * Set LRU cache size
     * @param size cache size
     */
    public void setLruCacheSize(long size) {
        params.putLong("LruCacheSize", size);
    }

    /**
     * disable http cookie
     */
    public void disableCookie(){
        // Only the false value is ever written; absence of the key means the default.
        params.putBoolean("AllowCookie", false);
        cookieDisabled = true;
    }
    /**
     * Set the "auth" entry of the net servers
     * @param token string
     */
    public void setAuthToken(String token) {
        // Auth token and log server share one nested Bundle under "NetServers".
        if(netServers == null){
            netServers = new Bundle();
        }
        netServers.putString("auth", token);
        authToken = token;
    }

    /**
     * Append a net trace header; empty keys and null values are rejected
     * @param key header name
     * @param value header value
     */
    public void appendNetTraceHeader(String key, String value){
        // Empty values are accepted; only null values and null or empty keys are rejected.
        if(key == null || key.isEmpty() || value == null){
            Log.e("ProcessGlobalConfig", "appendNetTraceHeader: not accept invalid key or value");
            return;
        }
        if(netTraceHeaders == null){
            netTraceHeaders = new Bundle();
        }
        // Locks only the put; the lazy creation above is not under the lock.
        synchronized (netTraceHeaders){
            netTraceHeaders.putString(key, value);
        }
    }
    /**
     * Set log server
     * @param server url string
     */
    public void setLogConfig(String server) {
        if(netServers == null){
            netServers = new Bundle();
        }
        netServers.putString("log", server);
    }

    /**
     * Adds nested Bundles at build time; calling build twice re-puts the same objects.
     */
    public Bundle build(){
        addNetTraceHeaders();
        addNetServers();
        return params;
    }
    public String getAuthToken(){
        return authToken;
    }

    public Bundle getNetTraceHeaders() {
        return netTraceHeaders;
    }

    public boolean isCookieDisabled() {
        return cookieDisabled;
    }
}
