/*
 * Resolves host names for OkHttp, trying the system resolver first and falling back to an HTTP DNS
 * service queried at fixed IP addresses. A host whose system lookup fails is added to failedHosts
 * and from then on skips the system resolver. It goes through resolveCached instead, which serves
 * answers stored in SharedPreferences for up to five minutes and otherwise calls
 * resolveViaHttpDns. A failed HTTP lookup bars that host from further HTTP lookups for a day. The
 * shared instance needs init with a Context before any fallback runs, because the fallback reads
 * SharedPreferences.
 */
package com.cydara.util.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.sentry.android.core.SentryLogcatAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Dns;

public class DefaultDns implements Dns {
    /**
     * Addresses of the HTTP DNS servers. A failing system lookup of one of these is rethrown
     * instead of entering the fallback.
     */
    private static final String serverIps[] = {"203.107.1.1","203.107.1.33","203.107.1.34","203.107.1.35"};
    private static DefaultDns instance;
    private Context context;
    /**
     * Holds hosts whose system lookup failed. Entries are never removed, so they last for the life
     * of the instance.
     */
    private ArrayList<String> failedHosts = new ArrayList<>();

    private DefaultDns() {
    }

    public static DefaultDns getInstance() {
       if (instance == null){
           instance = new DefaultDns();
       }
       return instance;
    }

    public void init(Context context){
        this.context = context;
    }


    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {

        if (failedHosts.contains(hostname)){
            return resolveCached(hostname);
        }
        try {
            //先使用本地dns解析
            List<InetAddress> list = Dns.SYSTEM.lookup(hostname);

            //检查返回结果是否有用
            List<InetAddress> removeList = new ArrayList<>();
            boolean hasUsefulAddress = false;
            for (InetAddress address : list) {
                String ipStr = address.getHostAddress();
                if (ipStr!= null) {
                    ipStr = ipStr.replace(".", "").replace(":", "");
                    if (!ipStr.isEmpty() && !ipStr.equals("0000")){
                        hasUsefulAddress = true;
                        continue;
                    }
                }
                removeList.add(address);
            }
            // If every address was a placeholder, this throw sends the host into the catch block
            // and so into the fallback.
            if (!hasUsefulAddress){
                throw new UnknownHostException("un Useful address:" + list);
            }

            //去掉无用地址
            list.removeAll(removeList);

            //如果解析结果有用,则城返回数据
            return list;

        } catch (UnknownHostException e) {
            e.printStackTrace();

            // Keeps a server's own failing lookup from being routed to the HTTP service that would
            // need that server to be reached.
            for (int i = 0; i < serverIps.length; i++) {
                if (serverIps[i].equals(hostname)){
                    throw e;
                }
            }

            failedHosts.add(hostname);

            SentryLogcatAdapter.w("DNS", "local dns error" + e);

            return resolveCached(hostname);
        }
    }


    /**
     * 从缓存获取ip,如果超过了5分钟,则重新获取
     */
    private synchronized List<InetAddress> resolveCached(String hostname) throws UnknownHostException {
        SharedPreferences sharedPreferences = context.getSharedPreferences("HttpDNSCache", Context.MODE_PRIVATE);
        String cache = sharedPreferences.getString(hostname, null);
        if (!TextUtils.isEmpty(cache)) {
            JSONObject json = JSON.parseObject(cache);
            long time = json.getLongValue("time");
            // 300_000 ms is five minutes, so an entry saved 301 seconds ago is refreshed over
            // HTTP. The stored JSON holds the service's "ips" array plus the "time" it was saved.
            if (System.currentTimeMillis() - time > 300_000) {
                return resolveViaHttpDns(hostname);
            }
            JSONArray ips = json.getJSONArray("ips");
            Log.d("DNS", "use local " + hostname);
            return toInetAddresses(ips);
        }
        return resolveViaHttpDns(hostname);
    }


    private List<InetAddress> toInetAddresses(JSONArray ips) throws UnknownHostException {
        try {
            List<InetAddress> list = new ArrayList<>();
            String ip;
            for (int i = 0; i < ips.size(); i++) {
                ip = ips.getString(i);
                // getByName parses a literal IP without a lookup. Any failure, including a null
                // array, becomes UnknownHostException.
                list.add(InetAddress.getByName(ip));
            }
            return list;
        }catch (Exception e){
            e.printStackTrace();
            throw new UnknownHostException(e.getMessage());
        }
    }
    /**
     * 通过httpdns解析域名,并缓存进文件,key额外保存时间
     */
    private List<InetAddress> resolveViaHttpDns(String hostname) throws UnknownHostException {
        //是否在一天限制访问的域名里
        SharedPreferences sharedPreferences = context.getSharedPreferences("ExcludeDomain", Context.MODE_PRIVATE);
        long oldTime = sharedPreferences.getLong(hostname, 0);
        long currentTimeMillis = System.currentTimeMillis();
        // 86400_000 ms is one day. A host excluded less than a day ago fails at once, and 0 means
        // the host was never excluded.
        if (currentTimeMillis - oldTime > 86400_000 || oldTime == 0) {
            try {
                Random random = new Random();
                // nextInt(serverIps.length - 1) is nextInt(3), so the index is 0, 1 or 2.
                String serverIp = serverIps[random.nextInt(serverIps.length - 1)];
                SentryLogcatAdapter.d("DNS", "request");
                // This is a blocking request through OkHttpUtil, whose clients resolve names with
                // this same Dns.
                JSONObject json = JSON.parseObject(OkHttpUtil.getString("http://" + serverIp + "/YOUR_ACCOUNT_ID/d?host=" + hostname));
                JSONArray ips = json.getJSONArray("ips");
                if (ips.size() == 0) {
                    throw new Exception(hostname + " ips size 0");
                }
                sharedPreferences = context.getSharedPreferences("HttpDNSCache", Context.MODE_PRIVATE);
                // The response JSON is stored with a "time" stamp, which resolveCached later
                // checks for age.
                json.put("time", currentTimeMillis);
                sharedPreferences.edit().putString(hostname, json.toString()).apply();
                return toInetAddresses(ips);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an empty "ips" array or an unparseable reply, records the
                // current time, which excludes the host for the next day.
                sharedPreferences = context.getSharedPreferences("ExcludeDomain", Context.MODE_PRIVATE);
                sharedPreferences.edit().putLong(hostname, currentTimeMillis).apply();
                throw new UnknownHostException("ali:" + hostname);
            }
        } else {
            throw new UnknownHostException("限制访问:" + hostname);
        }
    }


}
