/*
 * Extracts string values from JSON text by a path of keys, caching the parsed tree so repeated
 * lookups on the same string skip re-parsing. getStringList fetches or parses the root, then the
 * private overload walks the path, lazily wrapping each visited child in a JsonHolder linked from
 * its parent so later walks reuse it. Arrays fan out: each element is matched against the
 * remaining path and the results are joined. getString takes the first match.
 */
package com.yunos.tvbuyview.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 缓存已解析的json，多次取值不用重复解析json了，以提高<b>效率</b><br>
 *
 */
public class JsonUtil {
    /**
     * Keys are the JSON strings themselves; being weak, an entry can vanish once no caller holds
     * that string, after which the text is parsed again.
     */
    private static WeakHashMap<String, JsonHolder> mCache = new WeakHashMap<String, JsonHolder>();
    /**
     * 获取String类型的jsonValue
     */
    public static String getString(String json, String... paths) {
        List<String> list = getStringList(json, paths);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }
    /**
     * Scratch references shared by every call and overwritten during recursion; they carry no
     * result between calls.
     */
    private static JsonHolder rootHolder;
    private static JsonHolder subHolder;
    /**
     * 获取String列表类型的jsonValue
     */
    public static List<String> getStringList(String json, String... jsonPaths) {
        rootHolder = mCache.get(json);
        if (rootHolder == null) {
            try {
                rootHolder = new JsonHolder();
                // Text starting with neither { nor [ leaves value null and is cached that way, so
                // each lookup on it returns null; a parse error skips the put and also ends in
                // null.
                if (json.startsWith("{")) {
                    rootHolder.value = new JSONObject(json);
                }
                if (json.startsWith("[")) {
                    rootHolder.value = new JSONArray(json);
                }
                mCache.put(json, rootHolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getStringList(rootHolder, jsonPaths);
    }

    @SuppressWarnings("unchecked")
    private static List<String> getStringList(JsonHolder holder, String... paths) {
        if (holder == null || paths == null || holder.value == null) {
            return null;
        }

        // Example: with {"a":[{"b":1},{"b":2}]} and path a,b, the object branch reaches the array
        // under a and recurses with path b; here each element gets that same path, giving
        // ["1","2"], so getString returns "1".
        if (holder.value instanceof JSONArray) {
            try {
                JSONArray array = (JSONArray) holder.value;
                List<String> out = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    String key = new StringBuilder().append('[').append(i)
                            .append(']').toString();
                    subHolder = (holder.link == null) ? null : holder.link
                            .get(key);
                    if (subHolder == null) {
                        if (holder.link == null)
                            holder.link = new HashMap<String, JsonHolder>();
                        subHolder = new JsonHolder();
                        subHolder.key = key;
                        if (subHolder.value == null)
                            subHolder.value = array.get(i);
                        holder.link.put(key, subHolder);
                    }
                    List<String> tempOut = getStringList(subHolder, Arrays.copyOfRange(paths, 0, paths.length));
                    if (tempOut != null && tempOut.size() > 0) {
                        out.addAll(tempOut);
                    }
                }
                // An array that yields no matches falls past the object branch, which does not
                // apply to a JSONArray, and ends in null.
                if (out != null && out.size() > 0) {
                    return out;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (holder.value instanceof JSONObject) {
            JSONObject json = (JSONObject) holder.value;
            // All segments but the last are navigation steps and the last names the field to read.
            // Empty paths give len -1, so paths[-1] throws and is caught as null.
            int len = paths.length - 1;

            for (int i = 0; i < len; i++) {
                String s = paths[i];
                if (s == null) {
                    // null 路径匹配当前对象的所有key
                    Iterator<String> iterator = json.keys();
                    List<String> out = new ArrayList<String>();
                    while (iterator != null && iterator.hasNext()) {
                        String key = iterator.next();
                        subHolder = (holder.link == null) ? null : holder.link
                                .get(key);
                        if (subHolder == null && json.has(key)) {
                            if (holder.link == null)
                                holder.link = new HashMap<String, JsonHolder>();
                            subHolder = new JsonHolder();
                            subHolder.key = key;
                            try {
                                subHolder.value = json.get(key);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            holder.link.put(key, subHolder);
                        }
                        if (subHolder != null) {
                            // The rest of the path after the wildcard is resolved inside this
                            // recursive call, so the wildcard loop returns here and never reaches
                            // the final-field lookup below.
                            List<String> tempOut = getStringList(subHolder, Arrays.copyOfRange(
                                    paths, i + 1, paths.length));
                            if (tempOut != null) {
                                out.addAll(tempOut);
                            }
                        }
                    }
                    if (out != null && out.size() > 0) {
                        return out;
                    }
                    return null;
                }
                subHolder = (holder.link == null) ? null : holder.link.get(s);
                if (subHolder == null && json.has(s)) {
                    if (holder.link == null)
                        holder.link = new HashMap<String, JsonHolder>();
                    subHolder = new JsonHolder();
                    subHolder.key = s;
                    try {
                        subHolder.value = json.get(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.link.put(s, subHolder);
                }
                // Reaching an array mid-path hands the remaining segments to the array branch; a
                // scalar or missing key before the last segment ends the walk with null.
                if (subHolder != null && subHolder.value instanceof JSONArray) {
                    return getStringList(subHolder, Arrays.copyOfRange(paths, i + 1, paths.length));
                } else if (subHolder != null && subHolder.value instanceof JSONObject) {
                    holder = subHolder;
                    json = (JSONObject) subHolder.value;
                } else {
                    return null;
                }
            }

            try {
                // Any value is converted with toString, so numbers and nested objects come back as
                // their text; a missing key throws and gives null.
                String s = json.get(paths[len]).toString();
                return s ==null ? null : Collections.singletonList(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 供外界释放资源调用
     */
    public static void clearJsonUtil(){
        if (mCache != null) {
            mCache.clear();
        }
        // The map is replaced as well as cleared, and the scratch holders are released so no
        // parsed tree stays reachable through this class.
        mCache = new WeakHashMap<String, JsonHolder>();
        if (rootHolder != null) {
            rootHolder = null;
        }
        if (subHolder != null) {
            subHolder = null;
        }
    }
    /**
     * One node of the cached tree: value is the parsed JSONObject, JSONArray or leaf, and link
     * maps child keys, or "[i]" for array elements, to holders created when first walked.
     */
    private static class JsonHolder {
        String key;
        Object value;
        HashMap<String, JsonHolder> link;
    }
}
