/*
 * Decides whether the app may run on the current device. loadPermission records the MAC address
 * and start time, then runs runPermissionCheck on METV.threadPool, which picks a check by the
 * app's version code. Most checks first try a local test on Build fields, a system property or
 * installed packages, and fall back to checkRemote, which asks the live/auth endpoint. applyResult
 * stores the verdict in allowed and fires the callback through notifyLoaded, after which isAllowed
 * returns it; checkInfo gathers the raw values of every remote check for getEncodedInfo.
 */
package com.cydara.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.Wcc;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.tv.METV;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 权限管理
 */
public class PermissionManager extends Manager {

    private static final String authUrl = DomainDeclare.apiDomain + "live/auth";

    private static PermissionManager instance;

    /**
     * Verdict of the last check; false until applyResult runs.
     */
    private boolean allowed;
    /**
     * Raw p, model and MAC of each checkRemote call, appended across calls; null until the first
     * remote check.
     */
    private String checkInfo;
    private Context context;
    private String macAddress;

    private long startTime;

    private ManagerLoadCallback loadCallback;

    /**
     * Lazily created singleton; the context passed on the first call is kept and later contexts
     * are ignored.
     */
    public static synchronized PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }

    private PermissionManager(Context context) {
        this.context = context;
    }

    /**
     * Sets the inherited loading flag and reads the MAC on the caller's thread, then does the slow
     * check on the pool; a second call replaces the stored callback.
     */
    public void loadPermission(ManagerLoadCallback loadCallback) {
        startTime = System.currentTimeMillis();
        loading = true;
        this.loadCallback = loadCallback;
        macAddress = SystemInfo.getMacAddress(null);
        METV.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                runPermissionCheck();
            }

        });
    }

    /**
     * A denial is sent to the crash reporter with checkInfo as its message, which is null if no
     * remote check ran.
     */
    private void applyResult(boolean grant) {
        if (!grant) {
            CrashReport.postCatchedException(new Exception(checkInfo));
        }
        allowed = grant;
        notifyLoaded();
    }

    /**
     * 从服务端校验当前的 p m mac
     */
    private boolean checkRemote(String p, String mac, String m) {
        Log.d("PermissionManager", "check p=" + p + " m=" + m);
        // After this, m is empty only if Build.MODEL is empty too, so the later emptiness test
        // rarely skips the m parameter.
        if (TextUtils.isEmpty(m)) {
            m = Build.MODEL;
        }
        // Records the raw values before they are transformed, so getEncodedInfo returns what was
        // checked, not what was sent.
        if (checkInfo != null) {
            checkInfo = checkInfo + p + m + mac;
        } else {
            checkInfo = p + m + mac;
        }
        // Each value goes through Wcc.getStringByNativeTwo and then UTF-8 URL encoding; an
        // encoding failure denies at once.
        p = Wcc.getStringByNativeTwo(context, p);
        String encodedP;
        String encodedM = "";
        String encodedMac = "";
        try {
            encodedP = URLEncoder.encode(p, "UTF-8");
            if (!TextUtils.isEmpty(m)) {
                m = Wcc.getStringByNativeTwo(context, m);
                encodedM = URLEncoder.encode(m, "UTF-8");
            }
            if (!TextUtils.isEmpty(mac)) {
                mac = Wcc.getStringByNativeTwo(context, mac);
                encodedMac = URLEncoder.encode(mac, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        // The encoded fields start as empty strings, so mac and m are always appended, e.g. an
        // empty MAC gives "?p=X&mac=&m=Y".
        String url = authUrl + "?p=" + encodedP;
        if (encodedMac != null) {
            url = url + "&mac=" + encodedMac;
        }
        if (encodedM != null) {
            url = url + "&m=" + encodedM;
        }
        boolean allowed = false;
        try {
            String checkStr = OkHttpUtil.getString(url);
            Log.e("PermissionManager", "checkStr:" + checkStr);
            try {
                // Only an isAllowed value of exactly "yes" grants; a body that is not JSON or
                // lacks isAllowed counts as granted.
                allowed = "yes".equals(new JSONObject(checkStr).getString("isAllowed")) ? true : false;
            } catch (JSONException e) {
                e.printStackTrace();
                allowed = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException whose message starts with "response code" denies; other network
            // failures, such as no connection, grant.
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().startsWith("response code")) {
                allowed = false;
            } else {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Branches are tried in order and the first match wins, so the installed-package test
     * overrides every version code; each failed local and remote test falls through to the next
     * branch and finally to a denial.
     */
    private void runPermissionCheck() {
        int vendorId = CurrentAppVersion.getVersionCode(context);
        String p = "leiniao";
        Log.d("PermissionManager", "use " + p + " permission");
        // Substring match, so any package whose name contains this text also skips the check.
        boolean skipPermisionCheck = hasInstalledPackage(context, "com.solvetra.rn.launcher"); // 已安装 com.solvetra.rn.launcher
        if (skipPermisionCheck) {
            applyResult(true);
        } else if ((vendorId == 532 || vendorId == 550) && checkHost(p)) {
            applyResult(true);
        } else if (vendorId == 531 && checkHaier(p)) {
            applyResult(true);
        } else if ((vendorId == 535 || vendorId == 536 || vendorId == 554)   && checkRemote(p, macAddress, Build.MODEL)) {
            applyResult(true);
        } else if (vendorId == 537 && checkRemote(p, macAddress, Utils.getSystemProperty("ro.build.chip", null))) {
            applyResult(true);
        } else if ((vendorId == 528 || vendorId == 539) && checkRemote(p, macAddress, Utils.getPlatformInfo())) {
            applyResult(true);
        } else if (vendorId == 538 && checkTianShan(context, p)) {
            applyResult(true);
        } else if (vendorId == 533 && checkRemote(p, macAddress, Utils.getDeviceId(context))) {
            applyResult(true);
        } else if (vendorId == 530 && checkByVendor(p)) {
            applyResult(true);
        } else if (vendorId == 529 && (isChanghong() || checkRemote(p, macAddress, Build.ID))) {
            applyResult(true);
        } else if (vendorId == 540 && checkGimi(p)) {
            applyResult(true);
        } else if (vendorId == 542 && checkBaofeng(p)) {
            applyResult(true);
        } else if ((vendorId == 543 || vendorId == 544) && checkHisense(p)) {
            applyResult(true);
        } else if (vendorId == 545 && checkKonka(p)) {
            applyResult(true);
        } else if (vendorId == 546 && checkSeecool(p)) {
            applyResult(true);
        } else if ((vendorId == 547 || vendorId == 572) && hasInstalledPackage(context, "com.solvetra.tabletlauncher")) {
            applyResult(true);
        } else if (vendorId == 548 && checkUoModel(p)) {
            applyResult(true);
        } else if(vendorId == 549){
            applyResult(true);
        } else if ((vendorId == 551 || vendorId == 552 || vendorId == 553 || vendorId == 555) && checkRemote(p, macAddress, Build.MODEL)) {
            applyResult(true);
        } else if ((vendorId == 510 || vendorId == 511 || vendorId == 534) && checkRemote(p, macAddress, null)) {
            applyResult(true);
        } else if(vendorId > 555 && checkRemote(p, macAddress, Build.MODEL)) {
            applyResult(true);
        } else {
            applyResult(false);
        }
    }

    /**
     * Always reports success to the callback, even on denial; the caller must read isAllowed. Runs
     * on the pool thread that did the check.
     */
    private void notifyLoaded() {
        loading = false;
        loaded = true;
        Log.d("PermissionManager", "loaded:permission time" + (System.currentTimeMillis() - startTime));
        loadCallback.onLoadFinished(true);
    }

    private boolean hasInstalledPackage(Context context, String pkg) {
        boolean hasInstalledPkg = false;
        // Scans every installed package and stops at the first name containing pkg.
        List<PackageInfo> pkgs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < pkgs.size(); i++) {
            if (pkgs.get(i).packageName.contains(pkg)) {
                hasInstalledPkg = true;
                break;
            }
        }
        return hasInstalledPkg;
    }

    public boolean isAllowed() {
        return allowed;
    }

    /**
     * Checks the lowercased manufacturer, then the brand, and only then asks the server, sending
     * manufacturer and brand concatenated.
     */
    private boolean checkByVendor(String p) {
        boolean allowed = false;
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Log.d("PermissionManager", "manufacturer=" + manufacturer);
        if (manufacturer.contains("skyworth")) {
            allowed = true;
        } else {
            String brand = Build.BRAND.toLowerCase();
            Log.d("PermissionManager", "brand=" + brand);
            if (brand.contains("skyworth") || brand.contains("coocaa")) {
                allowed = true;
            } else {
                allowed = checkRemote(p, macAddress, manufacturer + brand);
            }
        }
        return allowed;
    }

    private boolean checkTianShan(Context context, String p) {
        boolean allowed = false;
        // Grants on a known build host, then on a hex vendor id starting with "766"; otherwise
        // sends Build.HOST plus the vendor id, which is just the host when the id is empty.
        if (isTianShanHost()) {
            allowed = true;
            Log.d("tianShang", "is tianshan verifyHost");
        } else {
            String vendorID = getVendorId(context);
            if (vendorID.startsWith("766")) {
                allowed = true;
                Log.d("tianShang", "is tianshan 766");
            } else {
                Log.d("tianShang", "not is tianshan");
                allowed = checkRemote(p, macAddress, Build.HOST + vendorID);
            }

        }
        return allowed;
    }

    private boolean isTianShanHost() {
        String host = Build.HOST;
        return "sundy-server1".equals(host)
                || "sundy-server2".equals(host)
                || "sundy-server3".equals(host);
    }

    /**
     * 通过反射读取 YunOS 系统设置中的厂商 ID（十六进制大写），读取失败时返回空串
     */
    private static String getVendorId(Context context) {
        // Stays empty on any reflection failure; the second class is tried only when the first is
        // not found. A vendor id of 255 becomes "FF".
        String vendorId = "";
        try {
            Class<?> cls = Class.forName("com.yunos.settings.SettingApiManager");
            Method method = cls.getMethod("getInfoCollectionUtils", Context.class);
            Object collectUtils = (Object) method.invoke(null, context);
            Method getId = (Method) collectUtils.getClass().getMethod("getVendorID");
            Object vendorId2 = (Object) getId.invoke(collectUtils);
            if (vendorId2 != null) {
                vendorId = Integer.toHexString((Integer) vendorId2);
                vendorId = vendorId.toUpperCase();
            }
        } catch (ClassNotFoundException e) {
            try {
                Class<?> cls = Class.forName("com.yunos.settings.InfoCollectionUtils");
                Method method = cls.getMethod("getInstance", Context.class);
                Object collectUtils = method.invoke(null, context);
                Method getId = (Method) cls.getMethod("getVendorID");
                Object vendorId2 = (Object) getId.invoke(collectUtils);
                if (vendorId2 != null) {
                    vendorId = Integer.toHexString((Integer) vendorId2);
                    vendorId = vendorId.toUpperCase();
                }
            } catch (ClassNotFoundException e1) {
            } catch (IllegalAccessException e1) {
            } catch (IllegalArgumentException e1) {
            } catch (InvocationTargetException e1) {
            } catch (NoSuchMethodException e1) {
            }
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (NoSuchMethodException e) {
        }
        return vendorId;
    }

    /**
     * Null when no remote check has run yet or encoding fails.
     */
    public String getEncodedInfo() {
        try {
            return checkInfo == null ? null : URLEncoder.encode(checkInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isChanghong() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("changhong") || model.contains("长虹");
    }

    private boolean checkGimi(String p) {
        String model = Build.MODEL.toLowerCase();
        return model.contains("gimi") || checkRemote(p, macAddress, model);
    }

    private boolean checkBaofeng(String p) {
        String model = Utils.getSystemProperty("baofengtv.bd.model", "unknown").toLowerCase();
        return model.contains("baofeng") || checkRemote(p, macAddress, model);
    }

    private boolean checkHaier(String p) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        return manufacturer.contains("haier") || checkRemote(p, macAddress, manufacturer);
    }

    private boolean checkHost(String p){
        String host = Build.HOST.toLowerCase();
        // A build host containing "android" is enough to grant locally.
        return host.contains("diyomate") || host.contains("android")|| checkRemote(p, macAddress, host);
    }

    private boolean checkHisense(String p) {
        String model = Build.MODEL.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // Model, brand and manufacturer are joined so one substring test covers all three, and the
        // joined string is what the server receives.
        String str = model + brand + manufacturer;
        return str.contains("hisense") || checkRemote(p, macAddress, str);
    }

    private boolean checkKonka(String p){
        String model = Build.MODEL.toLowerCase();
        return model.contains("konka") || checkRemote(p, macAddress, model);
    }

    private boolean checkSeecool(String p)
    {
        String brand = Build.BRAND.toLowerCase();
        return brand.contains("seecool") || checkRemote(p, macAddress, brand);
    }
    private boolean checkUoModel(String p)
    {
        String model = Build.MODEL.toLowerCase();
        return model.contains("uo-cn-h2-b") || checkRemote(p, macAddress, model);
    }
}
