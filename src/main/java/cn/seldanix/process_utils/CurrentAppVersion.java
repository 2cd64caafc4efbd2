/*
 * Holds two sets of version data in static fields, a core set and a coat set, filled by
 * setCoreVersionInfo and setCoatVersionInfo and read back by the getters. The getters ignore their
 * Context arguments, except that getLauncherVerName calls getApplicationContext on it. getVerName
 * and getLauncherVerName both rebuild a dotted name through addSuffixToVerName, with the coat
 * market code as third field and a revision as fourth. Only getVerName caches its result. The
 * setters must run before the first getter call, since unset fields read as null or 0 and a cached
 * name is never rebuilt.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class CurrentAppVersion {

    private static final String TAG = "CurrentAppVersion";
    /**
     * Cache for getVerName; it stays null until a core version name is available, then is filled
     * once and never cleared.
     */
    private static String mVersionName           = null;
    /**
     * Guards mVersionName; getLauncherVerName takes the same lock, so the two name builders never
     * run at the same time.
     */
    private static ReentrantLock mVersionNameLocker = new ReentrantLock();

    private static String mCoatVersionName       = null;
    private static int    mCoatVersionCode       = 0;
    private static int    mCoatCodeRevision      = 0;
    private static int    mCoatMarketCode        = 0;

    private static String mCoreVersionName       = null;
    private static int    mCoreVersionCode       = 0;
    private static int    mCoreCodeRevision      = 0;


    /**
     * Supplies the name and revision that getLauncherVerName uses, and the market code that both
     * name builders put in the third field.
     */
    public static void setCoatVersionInfo(String versionNaem, int versionCode,
                                          int coatCodeRivision, int marketCode){
        mCoatVersionName       = versionNaem;
        mCoatVersionCode       = versionCode;
        mCoatMarketCode        = marketCode;
        mCoatCodeRevision      = coatCodeRivision;
    }

    public static void setCoreVersionInfo(String versionName, int versionCode, int codeRivision){
        mCoreVersionName       = versionName;
        mCoreVersionCode       = versionCode;
        mCoreCodeRevision      = codeRivision;
    }

    public static int getVerCode(Context context){
        return mCoreVersionCode;
    }

    // returns major + '.' + minor + '.' + market_code + '.' + code_revision, built once and cached
    public static String getVerName(Context context){
        String verName = "unknow";
        try{
            mVersionNameLocker.lock();
            // On a null core name the early return leaves the cache empty, so a later call after
            // setCoreVersionInfo can still build it; finally releases the lock on that path too.
            if(mVersionName == null){
                String realName = getRealVerName(context);
                if(realName == null){
                    return verName;
                }

                // The core revision goes in the last field; when it is 0, the third field of the
                // core name is kept there instead.
                verName = addSuffixToVerName(
                                              realName, getMarketCode(context),
                                              getCodeRevision(context)
                                            );
                Log.i(TAG, "getVerName(): build version_name=" + verName);
                mVersionName = verName;
            }
            verName = mVersionName;
        }finally{
            mVersionNameLocker.unlock();
        }
        return verName;
    }


    public static int getLauncherVerCode(Context context) {
        return mCoatVersionCode;
    }

    /**
     * Built afresh on every call with the coat revision as last field; any exception, such as one
     * from a null context, is logged and yields "unknow".
     */
    public static String getLauncherVerName(Context context){
        String verName = "unknow";
        try{
            mVersionNameLocker.lock();
            Context launcherContext = context.getApplicationContext();
            String realName = getLauncherRealVerName(context);
            if(realName == null){
                return verName;
            }
            verName = addSuffixToVerName(
                                          realName, getMarketCode(launcherContext),
                                          mCoatCodeRevision
                                        );
        }catch(Exception e){
            Log.e(TAG, " " + e.getMessage());
        }finally{
            mVersionNameLocker.unlock();
        }
        return verName;

    }

    public static String getLauncherRealVerName(Context context){
        return mCoatVersionName;
    }


    public static int getNumberFromVerName(Context ctx) {
        String ver = getVerName(ctx);
        return getRevisionFromVerName(ver);
    }


    public static int getRevisionFromVerName(String verName) {
        int revision = 0;
        int beginIndex = verName.lastIndexOf(".");
        beginIndex = verName.lastIndexOf(".");
        if(beginIndex > 0){
            try{
                revision = Integer.parseInt(verName.substring(beginIndex + 1));
            }catch(NumberFormatException e){
                Log.e(TAG, "getNumberFromVerName(): NumberFormatException");
            }
        }
        return revision;
    }


    public static int getMarketCode(Context context){
        return mCoatMarketCode;
    }

    public static int getCodeRevision(Context ctx){
        return mCoreCodeRevision;
    }


    public static String getRealVerName(Context context) {
        return mCoreVersionName;
    }

    public static String addSuffixToVerName(String verName, int marketCode, int revision){
        String retName = verName;
        if(verName.lastIndexOf(".") > 0){
            String[] fields = verName.split("\\.");
            // "1.2" has only two fields and is returned as is; a name with no dot, or whose only
            // dot is at index 0, skips the rebuild entirely.
            if(fields.length < 3){
                Log.i(TAG, "addMarketCodeToVerName(): error, not changed, vername=" + verName);
                return verName;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(fields[0])
              .append(".")
              .append(fields[1]).append(".").append(marketCode).append(".");

            if(revision > 0){
                sb.append(revision);
            }else{
                sb.append(fields[2]);
            }
            retName = sb.toString();
            Log.i(TAG,"addMarketCodeToVerName(): vername=" + retName);
        } else {
            Log.i(TAG,"addMarketCodeToVerName(): not changed, vername=" + verName);
        }

        return retName;
    }

}
