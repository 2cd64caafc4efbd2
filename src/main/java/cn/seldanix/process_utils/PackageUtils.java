/*
 * Static helpers for package handling: reading the label and package name from an APK file that is
 * not installed, opening the system install and uninstall screens through intents, checking
 * whether a package is installed or is a system app, finding a running task by package, and
 * keeping a persistent "logged" flag. Two static caches are shared: the coat package name and the
 * preferences handle, each filled on first use. Install and uninstall only start an activity and
 * return once it is launched, not once the user finishes. The result-code constants are plain
 * integers; uninstall maps its boolean outcome onto two of them.
 */
package cn.seldanix.process_utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class PackageUtils {
    private final static String TAG = "PackageUtils";

    public static final String ADB_INSTALL_CMD = "adb -s 127.0.0.1:5555 install -r ";
    public static final String ADB_UNINSTALL_CMD = "adb -s 127.0.0.1:5555 uninstall ";

    public static final String INSTALL_CMD = "pm install -r ";
    public static final String UNINSTALL_CMD = "pm uninstall ";

    /**
     * uninstall returns only DELETE_SUCCEEDED or DELETE_FAILED_INVALID_PACKAGE.
     */
    public static final int DELETE_FAILED_INTERNAL_ERROR = -1;
    public static final int DELETE_FAILED_DEVICE_POLICY_MANAGER = -2;
    public static final int DELETE_FAILED_INVALID_PACKAGE = -3;
    public static final int DELETE_FAILED_PERMISSION_DENIED = -4;

    public static final int DELETE_SUCCEEDED = 1;

    public static final int INSTALL_FAILED_OTHER = -1000000;
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
    public static final int INSTALL_FAILED_INVALID_URI = -3;
    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
    public static final int INSTALL_FAILED_DUPLICATE_PACKAGE = -5;
    public static final int INSTALL_FAILED_NO_SHARED_USER = -6;
    public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7;
    public static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = -8;
    public static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = -9;
    public static final int INSTALL_FAILED_REPLACE_COULDNT_DELETE = -10;
    public static final int INSTALL_FAILED_DEXOPT = -11;
    public static final int INSTALL_FAILED_OLDER_SDK = -12;
    public static final int INSTALL_FAILED_CONFLICTING_PROVIDER = -13;
    public static final int INSTALL_FAILED_NEWER_SDK = -14;
    public static final int INSTALL_FAILED_TEST_ONLY = -15;
    public static final int INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = -16;
    public static final int INSTALL_FAILED_MISSING_FEATURE = -17;
    public static final int INSTALL_FAILED_CONTAINER_ERROR = -18;
    public static final int INSTALL_FAILED_INVALID_INSTALL_LOCATION = -19;
    public static final int INSTALL_FAILED_MEDIA_UNAVAILABLE = -20;
    public static final int INSTALL_FAILED_VERIFICATION_TIMEOUT = -21;
    public static final int INSTALL_FAILED_VERIFICATION_FAILURE = -22;
    public static final int INSTALL_FAILED_PACKAGE_CHANGED = -23;
    public static final int INSTALL_FAILED_UID_CHANGED = -24;
    public static final int INSTALL_FAILED_NO_PERMISSION = -25;
    public static final int INSTALL_FAILED_INTERNAL_ERROR = -110;

    /**
     * Installation parse return codes
     */
    public static final int INSTALL_PARSE_FAILED_NOT_APK = -100;
    public static final int INSTALL_PARSE_FAILED_BAD_MANIFEST = -101;
    public static final int INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = -102;
    public static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103;
    public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;
    public static final int INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING = -105;
    public static final int INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME = -106;
    public static final int INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID = -107;
    public static final int INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = -108;
    public static final int INSTALL_PARSE_FAILED_MANIFEST_EMPTY = -109;

    /**
     * Install location values.
     */
    public static final int APP_INSTALL_AUTO = 0;
    public static final int APP_INSTALL_INTERNAL = 1;
    public static final int APP_INSTALL_EXTERNAL = 2;

    /**
     * Set explicitly by setCoatPackageName or, if still null, by the first
     * isSystemApplication(Context) call; later contexts do not change it.
     */
    private static String mCoatPackageName;

    /**
     * Created once by getPrefs from the first caller's application context and reused afterwards.
     */
    private static SharedPreferences mStatusPref;

    /**
     * Builds an AssetManager through reflection and calls its addAssetPath method with the APK
     * path, so resources of a file that is not installed can be read. It is wrapped with the
     * caller's display metrics and configuration so resource qualifiers resolve as for the app
     * itself. Any reflection failure prints the stack trace and returns null.
     */
    public static Resources createApkResourceLoader(Context context, String apkfileName) {
        AssetManager assetManager;
        try {
            assetManager = AssetManager.class.newInstance();
            Method addAssetPath = assetManager.getClass().getMethod("addAssetPath",
                    String.class);
            addAssetPath.invoke(assetManager, apkfileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Resources res = context.getResources();
        return new Resources(assetManager, res.getDisplayMetrics(), res.getConfiguration());
    }

    /**
     * Parses the archive with GET_ACTIVITIES. A nonzero labelRes means the label is a resource,
     * loaded from the APK's own resources; otherwise the plain nonLocalizedLabel is used. Returns
     * null when the file cannot be parsed or the resource loader cannot be built.
     */
    public static String getAppNameFromApk(Context context, String apkPath) {
        String appName = null;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            if (packageInfo.applicationInfo.labelRes != 0) {
                Resources apk_resource = createApkResourceLoader(context, apkPath);
                if (apk_resource != null) {
                    Log.d(TAG, "apk_resource.getString");
                    appName = apk_resource.getString(packageInfo.applicationInfo.labelRes);
                }
            } else {
                appName = (String) packageInfo.applicationInfo.nonLocalizedLabel;
            }
        }
        return appName;
    }

    /**
     * Reads the package name from the archive without installing it; null if the file cannot be
     * parsed.
     */
    public static String getAppPackageName(Context context, String apkPath) {
        String appPackageName = null;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            appPackageName = packageInfo.applicationInfo.packageName;
        }
        return appPackageName;
    }

    public static String getCoatPackageName() {
        return mCoatPackageName;
    }

    /**
     * getMethods also lists inherited public methods. The loop does not stop at the first name
     * match, so with overloads the last one found wins; null when no public method has the name.
     */
    private static Class<?>[] getParamTypes(Class<?> cls, String mName) {
        Class<?>[] cs = null;
        Method[] mtd = cls.getMethods();
        for (int i = 0; i < mtd.length; i++) {
            if (!mtd[i].getName().equals(mName)) {
                continue;
            }
            cs = mtd[i].getParameterTypes();
        }
        return cs;
    }

    private static SharedPreferences getPrefs(Context context) {
        if (null == mStatusPref) {
            Context appContext = context.getApplicationContext();
            // A private file named package_utils_status, shared by every caller.
            mStatusPref = appContext.getSharedPreferences("package_utils_status",
                    Context.MODE_PRIVATE);
        }
        return mStatusPref;
    }

    /**
     * Asks for at most 10 running tasks and returns the first whose top activity belongs to
     * packageName. A null packageName still logs each task but always yields null.
     */
    public static ActivityManager.RunningTaskInfo getRunningTaskInfo(Context context,
            String packageName) {
        ActivityManager.RunningTaskInfo task = null;
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo info : rti) {
            ComponentName cn = info.topActivity;
            Log.i(TAG, "RunningTaskInfo: component=" + cn);
            if (null != packageName && cn.getPackageName().equals(packageName)) {
                task = info;
                break;
            }
        }
        return task;
    }

    /**
     * packageName is not used; the call is the same as installNormal.
     */
    public static boolean installAppNormal(Context context, String packageName, String filePath) {
        return installNormal(context, filePath);
    }

    public static boolean installNormal(Context context, String filePath) {
        /***************** For normal install by intent *********************/
        Intent i = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        try {
            // 0644 is an octal literal: read-write for the owner, read for everyone else. A
            // failure is only printed, because the existence checks below decide the result.
            DiskIOUtils.chmod(file, 0644);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing, non-regular or empty files return false before any intent is sent.
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            return false;
        }
        // From Android N a content URI from FileProvider is used, with authority packageName plus
        // ".fileprovider", which must match a provider the app declares; earlier releases get a
        // file URI.
        i.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer; the read grant lets it open
        // the content URI.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(i);
        return true;
    }

    /**
     * Linear scan of all installed applications by exact name; a null packageName never matches
     * and gives false.
     */
    public static boolean isPackageExisted(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> info = pm.getInstalledApplications(0);
        for (ApplicationInfo i : info) {
            if (i.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isResultLogged(Context context) {
        // False until setResultLogged has run once; the value persists across restarts.
        return getPrefs(context).getBoolean("Logged", false);
    }

    public static boolean isSystemApplication(Context context) {
        if (null == context) {
            return false;
        }
        // The first call fixes the cached name to this context's package unless setCoatPackageName
        // already set one.
        if (null == mCoatPackageName) {
            mCoatPackageName = context.getPackageName();
        }
        return isSystemApplication(context, mCoatPackageName);
    }

    public static boolean isSystemApplication(Context context, String packageName) {
        if (null == context) {
            return false;
        }
        return isSystemApplication(context.getPackageManager(), packageName);
    }

    /**
     * True for apps built into the system image and for such apps updated since; an unknown
     * package name is logged and gives false.
     */
    public static boolean isSystemApplication(PackageManager pm, String packageName) {
        Log.d(TAG, "packageName: " + packageName);
        if (null == pm || null == packageName || packageName.length() == 0) {
            return false;
        }
        try {
            ApplicationInfo app = null;
            app = pm.getApplicationInfo(packageName, 0);
            Log.d(TAG, "appinfo: " + app + " appinfo.flags:0x" + Integer.toHexString(app.flags));
            return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.d(TAG, "isSystemApplication got err: " + e);
            return false;
        }
    }

    public static void setCoatPackageName(String coatPackageName) {
        mCoatPackageName = coatPackageName;
    }

    public static void setResultLogged(Context context) {
        // commit writes synchronously; only true is ever stored, and nothing in this class clears
        // it.
        getPrefs(context).edit().putBoolean("Logged", true).commit();

    }

    public final static int uninstall(Context context, String packageName) {
        return uninstallNormal(context, packageName) ? DELETE_SUCCEEDED : DELETE_FAILED_INVALID_PACKAGE;
    }

    /**
     * Returns true as soon as the system uninstall screen is launched, without checking that the
     * package exists; false only for a null or empty name.
     */
    public static boolean uninstallNormal(Context context, String packageName) {
        Log.i(TAG, "IN uninstallNormal()");
        /*************** For normal uninstall by intent ********************/
        if (null == packageName || packageName.length() == 0) {
            return false;
        }
        StringBuilder sb = new StringBuilder(32);
        sb.append("package:");
        sb.append(packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse(sb.toString()));
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
        return true;
    }
}
