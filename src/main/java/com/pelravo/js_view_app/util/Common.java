/*
 * Static helpers shared across the app: reading streams and files into strings, rewriting a
 * mini-app entry URL with its parameters, checking whether the current process is one of a fixed
 * set of named processes, building an Intent from a JSON description, running code on the main
 * thread, and converting full-width characters. appendParamsToUrl changes the MiniAppParams passed
 * to it. buildIntent depends on parseJson and returns null when either the JSON or the resulting
 * intent is missing.
 */
package com.pelravo.js_view_app.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;

import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {
    /**
     * 主线程的 Handler
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Reads until read returns -1 and decodes only once at the end, so a multi-byte UTF-8
     * character split across two 1024-byte chunks still decodes correctly. The input stream is not
     * closed here; that is left to the caller.
     */
    public static String readStreamToString(InputStream fis) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        while ((nRead = fis.read(data)) != -1) {
            byteStream.write(data, 0, nRead);
        }
        byteStream.flush();
        byteStream.close();
        byte[] resultBytes = byteStream.toByteArray();
        return new String(resultBytes, "UTF-8");
    }

    /**
     * Every line, including the last, gets a trailing '\n', so a file without a final newline
     * gains one and "\r\n" endings become '\n'. An empty file yields an empty string. Reading goes
     * through Sentry's instrumented file reader, which try-with-resources closes.
     */
    public static String readFileToString(String path) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader buf = new BufferedReader(new SentryFileReader(path))) {
            String readLine = "";
            while ((readLine = buf.readLine()) != null) {
                builder.append(readLine).append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * 将应用自定义参数追加到小程序入口URL尾部
     * @param params 小程序加载参数
     * @param hashParams 用户自定义参数
     * @param fragment URL fragment
     * @return 传入自定义参数时为新增的参数集合，否则为URL自带的参数集合
     */
    public static Collection<Map.Entry<String, Object>> appendParamsToUrl(MiniAppParams params, final Map<String, Object> hashParams, final String fragment) {
        String url = params.getUrl();
        boolean checkEmptyKey = false;

        // 首先处理URL自带的参数
        Uri uri = Uri.parse(url);
        // The encoded fragment is saved before stripping so it can be restored unchanged through
        // encodedFragment without being encoded twice.
        String fragment_tmp = uri.getEncodedFragment();
        url = uri.buildUpon().clearQuery().fragment(null).build().toString();

        // 需要处理的URI中的参数
        Collection<Map.Entry<String, Object>> defaultParams = MiniAppParams.getUriParams(params, uri);

        Uri.Builder builder = Uri.parse(url).buildUpon();
        for(Map.Entry<String, Object> entry : defaultParams){
            if(entry.getKey().isEmpty()) checkEmptyKey = true;
            // appendQueryParameter percent-encodes both key and value, and a null value is written
            // as the literal text "null".
            builder.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "null" : entry.getValue().toString());
        }

        // 处理用户自定义参数
        if(hashParams != null && !hashParams.isEmpty()){
            final Collection<Map.Entry<String, Object>> addedParams = MiniAppParams.addCustomParams(params, hashParams.entrySet());
            // This adds the new entries to the collection from getUriParams, but the method then
            // returns only addedParams.
            defaultParams.addAll(addedParams); // new params added
            for (Map.Entry<String, Object> addedParam : addedParams) {
                if(addedParam.getKey().isEmpty()) checkEmptyKey = true;
                builder.appendQueryParameter(addedParam.getKey(),
                        addedParam.getValue() == null ? "null" : addedParam.getValue().toString());
            }
            defaultParams = addedParams;
        }
        // An explicit fragment argument takes priority over the URL's own fragment; with neither,
        // the result has no fragment.
        if(fragment != null && !fragment.isEmpty()){
            builder.encodedFragment(fragment);
        }else if(fragment_tmp != null && !fragment_tmp.isEmpty()){
            Log.d("Common", "fragment_tmp:" + fragment_tmp);
            builder.encodedFragment(fragment_tmp);
        }
        String newUrl = builder.build().toString();
        // 存在空参数名时，去掉生成的 "?="
        if(checkEmptyKey)newUrl = newUrl.replaceFirst("\\?=", "?");
        params.setUrl(newUrl);
        return defaultParams;
    }

    /**
     * Finds the current process name by matching its pid among the running app processes, then
     * checks it against six fixed names made of the package name plus a suffix such as ":sdk". A
     * null process list or no pid match returns false, and the main process, named by the package
     * alone, never matches.
     */
    public static boolean isInSdkProcess(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        String processName = null;
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : runningProcesses) {
                if (procInfo.pid == pid) {
                    processName = procInfo.processName;
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(processName)) {
            List<String> sdkProcesses = Arrays.asList(
                    context.getPackageName() + ":subpage1",
                    context.getPackageName() + ":subpage2",
                    context.getPackageName() + ":subpage3",
                    context.getPackageName() + ":QuickShow",
                    context.getPackageName() + ":sdk",
                    context.getPackageName() + ":data");
            return sdkProcesses.contains(processName);
        } else {
            return false;
        }
    }

    /**
     * Turns a JSON object into an Intent. For the class name, later keys win: "broadcast"
     * overrides "services", which overrides "activity". optString returns "" for a missing key, so
     * empty values count as absent. Returns null for invalid JSON or when no intent results.
     */
    public static Intent buildIntent(Context context, String paramsStr) {
        JSONObject object = parseJson(paramsStr);
        if (object == null) {
            return null;
        }
        String className = null;
        String action = null;
        String packageName = null;
        String uriAddress = null;

        if (!TextUtils.isEmpty(object.optString("activity"))) {
            className = object.optString("activity");
        }
        if (!TextUtils.isEmpty(object.optString("action"))) {
            action = object.optString("action");
        }
        if (!TextUtils.isEmpty(object.optString("packageName"))) {
            packageName = object.optString("packageName");
        }
        if (!TextUtils.isEmpty(object.optString("uri"))) {
            uriAddress = object.optString("uri");
        }
        if (!TextUtils.isEmpty(object.optString("services"))) {
            className = object.optString("services");
        }
        if (!TextUtils.isEmpty(object.optString("broadcast"))) {
            className = object.optString("broadcast");
        }
        Intent intent = null;
        // With no class, action or uri, only packageName is used, and the package's launch intent
        // is returned, which can be null; for example, {"packageName":"x.y"} yields x.y's launcher
        // intent.
        if (TextUtils.isEmpty(className) && TextUtils.isEmpty(action) && TextUtils.isEmpty(uriAddress)) {
            if (packageName != null) {
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
        } else {
            intent = new Intent();
            if (className != null) {
                // Without packageName, the component is resolved inside this app's own package.
                intent.setComponent(new ComponentName(packageName != null ? packageName : context.getPackageName(), className));
            }
            if (action != null) {
                intent.setAction(action);
            }
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            if (uriAddress != null) {
                intent.setData(Uri.parse(uriAddress));
            }
        }
        if (intent == null) {
            return null;
        }
        // 添加flag
        if (object.has("flags") && object.opt("flags") instanceof JSONArray) {
            JSONArray flags = object.optJSONArray("flags");
            // URI grant bits are cleared from every requested flag, so the JSON cannot make the
            // intent grant URI access. For example, 0x10000001 (new task plus read grant) is added
            // as 0x10000000, and a non-integer entry becomes 0 and adds nothing.
            int uriGrantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
            for(int i = 0; i < flags.length(); i++) intent.addFlags(flags.optInt(i) & ~uriGrantFlags);
        }
        if (object.has("param") && object.opt("param") instanceof JSONArray) {
            JSONArray param = object.optJSONArray("param");
            // Each array element is an object whose keys are added as extras.
            for(int i = 0; i < param.length(); i++) {
                JSONObject paramItem = param.optJSONObject(i);
                Iterator<String> keys = paramItem.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = paramItem.opt(key);
                    if (value instanceof String) {
                        intent.putExtra(key, (String) value);
                    } else if (value instanceof Number) {
                        intent.putExtra(key, ((Number) value).intValue());
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, ((Boolean) value).booleanValue());
                    }
                }
            }
        }
        return intent;
    }

    /**
     * Any exception while parsing, including malformed text, is printed and turned into a null
     * return.
     */
    public static JSONObject parseJson(String jsonStr) {
        try {
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 切换到主线程执行代码
     */
    public static void runOnMainThread(Runnable r) {
        // On the main thread the runnable runs at once and synchronously; from any other thread it
        // is posted and runs after this call has returned.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * 将全角字符转换为半角
     */
    public static String fullWidthToHalfWidth(String str) {
        // Maps the ideographic space U+3000 to an ASCII space, and shifts U+FF01 to U+FF5E down by
        // 0xFEE0 to U+0021 to U+007E. For example, U+FF21 (full-width A) becomes 0x41, 'A'; every
        // other character is left unchanged.
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char currentChar = charArray[i];
            if (currentChar == 0x3000) {
                charArray[i] = 0x0020;
            } else if (currentChar > 0xff00 && currentChar < 0xff5f) {
                charArray[i] = (char) (currentChar - 0xfee0);
            }
        }
        return new String(charArray);
    }

    public static String mapToJson(Map<String, Object> params) {
        return new JSONObject(params).toString();
    }

    /**
     * A generic callback that delivers a result code together with a typed result.
     */
    public interface CommonResultCallback<T> {
        void onResult(int resultCode, T result);
    }
}
