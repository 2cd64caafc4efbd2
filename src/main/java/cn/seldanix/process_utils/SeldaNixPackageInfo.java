/*
 * Reads this app's package info and meta-data, and chooses one service among those answering an
 * intent action. getSelfPackageInfo delegates to a replaceable provider; by default it asks
 * PackageManager for the calling package with meta-data. getSelfApplicationMetaData reads the
 * application's meta-data and falls back to that provider's copy when the key is absent.
 * getValidSeldaNixHall ranks candidate services by matching each app's QCodeContentId meta-data
 * against an ordered list of regular expressions.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeldaNixPackageInfo {
    /**
     * Lets callers replace where getSelfPackageInfo gets its data through setSelfPackageInfo.
     */
    public interface SelfPackageInfo {
        public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException;
    }

    private final static String TAG = "SeldaNixPackageInfo";

    /**
     * Compiled form of sCandidateIdList, same order, so index j is the priority level.
     */
    private static ArrayList<Pattern> sCandidateIdPatternList = null;
    /**
     * The order sets priority: an earlier pattern beats a later one in getValidSeldaNixHall. The
     * patterns are compiled lazily on first use.
     */
    private static String[] sCandidateIdList = new String[] { ".*Launcher$", "SeldaNix.*Hall" };

    private static SelfPackageInfo mPackageInfo = new SelfPackageInfo() {
        @Override
        public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }
    };

    /**
     * Chooses the typed Bundle getter from the runtime class of def, so def must not be null.
     * Integer, String and Boolean are handled; any other type returns null. Example: def Integer 5
     * with the key absent gives 5.
     */
    private static <T> T getMetaData(Bundle metaData, String key, T def) {
        if (def.getClass() == Integer.class) {
            return (T) Integer.valueOf(metaData.getInt(key, ((Integer) def).intValue()));
        }
        if (def.getClass() == String.class) {
            return (T) metaData.getString(key, (String) def);
        }
        if (def.getClass() == Boolean.class) {
            return (T) Boolean.valueOf(metaData.getBoolean(key, ((Boolean) def).booleanValue()));
        }
        return null;
    }

    public static <T> T getSelfApplicationMetaData(Context context, String key, T def)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        Bundle metaData = appInfo.metaData;
        // get returns null both when the key is missing and when it is stored as null; either case
        // triggers the fallback.
        if (null == metaData.get(key)) {
            // Fall back to the meta data of the self package info
            metaData = getSelfPackageInfo(context).applicationInfo.metaData;
        }
        return getMetaData(metaData, key, def);
    }

    public static PackageInfo getSelfPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return mPackageInfo.getPackageInfo(context);
    }

    /**
     * One resolving service is returned without any meta-data check. With several, the app whose
     * id matches the earliest pattern wins. Ties keep the earlier service because the comparison
     * is strict. If no id matches, the first resolved service is kept. Example: ids
     * "HomeLauncher", "SeldaNixMainHall" and none give levels 0, 1 and none, so the first wins.
     */
    public static ServiceInfo getValidSeldaNixHall(Context context, String action) {
        if (null == sCandidateIdPatternList) {
            sCandidateIdPatternList = new ArrayList<Pattern>();
            Pattern candidatePattern = null;
            for (String id : sCandidateIdList) {
                candidatePattern = Pattern.compile(id);
                sCandidateIdPatternList.add(candidatePattern);
            }
        }
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> rlist = pm.queryIntentServices(intent, 0);
        // No service handles the action, so there is nothing to choose.
        if (rlist.isEmpty()) {
            return null;
        }
        ServiceInfo best = rlist.get(0).serviceInfo;
        if (1 != rlist.size()) {
            // A lower level means an earlier matching candidate id pattern
            int bestLevel = -1;
            String id = null;
            ApplicationInfo ai = null;
            int i = 0;
            Bundle metaData = null;
            for (i = 0; i < rlist.size(); ++i) {
                try {
                    ai = pm.getApplicationInfo(rlist.get(i).serviceInfo.packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be looked up is skipped, though it stays the result if
                    // it was first and nothing else matches.
                    continue;
                }
                id = null;
                metaData = ai.metaData;
                if (null != metaData) {
                    id = metaData.getString("QCodeContentId");
                }
                if (null != id) {
                    int level = -1;
                    for (int j = 0; j < sCandidateIdPatternList.size(); ++j) {
                        Matcher match = sCandidateIdPatternList.get(j).matcher(id);
                        // matches() needs the whole id to fit the pattern, not just a part of it.
                        if (match.matches()) {
                            level = j;
                            break;
                        }
                    }
                    if (level >= 0) {
                        Log.d(TAG, "getValidContent(): found level=" + level + " id=" + id + " pacakge="
                                + ai.packageName);
                        if (bestLevel < 0 || level < bestLevel) {
                            bestLevel = level;
                            best = rlist.get(i).serviceInfo;
                        }
                    }
                }
            }
        }
        if (null != best) {
            Log.d(TAG, "getValidContent(): best package=" + best.packageName);
        }
        return best;
    }

    /**
     * Replaces the provider for every later call to getSelfPackageInfo and for the fallback in
     * getSelfApplicationMetaData.
     */
    public static void setSelfPackageInfo(SelfPackageInfo packageInfo) {
        mPackageInfo = packageInfo;
    }
}
