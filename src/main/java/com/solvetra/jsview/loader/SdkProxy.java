/*
 * Reaches an optional SDK class through reflection so the loader runs whether or not it is
 * packaged. The constructor loads the class from the context's class loader and resolves three
 * static methods. Each wrapper invokes one of them with a null receiver, logs any exception and
 * returns null or nothing. isAvailable tells callers whether the lookups succeeded.
 */
package com.solvetra.jsview.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class SdkProxy {
    
    private Method versionMethod = null;
    private Method extractMethod = null;
    private Method pathesMethod = null;
    private Context context;
    
    /**
     * Any lookup failure resets versionMethod to null; a missing class is logged at debug level,
     * other failures as errors.
     */
    public SdkProxy(Context context, Handler handler) {
        try {
            this.context = context;
            Class<?> sdkClass = this.context.getClassLoader().loadClass("com.solvetra.jsview.CoreEmbedded.EmbeddedSdk");
            versionMethod = sdkClass.getDeclaredMethod("getVersion",new Class<?>[]{Context.class});
            extractMethod = sdkClass.getDeclaredMethod("extractSdk",new Class<?>[]{Context.class,String.class,String.class});
            // Resolved last, so this field is only set once both earlier lookups have succeeded.
            pathesMethod = sdkClass.getDeclaredMethod("getPathes",new Class<?>[]{Context.class});
        } catch (ClassNotFoundException e) {
            Log.d("EmbeddedSdkProxy","No contain EmbeddedSdk");
            versionMethod = null;
            extractMethod = null;
        } catch (Exception e) {
            Log.e("EmbeddedSdkProxy","load EmbeddedSdk error:",e);
            versionMethod = null;
            extractMethod = null;
        }
    }
    
    public Bundle getPathes() {
        if(null!=pathesMethod) {
            try {
                // The null receiver requires getPathes to be static on the loaded class.
                return (Bundle)pathesMethod.invoke(null,this.context);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy","Error:",e);
            }
        }
        return null;
    }
    
    public void extractSdk(String cacheName,String cacheVersion) {
        if(null!=extractMethod) {
            try {
                extractMethod.invoke(null,this.context,cacheName,cacheVersion);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy","Error:",e);
            }
        }
    }
    
    public String getVersion() {
        if (null != versionMethod) {
            try {
                return (String)versionMethod.invoke(null,context);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy","Error:",e);
            }
        }
        return null;
    }
    
    /**
     * Because the constructor clears versionMethod on any failure and pathesMethod is resolved
     * last, true means all three methods resolved.
     */
    public boolean isAvailable() {
        return null!=versionMethod;
    }
}
