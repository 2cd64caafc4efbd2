/*
 * Checks a remote upgrade endpoint for a newer APK, downloads it into the app cache, verifies its
 * MD5 and reports the outcome to one listener. checkUpdate stores the listener and starts an
 * asynchronous GET whose answer returns to this object's onSuccess or onFail. onSuccess also saves
 * or clears a server-supplied domain in shared preferences before deciding whether to call
 * downloadApk. Every outcome goes through notifyResult or notifyError, which call the listener
 * once and then drop it. A failed request is retried once against a fixed fallback host, and that
 * allowance is never restored on the shared singleton.
 */
package com.cydara.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MD5Util;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;
import com.cydara.util.http.ReqProgressCallBack;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

public class SeldanixVersionUpdate implements ReqCallBack<String> {
    /**
     * onResult gets alreadyLatest true with null path, name and log when no install is due, or
     * false with the verified APK path plus the server's version name and change log.
     */
    public interface CheckListener {
        void onResult(boolean alreadyLatest, String path, String versionName, String changeLog);

        void onError(Exception e);
    }

    /**
     * Shared instance; it keeps the Context from the first getInstance call, and contexts passed
     * later are ignored.
     */
    private static SeldanixVersionUpdate instance;

    private Context context;
    /**
     * Allows one fallback request after the first failure; onFail clears it and nothing sets it
     * back, so later failures on this instance report errors at once.
     */
    private boolean canRetry = true;
    /**
     * Listener of the check in progress; a new checkUpdate replaces it, and it is nulled after one
     * callback so any later callback is dropped.
     */
    private CheckListener listener;

    private SeldanixVersionUpdate(Context context) {
        this.context = context;
    }

    /**
     * Sets octal mode 0755 on the directory and 0644 on the file; the file path is the plain
     * concatenation of both arguments, so filePath must end with a slash. Failures are only
     * printed.
     */
    public static void chmodFiles(String filePath, String cacheFileName) {
        File file = new File(filePath);
        try {
            DiskIOUtils.chmod(file, 00755);
            File cacheFile = new File(filePath + cacheFileName);
            DiskIOUtils.chmod(cacheFile, 00644);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static SeldanixVersionUpdate getInstance(Context context) {
        if (instance == null) {
            instance = new SeldanixVersionUpdate(context);
        }

        return instance;
    }

    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(e);
            listener = null;
        }
    }

    private void notifyResult(boolean alreadyLatest, String path, String versionName, String changeLog) {
        if (listener != null) {
            listener.onResult(alreadyLatest, path, versionName, changeLog);
            listener = null;
        }
    }

    public void checkUpdate(CheckListener listener) {
        SentryLogcatAdapter.d("SeldanixVersionUpdate", "just test!");
        this.listener = listener;
        // A marker file on the device selects the pre-release update channel
        String version = Utils.readFile("/data/local/tmp/debug-autoupdate");
        Log.d("SeldanixVersionUpdate", "getLastestVersion:" + version);
        // The literal is the receiver, so a missing marker file (null read) gives channel "o"
        // instead of throwing.
        String mCode = "pre-update-metv".equals(version) ? "p" : "o";
        String lastestVersionUrl = DomainDeclare.launcherUrl + "live/upgrade";
        int vCode = CurrentAppVersion.getVersionCode(context);
        Log.d("SeldanixVersionUpdate", "versionCode:" + vCode);
        String pCode = "leiniao";
        Log.d("SeldanixVersionUpdate", "pCode:" + pCode);
        // The query carries the product code, the installed version code, the channel and the
        // device MAC.
        OkHttpUtil.getAsync(lastestVersionUrl + "?pCode=" + pCode +  "&vCode=" + vCode + "&mCode=" + mCode + "&mac=" + SystemInfo.getMacAddressFromLocalFile(), this);
    }

    @Override
    public void onSuccess(String result) {
        try {
            // A missing data object throws here and is reported through notifyError.
            JSONObject netData = JSON.parseObject(result).getJSONObject("data");
            SharedPreferences share = context.getSharedPreferences("SeldanixLiveSave", context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();
            // A present domain overwrites the saved one only when non-empty, so null or empty
            // keeps the old value; an absent key removes it.
            if(netData.containsKey("domain")){
                String domain = netData.getString("domain");
                Log.i("SeldanixVersionUpdate", "domain:" + domain);
                if(domain != null && !domain.isEmpty()){
                    edit.putString("Domain", domain);
                }
                edit.apply();
            }else {
                edit.remove("Domain");
                edit.apply();
            }
            // getIntValue yields 0 for a missing key, which counts as no update.
            if (netData.getIntValue("isNeedUp") == 1) {
                int currentMarketCode = CurrentAppVersion.getMarketCode(context);
                // Non-numeric codes throw NumberFormatException, caught below and reported as an
                // error.
                int marketCode = Integer.parseInt(netData.getString("marketCode"));
                int versionCode = CurrentAppVersion.getVersionCode(context);
                int newVersionCode = Integer.parseInt(netData.getString("versionCode"));
                Log.d("SeldanixVersionUpdate", "currentMarketCode:" + currentMarketCode);
                Log.d("SeldanixVersionUpdate", "marketCode:" + marketCode);
                Log.d("SeldanixVersionUpdate", "currentVersionCode:" + versionCode);
                Log.d("SeldanixVersionUpdate", "versionCode:" + newVersionCode);
                // Both must hold: installed 120 and server 121 with equal market codes downloads,
                // while server 120 or a different market code reports already latest.
                if (currentMarketCode == marketCode && versionCode < newVersionCode) {
                    final String versionName = netData.getString("versionName");
                    final String md5 = netData.getString("md5");
                    String url = netData.getString("url");
                    String changeLog = netData.getString("changeLog");
                    downloadApk(url, md5, versionName, changeLog);
                } else {
                    Log.d("SeldanixVersionUpdate", "marketCode not equals or versionCode to big");
                    notifyResult(true, null, null, null);
                }
            } else {
                Log.d("SeldanixVersionUpdate", "isNeedUp = 0");
                notifyResult(true, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(e);
        }
    }

    /**
     * Keeps one APK at a fixed cache path; a file already there whose MD5 matches is reused
     * without downloading.
     */
    private void downloadApk(String url, String md5, String versionName, String changeLog) {
        String cacheDir = context.getCacheDir().getPath();
        final String filePath = cacheDir + "/version/SeldanixLive.apk";
        final File apkFile = new File(filePath);
        if (!apkFile.getParentFile().exists()) {
            apkFile.getParentFile().mkdir();
        }
        if (apkFile.exists() && MD5Util.checkMd5sum(cacheDir + "/version/SeldanixLive.apk", md5)) {
            chmodFiles(cacheDir + "/version/", "SeldanixLive.apk");
            notifyResult(false, filePath, versionName, changeLog);
        } else {
            OkHttpUtil.download(url, apkFile, new ReqProgressCallBack<File>() {
                @Override
                public void onProgress(long current, long total) {
                }

                @Override
                public void onSuccess(File result) {
                    // The callback's file argument is ignored; the expected path is checked for
                    // existence and MD5 before reporting.
                    if (!apkFile.exists()) {
                        notifyError(new Exception("apk not exists!"));
                    } else if (!MD5Util.checkMd5sum(filePath, md5)) {
                        String localMd5 = MathProxy.getFileMd5(filePath);
                        notifyError(new Exception("md5 not equals!\nserver:" + md5 + "\nlocal:" + localMd5));
                    } else {
                        chmodFiles(cacheDir + "/version/", "SeldanixLive.apk");
                        notifyResult(false, filePath, versionName, changeLog);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    notifyError(e);
                }
            });
        }
    }

    @Override
    public void onFail(Exception e) {
        // The first failure retries once against the fallback host
        if (this.canRetry) {
            int versionCode = CurrentAppVersion.getVersionCode(context);
            String version = Utils.readFile("/data/local/tmp/debug-autoupdate");
            Log.d("SeldanixVersionUpdate", "getLastestVersion:" + version);
            String mCode = "pre-update-metv".equals(version) ? "p" : "o";
            this.canRetry = false;
            String pCode = "leiniao";
            // Same query as checkUpdate with the channel re-read; its answer returns to onSuccess
            // or here, where canRetry is now false.
            OkHttpUtil.getAsync("http://launcher.vendor.example/live/upgrade"+ "?pCode=" + pCode + "&vCode=" + versionCode + "&mCode=" + mCode + "&mac=" + SystemInfo.getMacAddressFromLocalFile(), this);
        } else {
            // Second failure: the error wraps the text of the latest exception.
            notifyError(new Exception("can not get discovery:" + e.toString()));
        }
    }
}
