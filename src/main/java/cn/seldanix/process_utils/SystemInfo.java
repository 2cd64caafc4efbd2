package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class SystemInfo {
    public static final String TAG = "SystemInfo";

    /**
     * Mutable holder of the screen size in pixels and the density factors; isReady becomes true
     * only when MeasureRect records a measured size, never in measureScreen.
     */
    public static class ScreenInfo {
        public int ScreenWidth = 0;
        public int ScreenHeight = 0;
        public float DpiScale = 0;
        public float SpScale = 0;
        public boolean isReady = false;
    };

    /**
     * Single shared instance; getScreenInfo hands out this same object, so callers see later
     * writes made by measureScreen and onMeasure.
     */
    private static ScreenInfo mScreenInfo = new ScreenInfo();
    /**
     * Taken by getScreenInfo and around the writes in onMeasure; measureScreen writes the fields
     * without it.
     */
    private static ReentrantLock mScreenInfoLocker = new ReentrantLock();
    /**
     * Null until measureScreen runs, and each call to measureScreen replaces it with a new view;
     * setScreenInfoReadyCallback depends on it being set.
     */
    private static MeasureRect mMeasureRect = null;

    /**
     * 获得已安装应用版本号
     *
     * @param ct
     * @return
     */
    public static int getSelfVersionCode(Context ct) {
        // Looks up this app's own package with flags 0; versionCode stays 0 when the lookup throws
        // NameNotFoundException, which is logged through Sentry.
        int version = 0;
        try {
            PackageManager pm = ct.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ct.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.e(TAG, "Error:", e);
        }
        return version;
    }

    /**
     * 获得已安装应用版本号
     *
     * @param ct
     * @return
     */
    public static String getSelfVersionName(Context ct) {
        // Same package lookup as getSelfVersionCode, but with "0" as the fallback text.
        String version = "0";
        try {
            PackageManager pm = ct.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ct.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.e(TAG, "Error:", e);
        }
        return version;
    }

    public static String getIPAddress(boolean useIPv4) {
        // Walks interfaces in enumeration order and keeps a non-loopback address of the requested
        // family; this default survives when nothing matches or any exception occurs, since the
        // catch is empty.
        String ipAddr = "0.0.0.0";  //获取失败返回的默认值
        try {

            // Collections.list copies each enumeration into a list so it can be walked with
            // for-each.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                // An interface with a null name is not filtered out; otherwise the name must start
                // with wlan or eth, so wlan0 and eth0 pass while rmnet0 is skipped.
                if (intf.getName() != null) {
                    String name = intf.getName().toLowerCase();
                    if (name.indexOf("wlan") != 0 && name.indexOf("eth") != 0) {
                        continue;
                    }
                }
                for (InetAddress addr : addrs) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    // Uppercasing turns IPv6 hex digits into A-F and leaves IPv4 dotted text
                    // unchanged.
                    String sAddr = addr.getHostAddress().toUpperCase();
                    boolean isIPv4 = addr instanceof java.net.Inet4Address; // check if it's ipv4 address
                    if (useIPv4) {
                        if (!isIPv4) {
                            continue;
                        }
                    } else {
                        if (isIPv4) {
                            continue;
                        }
                        // The scope suffix is cut at '%', e.g. "FE80::1%WLAN0" becomes "FE80::1".
                        int delim = sAddr.indexOf('%'); // drop ip6 port suffix
                        if (delim >= 0) {
                            sAddr = sAddr.substring(0, delim);
                        }
                    }
                    ipAddr = sAddr;
                    // break leaves only the address loop, so a later matching interface overwrites
                    // ipAddr and the result comes from the last interface that has a match.
                    break;
                }
            }

        } catch (Exception e) {
        }
        Log.d(TAG, "getIPAddress(): ip address=" + ipAddr);
        return ipAddr;
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address of either family on any interface, in
            // enumeration order, or null when none is found or a SocketException occurs.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            SentryLogcatAdapter.d(TAG, "WifiPreference IpAddress" + ex.toString());
        }
        return null;
    }

    public static String byte2hex(byte[] b) { // 二进制转字符串
        // Each byte becomes exactly two lowercase hex digits with no separators, e.g. {0x0A, 0xFF}
        // gives "0aff"; the initial capacity is only a size hint.
        StringBuffer sb = new StringBuffer(b.length);
        String tmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0XFF maps negative bytes to 0-255, so toHexString gives "ff" for -1
            // instead of the sign-extended "ffffffff".
            tmp = Integer.toHexString(b[n] & 0XFF);
            if (tmp.length() == 1) {
                sb.append("0");
                sb.append(tmp);
            } else {
                sb.append(tmp);
            }
        }
        return String.valueOf(sb);
    }

    /**
     * Free memory in KB from the previous getMemoryInfo call; starting at 0 makes the first
     * reported Inc equal the whole free amount.
     */
    static float mAvailMemSaved = 0;

    /**
     * 返回当前内存信息（总量、可用量及与上次调用相比的变化，单位KB）。
     *
     * @param context
     * @return 内存信息字符串。
     */
    public static String getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is in bytes, so dividing by 1024f gives KB, e.g. 2097152 bytes gives 2048.0.
        float currentMemory = mi.availMem / 1024f;

        // Negative when free memory has shrunk since the previous call.
        float inc = currentMemory - mAvailMemSaved;
        mAvailMemSaved = currentMemory;
        // The total comes from getTotalMemory in bytes and is converted to KB the same way.
        return "MemInfo(KB): Total:" + getTotalMemory(context) / 1024f + "   Free:" + currentMemory + "   Inc:" + inc;
    }

    public static String getLocatelanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The returned code, e.g. "en" or "zh", is the language of the JVM default locale.
        String language = Locale.getDefault().getLanguage();
        Log.i(TAG, "my phone language is  " + language);
        return language;
    }

    /**
     * 获取当前设备MAC地址
     *
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {
        // Tries three sources in order and returns early once one yields a value: the sysfs eth0
        // address file, the hardware address of the eth0 interface, then the interface that owns
        // the address from getLocalIpAddress.
        String macAddress = "";
        macAddress = getMacAddressFromLocalFile();
        if (macAddress != null && macAddress != "")
            return macAddress;
        try {
            NetworkInterface intf = NetworkInterface.getByName("eth0");
            // getByName returns null when eth0 does not exist, and a null hardware address makes
            // byte2hex throw; both land in the catch and leave the file result in place.
            byte[] bytes = intf.getHardwareAddress();
            macAddress = byte2hex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (macAddress.contains(":")) {
            macAddress = macAddress.replaceAll(":", "");
        }
        if (macAddress != null && !macAddress.isEmpty())
            return macAddress;
        try {
            // Third source: resolves the address text from getLocalIpAddress and reads its
            // interface's hardware address; any failure is printed and leaves the previous value.
            InetAddress ipAddress = InetAddress.getByName(getLocalIpAddress());
            NetworkInterface ni = NetworkInterface.getByInetAddress(ipAddress);
            byte[] macs = ni.getHardwareAddress();
            macAddress = byte2hex(macs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Can be an empty string when every source fails.
        return macAddress;
    }

    /** 返回 ps 输出中表头及本应用进程所在的行 */
    public static String getMemoryUsage(Context context) {
        // Runs ps and keeps lines containing "RSS", which is the header, or the package name, each
        // followed by a newline; any process whose name contains the package name also matches. An
        // IOException returns whatever was collected before it.
        String result = new String();
        try {
            // Estamos passando le pacote para o programa "ps" que l processos em execuo
            //  a string RSS nomeando o pacote que  roda no processo.
            Process psProcess = Runtime.getRuntime().exec("ps");

            // Redirecionando a sada de texto
            BufferedReader in = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));

            String line;
            // Repetimos as linhas mientras tiver algum texto
            while((line = in .readLine()) != null) {
                if(line.contains("RSS") ||
                        line.contains(context.getPackageName())) {
                    // Em caso de encontrar processo adicionamos a linha
                    result += line + "\n";
                }
            }

            // Fechamos as conexes
            in .close();

        } catch(IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * 获取总内存
     */
    @SuppressLint("NewApi")
    public static long getTotalMemory(Context context) {
        // totalMem is in bytes and exists only from API level 16, which is what the NewApi lint
        // check flags.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long totalMemory = mi.totalMem;
        Log.d(TAG, "Memory total is " + totalMemory + " Bytes");
        return totalMemory;
    }

    public static String getDeviceUUID(Context context) {
        // Delegates to getNewUUID, so it yields the same value on every call while MAC and serial
        // stay the same.
        return getNewUUID(context);
    }

    /**
     * 获得新的UUID
     *
     * @return
     */
    public static String getNewUUID(Context context) {
        // Deterministic despite being built on each call: a fixed prefix, the MAC and the serial
        // are concatenated and passed to MD5Util.encodeByMD5, so the same device gives the same
        // string.
        String mac_serial = "SeldanixLauncher" + getMacAddress(context) + getSerialNumber();
        return MD5Util.encodeByMD5(mac_serial);
    }

    /**
     * 获取硬件序列号
     *
     * @return
     */
    public static String getSerialNumber() {
        String serial = "";
        try {
            // Reflects on the hidden android.os.SystemProperties.get(String) to read ro.serialno;
            // the Class object passed as receiver is ignored because the method is static. Any
            // failure is printed and logged, and "" is returned.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getSerialNumber(): err= " + e);
                         
        }
        return serial;
    }

    /**
     * 获取系统属性
     *
     * @return
     */
    public static String getSystemProperty(String propName) {
        String line;
        try {
            // Same reflective lookup for any property name; an Exception is logged and gives "",
            // while any other Throwable, such as an Error from the reflection, also gives "" but
            // without a log line.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            line = (String) get.invoke(c, propName);
        } catch (Exception ex) {
            Log.d(TAG, "getSystemProperty(): err= " + ex.getMessage());
            line = "";
        } catch (Throwable e1) {
            line = "";
        }
        return line;
    }

    public static String getSystemDeviceName() {
        // Joins seven Build fields with '-' in the order manufacturer, model, brand, product,
        // device, user and display.
        return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.PRODUCT + "-" + Build.DEVICE + "-" + Build.USER + "-" + Build.DISPLAY;
    }

    public static String getUUID(Context context) {
        // Hashes only the brand plus the MAC, with no prefix or serial, so its input differs from
        // getNewUUID's for the same device.
        return MD5Util.encodeByMD5(android.os.Build.BRAND + getMacAddress(context));
    }

    

    public static String getVendorAndUUID(Context context)
    {
        // Produces {"vendor":...,"mac":...,"uuid":...} by string concatenation; getMacAddress runs
        // twice here, once directly and once inside getUUID.
        return "{\"vendor\":\"" + android.os.Build.BRAND + "\",\""
        		+ "mac\":\"" + getMacAddress(context) + "\",\""
                + "uuid\":\"" + getUUID(context) + "\"}"; 
    }

    public static String getMacAddressFromLocalFile() {
        String macAddress = "";
        try {
            // Wrapping through SentryFileInputStream's factory instruments the read with Sentry; a
            // single read of up to 8192 bytes is taken.
            FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream("sys/class/net/eth0/address"), "sys/class/net/eth0/address");
            byte[] buffer = new byte[8192];
            int byteCount = fis.read(buffer);
            if (byteCount > 0) {
                // Decodes as UTF-8 and strips colons, e.g. "aa:bb:cc:dd:ee:ff\n" becomes
                // "aabbccddeeff\n"; trim on return drops the newline.
                macAddress = new String(buffer, 0, byteCount, "utf-8");
                if (macAddress.contains(":")) {
                    macAddress = macAddress.replaceAll(":", "");
                }
            } else {
                macAddress = "";
            }
            if (macAddress.length() == 0)
                return "";
        } catch (Exception io) {
            // On any failure macAddress is still "" and that is what gets returned.
            SentryLogcatAdapter.d(TAG, io.toString());
        }
        return macAddress.trim();
    }

    /**
    * 根据进程名字获取进程pid.
    * 
    * @param processName
    * 
    * @return 如果没有获取到返回-1.
    * @throws IOException
    */
    public static int getPidByProcessName(String processName) throws IOException{
    	int pid = -1;
        // An IOException from exec propagates to the caller; later failures are caught and give
        // -1.
        Process p = Runtime.getRuntime().exec("busybox ps | grep " + processName);
        try {
            // waitFor blocks until the command exits; a nonzero exit value is only logged, and
            // parsing still goes ahead.
            if (p.waitFor() != 0){
                Log.d(TAG,"exit value = " + p.exitValue());
            }   
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                if (line.contains(processName)){
                    // Skips the line that belongs to the search command itself.
                    if (line.contains("busybox ps")) 
                        continue;
                    else{
                        buffer.append(line);
                        break;
                    }
                }
            }
            String str = buffer.toString().trim();
           
            // Runs of whitespace become '|' and the text is split on it, e.g. "1234 root  0:01
            // com.x" becomes "1234|root|0:01|com.x" and the first field gives pid 1234.
            Pattern pattern = Pattern.compile("\\s+");
            Matcher matcher = pattern.matcher(str);
            str = matcher.replaceAll("|");
            String[] tmpStrs = str.split("\\|");           
            // With no matching line str is empty, so parseInt throws and the catch returns -1; a
            // non-numeric first column ends the same way.
            pid = Integer.parseInt(tmpStrs[0].trim());
            
        } catch (Exception e) {
        	SentryLogcatAdapter.d(TAG, "InterruptedException: " + e.getMessage());
            return pid;
        }finally{
            try {  
                // Runs on both the normal and the failure path, so the child process is destroyed
                // either way.
                p.destroy();  
            } catch (Exception e2) {  
            	SentryLogcatAdapter.d(TAG, "Process destroy exception: " + e2.getMessage());
            } 
        }
        return pid;
    }

    public static void measureScreen(Context context, FrameLayout parent) {
        // Seeds ScreenInfo from display metrics without the lock and without setting isReady; the
        // MeasureRect added below later overwrites width and height with its own measured size.
        // addView changes the view hierarchy, so this belongs on the thread that owns parent.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mScreenInfo.ScreenWidth = dm.widthPixels;
        mScreenInfo.ScreenHeight = dm.heightPixels;
        // density converts dp to px, e.g. 2.0 means 1dp is 2px; scaledDensity also includes the
        // user's font scale.
        mScreenInfo.DpiScale = dm.density;
        mScreenInfo.SpScale = dm.scaledDensity;
        mMeasureRect = new MeasureRect(context);
        // MATCH_PARENT makes the view's measured size the full space that parent gives it.
        parent.addView(mMeasureRect,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public static ScreenInfo getScreenInfo() {
        mScreenInfoLocker.lock();
        try {
            // Hands back the shared object itself rather than a copy, so its fields reflect later
            // measurements.
            return  mScreenInfo;
        }finally {
            mScreenInfoLocker.unlock();
        }

    }

    public static void setScreenInfoReadyCallback(Runnable callback) {
        // Before measureScreen the callback is dropped with only a log line and never runs.
        if(mMeasureRect == null) {
            Log.i(TAG,"setScreenInfoReadyCallback(): measureRect is not set");
            return;
        }
        mMeasureRect.addCallback(callback);
    }

    private static class MeasureRect extends FrameLayout {
        /**
         * Callbacks queued before the first measure; the posted runnable runs them in order and
         * then clears the list.
         */
        private List<Runnable> mMeasuredCallbacks = new ArrayList<>();
        /**
         * Bound to the main looper, so queued callbacks run later on the main thread rather than
         * inside onMeasure.
         */
        private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
        private boolean mMeasureDone = false;
        public MeasureRect(Context context) {
            super(context);
        }

        public void addCallback(Runnable callback) {
            // Before the first measure the callback is queued; afterwards it runs at once on the
            // caller's thread.
            if(!mMeasureDone) {
                mMeasuredCallbacks.add(callback);
            } else {
                callback.run();
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super.onMeasure fixes this view's own size, then measureChildren measures any
            // children with the same specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            super.measureChildren(widthMeasureSpec, heightMeasureSpec);
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            Log.i(TAG,"MeasureRect onMeasure(): w="+w+" h="+h);
            // Only the first measure or a later size change updates the info and fires callbacks.
            if(!mMeasureDone || w != mScreenInfo.ScreenWidth || h != mScreenInfo.ScreenHeight) {
                // Width and height are written under the lock shared with getScreenInfo; isReady
                // becomes true here and stays true.
                mScreenInfoLocker.lock();
                mScreenInfo.ScreenWidth = w;
                mScreenInfo.ScreenHeight = h;
                mScreenInfo.isReady = true;
                mScreenInfoLocker.unlock();
                // Set before posting, so a callback added from here on runs immediately in
                // addCallback instead of waiting for the post.
                mMeasureDone = true;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After the first run clear empties the list, and later callbacks run
                        // directly, so on a later size change the posted runnable finds nothing
                        // queued and only the ScreenInfo update takes effect.
                        for (int i = 0; i < mMeasuredCallbacks.size(); i++) {
                            mMeasuredCallbacks.get(i).run();
                        }
                        mMeasuredCallbacks.clear();
                    }
                });
            }
        }
    }
}
