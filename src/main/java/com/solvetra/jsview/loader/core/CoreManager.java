/*
 * Finds where the core files live and describes them for a requesting package. requestCore first
 * tries an embedded SDK registered through registerEmbedded, calling its version and config
 * methods by reflection. Otherwise it asks CoreUpdater to fetch the core, using network settings
 * parsed from JSON. Either way, buildCoreInfo lists the dex, JS, forge and V8 directories and
 * reads the V8 revision from a libv8 file name. It packs everything into a ParamsBuilder bundle,
 * turning paths into content URIs when another package asked.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.jsview.loader.intf.ParamsBuilder;
import com.solvetra.utils.NetConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreManager {

    /**
     * Reads the middle field of a three-part dotted name. libv8.8.so gives 8, while libv8.so,
     * libv8.1.2.so, a non-numeric middle or a null name give -1.
     */
    private static int parseRevision(String filename)
    {
        try {
            String[] fields = filename.split("\\.");
            if (fields.length == 3) {
                String rev = fields[1];
                return Integer.parseInt(rev);
            }
        }
        catch (Exception e) {
            Log.e("JsViewCoreManager2", "Error: getRevisionFromFileName:", e);
        }
        return -1;
    }

    static Bundle requestCore(
            Context context, String coreVersion, String packageName, String coreUpdateUrl, String netConfigJson,
            CoreUpdater.CoreDownloadCallback callback
    )
    {
        // Only logs on the main thread; the request continues regardless.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e("JsViewCoreManager2", "Should not run in main thread");
        }

        String peerPackage = context.getPackageName();
        // A requester with a different package name gets shared=true, which prefixes every
        // directory with this package's shareJsvFile content authority.
        boolean sameProcess = peerPackage.equals(packageName);

        // The embedded SDK is used only when its version string equals the requested version and its
        // format is "V1"; any failure falls through to the remote download.
        if (embeddedSdk != null) {
            try {
                String embeddedVer = (String) embeddedVersionMethod.invoke(embeddedSdk);
                Log.d("JsViewCoreManager2", "embedded sdk version=" + embeddedVer);
                if (embeddedVer != null) {
                    if (embeddedVer.equals(coreVersion)) {
                        Bundle info = (Bundle) embeddedConfigMethod.invoke(embeddedSdk);
                        String format = info.getString("FormatVersion");
                        if (format.equals("V1")) {
                            Log.d("JsViewCoreManager2", "Use pathes from embedded sdk");
                            // Once the version and format match, this result is returned even when
                            // buildCoreInfo gives null; no remote download is tried.
                            return buildCoreInfo(context, embeddedVer, !sameProcess,
                                    info.getString("dexDir"),
                                    info.getString("jsDir"),
                                    info.getString("forgeDir"),
                                    info.getString("v8Dir")
                            );
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.e("JsViewCoreManager2", "Error invoke failed:", e);
            }
        }

        String dexDir, jsDir, forgeDir, v8Dir;

        CoreUpdater.Config config = new CoreUpdater.Config();

        // Expected JSON shape: an optional cookie string and an optional hostDns object mapping
        // each host to {type: int, ips: [strings]}.
        NetConfig netConfig = new NetConfig();
        if (netConfigJson != null) {
            try {
                JSONObject obj = new JSONObject(netConfigJson);

                netConfig.cookie = obj.optString("cookie", null);

                if (obj.has("hostDns")) {
                    JSONObject jsonObject = obj.getJSONObject("hostDns");
                    Iterator<String> hosts = jsonObject.keys();
                    while(hosts.hasNext()) {
                        String host = hosts.next();
                        JSONObject item = jsonObject.getJSONObject(host);
                        int ipType = item.getInt("type");
                        JSONArray ips = item.getJSONArray("ips");

                        NetConfig.DnsMapList mapList = new NetConfig.DnsMapList(host, ipType);
                        for (int i =0; i < ips.length(); ++i) {
                            String ip = ips.getString(i);
                            mapList.addIp(ip);
                        }

                        netConfig.hostDns.put(host, mapList);
                    }
                }
            }
            catch (org.json.JSONException e) {
                // A parse error keeps whatever was filled in before it, such as hosts already
                // added, and the download still runs.
                Log.e("JsViewCoreManager2", "json parse failed str=" + netConfigJson);
            }
        }

        // A negative return means failure; otherwise config now holds the four directories read
        // below.
        int ret = CoreUpdater.getInstance().askRemoteCore(
                context, coreUpdateUrl, netConfig, coreVersion, config, callback
        );
        if (ret < 0) {
            Log.e("JsViewCoreManager2", "Error: Get remote core failed ret=" + ret);
            return null;
        }
        dexDir = config.dexDir;
        jsDir = config.jsDir;
        forgeDir = config.forgeLibDir;
        v8Dir = config.v8LibDir;

        Log.d("JsViewCoreManager2", "Use pathes from remote download");
        return buildCoreInfo(context, coreVersion, !sameProcess, dexDir, jsDir, forgeDir, v8Dir);
    }

    private static Bundle buildCoreInfo(Context context, String version, boolean shared, String dexDir, String jsDir, String forgeDir, String v8Dir) {
        ArrayList<Bundle> arrDexFiles, arrJsFiles, arrForgeFiles, arrV8Files;
        int v8Ver = -1;

        String sharePrefix = "";
        if (shared) {
            sharePrefix = "content://" + context.getPackageName() + ".shareJsvFile";
        }

        arrDexFiles = listFiles(dexDir);
        arrJsFiles = listFiles(jsDir);
        arrForgeFiles = listFiles(forgeDir);
        arrV8Files = listFiles(v8Dir);

        // Takes the first libv8.*.so whose revision parses; names that fail to parse let the loop
        // continue.
        for(Bundle bd: arrV8Files) {
            String filename = bd.getString("name");
            if (filename.startsWith("libv8.") && filename.endsWith(".so")) {
                v8Ver = parseRevision(filename);
                Log.d("JsViewCoreManager2", "buildAckVersionInfo(): found v8 ver=" + v8Ver);
                if (v8Ver != -1)
                    break;
            }
        }

        // Without a V8 revision the whole description is rejected, even if the other directories
        // hold files.
        if (v8Ver == -1) {
            Log.e("JsViewCoreManager2", "Error: parse v8 version failed");
            return null;
        }

        return ParamsBuilder.build(
                version, shared,
                sharePrefix + dexDir, arrDexFiles,
                sharePrefix + jsDir, arrJsFiles,
                sharePrefix + forgeDir, arrForgeFiles,
                v8Ver, sharePrefix + v8Dir, arrV8Files
        );
    }

    private static Object embeddedSdk = null;
    private static Method embeddedVersionMethod = null;
    private static Method embeddedConfigMethod = null;

    /**
     * The instance is stored for every purpose, so both methods are later invoked on whichever
     * instance was registered last. Any other purpose value changes only the instance.
     */
    static void registerEmbedded(int purpose, Object instance, Method method)
    {
        embeddedSdk = instance;
        switch(purpose) {
            case 1: {
                embeddedSdk = instance;
                embeddedVersionMethod = method;
                break;
            }

            case 2: {
                embeddedSdk = instance;
                embeddedConfigMethod = method;
                break;
            }
        }
    }

    /**
     * File.list returns null for a missing directory, a non-directory or an I/O error, which gives
     * an empty list. Each entry is a bundle holding only a "name".
     */
    private static ArrayList<Bundle> listFiles(String dir)
    {
        ArrayList<Bundle> arr = new ArrayList<>();

        String[] names = new File(dir).list();
        if (names == null)
            return arr;

        for (String name: names) {
            Bundle info = new Bundle();
            info.putString("name", name);
            arr.add((info));
        }

        return arr;
    }

    /**
     * Only logs the flags and whether they parse as a JSON object; a parse error is logged and
     * swallowed.
     */
    public static void setDebugFlags(String flags)
    {
        try {
            Log.d("JsViewCoreManager2", "setDebugFlags: flags=" + flags);
            JSONObject data = new JSONObject(flags);
        }
        catch(JSONException e)
        {
            Log.e("JsViewCoreManager2", "Debug flags parse failed:", e);
        }
    }
}
