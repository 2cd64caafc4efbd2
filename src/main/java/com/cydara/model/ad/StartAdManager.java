/*
 * Keeps a disk cache of startup ad images and picks which one to show right now. loadSchedule runs
 * on a background executor. It fetches a JSON schedule, downloads any missing images into a cache
 * folder under the MD5 of each image URL, removes files no longer listed, and stores the schedule
 * in shared preferences. getCurrentImagePath then finds the entry whose time window covers the
 * current second and records its duration. The schedule field is written by the worker thread and
 * read by callers of getCurrentImagePath.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.Manager;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.tv.METV;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Response;

public class StartAdManager extends Manager {
    private boolean firstLaunch;
    private boolean huoqiangFlag;
    private boolean mangoFlag;
    private boolean huanwangFlag;
    private int duration;

    private File imageDir;
    private static  StartAdManager instance;
    private JSONArray schedule;
    private Context context;

    /**
     * A cached file survives only if its name equals the MD5 of some entry's img URL. A null
     * content leaves every file in place.
     */
    private void deleteStaleImages(JSONArray content) {
        if (content == null) {
            return;
        }
        final File[] files = imageDir.listFiles();
        for (File file : files) {
            boolean delete = true;
            for (Object o : content) {
                JSONObject obj = (JSONObject) o;
                if (MathProxy.getMd5(obj.getString("img")).equals(file.getName())) {
                    delete = false;
                    break;
                }
            }
            if (delete) {
                Log.d("StartAdManager", "delete:" + file.getName());
                file.delete();
            }
        }
    }
    /**
     * Creates the image folder if needed and restores the saved schedule. Any exception is printed
     * and leaves the remaining fields at their defaults.
     */
    private StartAdManager(Context context) {
        this.context = context;
        imageDir = new File(context.getCacheDir() + "/adImg");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        try {
            final SharedPreferences preferences = this.context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            // True only when the huoqiang key has never been written, regardless of its stored
            // value.
            firstLaunch = !preferences.contains("huoqiang");
            huoqiangFlag = preferences.getBoolean("huoqiang", false);
            mangoFlag = preferences.getBoolean("mango", false);
            huanwangFlag = preferences.getBoolean("huanwang", false);
            schedule = JSON.parseArray(preferences.getString("startAdSchedule", null));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The instance is created lazily under the class lock. A context passed after the first call
     * is ignored.
     */
    synchronized public static StartAdManager getInstance(Context context) {
        return instance != null? instance: (instance = new StartAdManager(context));
    }

    /**
     * Runs on the worker thread after both the success and the failure paths.
     */
    private void onLoadFinished(){
        loading = false;
        loaded = true;
    }
    /**
     * Set only by getCurrentImagePath, so it stays 0 until some entry has matched.
     */
    public int getDuration() {
        return duration;
    }
    public String getCurrentImagePath(){
        if(schedule != null){
            // Times are in epoch seconds and both bounds are inclusive. With s=100, e=200 and
            // now=200 the entry matches. The first matching entry wins.
            long now = System.currentTimeMillis()/1000;
            for(JSONObject ad: (Iterable<JSONObject>) (Iterable) schedule){
                long start = ad.getLongValue("s");
                long end = ad.getLongValue("e");
                if(now >= start && now <= end){
                    duration = ad.containsKey("dur") ? ad.getIntValue("dur") : 5;
                    // The returned path may name a file that was never downloaded.
                    return imageDir + "/" + MathProxy.getMd5(ad.getString("img"));
                }
            }
        }
        return null;
    }
    public void loadSchedule(final ManagerLoadCallback callback) {
        // Prevents a second fetch from starting while one is in flight.
        if(isLoading()){
            return;
        }
        loading = true;
        METV.executor.execute(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences preferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                boolean success = false;
                try {
                    final String strResult = OkHttpUtil.getString(
                            "http://launcher.example/live/startup?p=partner&mac=" + SystemInfo.getMacAddressFromLocalFile());
                    JSONObject resultObj = JSON.parseObject(strResult);
                    final JSONArray content = resultObj.getJSONArray("data");
                    // A missing data array throws on size() and is reported as a failure. A
                    // nonzero code or an empty array wipes the stored schedule and the image
                    // folder.
                    if (resultObj.getIntValue("code") == 0 && content.size() != 0) {
                        deleteStaleImages(content);
                        for (JSONObject advertisement : (Iterable<JSONObject>) (Iterable) content) {
                            String url = advertisement.getString("img");
                            File file = new File(imageDir, MathProxy.getMd5(url));
                            // Downloads only when the file is absent or empty, so a partially
                            // written file is fetched again next time.
                            if(!file.exists() || file.length() == 0) {
                                Log.d("StartAdManager", "create:" + file.getName());
                                file.createNewFile();
                                final Response response = OkHttpUtil.get(url);
                                FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
                                out.write(response.body().bytes());
                                out.close();
                            }
                        }
                        // Replaced only after every download finishes. An exception midway keeps
                        // the old schedule and reports false.
                        schedule = content;
                        preferences.edit().putString("startAdSchedule", content.toString()).apply();
                    } else {
                        Log.d("StartAdManager", "strResult:" + strResult);
                        preferences.edit().remove("startAdSchedule").apply();
                        Utils.deleteRecursive(imageDir);
                        imageDir.mkdir();
                        schedule = null;
                    }
                    // Also reached on the clearing path, so an empty schedule still counts as
                    // success.
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onLoadFinished();
                // The callback runs on the executor thread, not the caller's.
                if (callback != null) {
                    callback.onLoaded(success);
                }
            }
        });
    }
}
