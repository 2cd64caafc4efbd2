/*
 * Loads a channel programme guide and answers schedule queries against it. loadEpg asks an
 * entrance endpoint for a JSON object with "url" and "version". If the version matches the one
 * saved under "epgVersion" in the "SeldanixLiveSave" preferences, it reads the cached cache-dir
 * file "epg.txt"; otherwise it downloads the gzipped guide, then records the version and rewrites
 * the file. The text is passed through Wcc.decrypt into an AllEpg, which getEpgInfo, hasEpg and
 * getNearbyPrograms then query. The two Runnable classes wrap loadEpg and getNearbyPrograms so
 * that a caller can run them and, for the latter, get the result posted through a Handler.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.SeldanixLetvTime;
import cn.seldanix.live_utils.Wcc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.AllEpg;
import com.cydara.model.bean.epg.Epg;
import com.cydara.model.bean.epg.EpgInfo;
import com.cydara.model.bean.epg.Program;
import com.cydara.util.http.OkHttpUtil;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileReader;
import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EPGManager extends Manager {

    /**
     * Receives the list built by getNearbyPrograms, which may be null when no guide or channel
     * entry is available.
     */
    public interface ProgramCallBack {
        void onProgramsLoaded(ArrayList<Program> programs);
    }

    /**
     * Stays null until a load succeeds; every query checks it first and answers null or false
     * meanwhile.
     */
    private AllEpg epg;
    private long loadStartTime;
    private Context context;
    private ManagerLoadCallback callback;
    private static EPGManager instance;

    /**
     * The context is captured only on the first call; later calls return the same instance and
     * their context argument is ignored.
     */
    public static synchronized EPGManager getInstance(Context context) {
        if (instance == null) {
            instance = new EPGManager();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Guide entries are looked up without a trailing "HD", so "NewsHD" and "News" share one
     * schedule; a null name throws here.
     */
    private String removeHdSuffix(String channelName) {
        if (channelName.endsWith("HD")) {
            return channelName.substring(0, channelName.length() - 2);
        } else {
            return channelName;
        }
    }

    /**
     * Returns the cached guide text, or null when the file is absent or cannot be read.
     */
    private String loadLocalEpg() {
        Log.d("EPGManager", "use local epg");
        final String path = context.getCacheDir() + "/epg.txt";
        final File file = new File(path);
        if (file.exists()) {
            try {
                SentryFileReader reader = new SentryFileReader(file);
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder builder = new StringBuilder();
                String s;
                // readLine drops line breaks, so a multi-line file comes back as one string with
                // its lines joined end to end.
                while ((s = bufferedReader.readLine()) != null) {
                    builder.append(s);
                }
                bufferedReader.close();
                return builder.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs the whole network and file work on the calling thread and reports to the stored
     * callback when done.
     */
    final void loadEpg() {
        String addr = DomainDeclare.apiUrl + "discovery/entrance?category=liveEpg_v1&subtype=metv";
        Context context = this.context;
        boolean loaded = false;
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).edit();
        // The saved version decides between the cache file and a fresh download; null on a first
        // run, so the first load always downloads.
        final String currentSavedEpgVersion = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).getString("epgVersion", null);
        try {
            JSONObject cfg = JSON.parseObject(OkHttpUtil.getString(addr));
            final String jsUrl = cfg.getString("url");
            final String version = cfg.getString("version");
            String epgString;
            if (jsUrl != null) {
                // A null "version" while "url" is present throws here and lands in the catch
                // below, like any other failure.
                if (version.equals(currentSavedEpgVersion)) {
                    epgString = loadLocalEpg();
                } else {
                    epgString = OkHttpUtil.getStringGzip(jsUrl, true);
                    // The version is stored before the file is written; if the file is later
                    // missing, the matching version sends loadLocalEpg down its null path, the
                    // load throws, and the catch clears the version so the next load downloads
                    // again.
                    prefsEditor.putString("epgVersion", version);
                    prefsEditor.apply();
                    saveLocalEpg(epgString);
                }
                // A null text from either source is turned into an exception, so that every
                // failure takes the single catch path below.
                if (epgString != null) {
                    String decryptedEpg = Wcc.decrypt(context, epgString);
                    epg = new AllEpg(decryptedEpg);
                } else {
                    throw new IOException("epg is null!!!");
                }
            } else {
                throw new IOException("url is null!!!");
            }
            loaded = true;
            this.loaded = true;
        } catch (Exception e) {
            // Dropping the saved version forces the next load to download instead of trusting a
            // cache file that may be bad.
            prefsEditor.remove("epgVersion");
            prefsEditor.apply();
            e.printStackTrace();
        }
        loading = false;
        if(loaded) {
            Log.d("EPGManager", "loaded:epg success time" + (System.currentTimeMillis() - loadStartTime));
        } else {
            SentryLogcatAdapter.d("EPGManager", "loaded:epg failed time" + (System.currentTimeMillis() - loadStartTime));
        }
        // The callback gets true only when the guide was parsed; on any failure the previous epg,
        // if any, stays in place.
        ManagerLoadCallback callback = this.callback;
        if(callback != null) {
            callback.onLoadFinished(loaded);
        }
    }

    /**
     * Only IOException is caught here; a null content throws out of write and is handled by
     * loadEpg's catch.
     */
    private void saveLocalEpg(final String content) {
        final String path = context.getCacheDir() + "/epg.txt";
        try {
            SentryFileWriter writer = new SentryFileWriter(path);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(content);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the channel has no entry and when its entry has a null list of days,
     * and also on any exception, including a null name.
     */
    public EpgInfo getEpgInfo(String channelName) {
        try {
            if (epg == null) {
                return null;
            }
            EpgInfo info = epg.getEpgInfo(removeHdSuffix(channelName));
            if (info == null || info.getEpgs() != null) {
                return info;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Collects the programs around the current time from today's schedule
    public ArrayList<Program> getNearbyPrograms(String channelName) {
        // hasEpg also covers a null epg, so the lookups below can assume a guide is present.
        if (!isLoaded() || !hasEpg(channelName)) {
            return null;
        }

        ArrayList<Program> result = new ArrayList<>();
        String currentDate = SeldanixLetvTime.getInstance().getCurrentDate();

        // Program times are joined with today's date so that they can be compared with the current
        // time as instants.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            EpgInfo info = getEpgInfo(channelName);
            if (info == null) {
                return null;
            }
            for (int i = 0; i < info.getEpgs().size(); i++) {
                Epg epg = info.getEpgs().get(i);
                if (epg.getDate().equals(currentDate)) {
                    List<Program> programs = epg.getPrograms();
                    if (programs == null || programs.size() == 0) {
                        return result;
                    }
                    // index of the first program not yet started, or size() if all have started
                    int index = programs.size();
                    for (int j = 0; j < programs.size(); j++) {
                        Program program = programs.get(j);
                        String time = program.getTime();
                        try {
                            Date d = format.parse(currentDate + " " + time);
                            // A program starting exactly now counts as not yet started; a time
                            // that fails to parse is passed over in this search.
                            if (SeldanixLetvTime.getInstance().getCurrentTime() <= d.getTime()) {
                                index = j;
                                break;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Example: today's programs at 08:00, 09:00 and 10:00 with the time now 23:00
                    // leave index at 3, so the 10:00 program is taken, plus the first program of
                    // the next day's entry if one follows.
                    if (index == programs.size()) {
                        // On the last day in the list there is no next entry, so only today's
                        // final program is returned.
                        if (info.getEpgs().size() == i + 1) {
                            result.add(programs.get(index - 1));
                            continue;
                        }
                        if (info.getEpgs().get(i + 1) != null) {
                            result.add(programs.get(index - 1));
                            List<Program> nextPrograms = info.getEpgs().get(i + 1).getPrograms();
                            if (!nextPrograms.isEmpty()) {
                                result.add(nextPrograms.get(0));
                            }
                        }
                    } else {
                        // Example: the time now is 06:00, before the 08:00 first program, so index
                        // is 0; the previous day's final program and today's 08:00 one are taken,
                        // or nothing if today is the first entry.
                        if (index == 0) {
                            if (i > 0) {
                                if (info.getEpgs().get(i - 1) != null) {
                                    List<Program> list = info.getEpgs().get(i - 1).getPrograms();
                                    if (!list.isEmpty()) {
                                        result.add(list.get(list.size() - 1));
                                        result.add(programs.get(index));
                                    }
                                }
                            }
                            continue;
                        }
                        // Example: the time now is 09:30 and the first program not yet started is
                        // 10:00 at index 2, so the result is the 09:00 program (current) followed
                        // by the 10:00 one (next).
                        result.add(programs.get(index - 1));
                        result.add(programs.get(index));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    public boolean hasEpg(String channelName) {
        return epg != null && epg.hasEpg(removeHdSuffix(channelName));
    }

    /**
     * The manager field must be set before run is called; loadEpg then runs on whatever thread
     * runs this task.
     */
    static class EpgLoader implements Runnable {
        EPGManager manager;

        @Override
        public void run() {
            manager.loadEpg();
        }
    }

    /**
     * The manager, handler, callback and channelName fields must all be set before run is called.
     */
    static class NearbyProgramsTask implements Runnable {

        EPGManager manager;
        Handler handler;
        EPGManager.ProgramCallBack callback;
        String channelName;

        @Override
        public void run() {
            final ArrayList programs = manager.getNearbyPrograms(channelName);
            // The search runs on the task's thread, while the callback is delivered on the thread
            // of the handler's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgramsLoaded(programs);
                }
            });
        }
    }
}
