/*
 * Exposes the optional embedded SDK through SdkProxy, answering null whenever the SDK class could
 * not be resolved at construction.
 */
package com.solvetra.jsview.loader;

import android.content.Context;
import android.os.Bundle;

public class EmbeddedSdkManager {
    SdkProxy sdkProxy = null;

    public EmbeddedSdkManager(Context context) {
        sdkProxy = new SdkProxy(context, null);
    }
    
    /**
     * Extracts into the two named caches, then returns the SDK's path bundle, which can itself be
     * null if that call fails.
     */
    public Bundle extractSdk() {
        if(sdkProxy.isAvailable()) {
            sdkProxy.extractSdk("ServerCacheJsvCore", "ServerCacheV8");
            return sdkProxy.getPathes();
        }
        return null;
    }
    
    public String getVersion() {
        if(sdkProxy.isAvailable()) {
            return sdkProxy.getVersion();
        }
        return null;
    }
}
