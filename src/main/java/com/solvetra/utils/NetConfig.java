/*
 * Holds per-host DNS overrides and turns a URL into the ordered list of addresses that HttpClient2
 * tries. prepareAltUrlInfo builds a DnsPair from hostDns: proxy-type hosts get their mapped IPs,
 * while repair-type and unmapped hosts start with only the original address. addDnsRepairList
 * later appends a repair host's IPs, and altUrlForDns maps a try number to a URL with the host
 * swapped for that entry.
 */
package com.solvetra.utils;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class NetConfig {
    public String cookie = null;

    /**
     * Keyed by the exact host string parsed from the URL; a host without an entry is tried only at
     * its original address.
     */
    public HashMap<String, DnsMapList> hostDns = new HashMap<>();

    public final static int HOST_DNS_TYPE_REPAIR_DOMAIN = 1;         // host <-> ip
    public final static int HOST_DNS_TYPE_PROXY_DOMAIN = 2;          // host <-> proxy host

	static class AltUrlResult {
		public String url = null;
		public boolean altApplied = false;
		public String host = null;
	}
	
	public static class DnsPair {
		public String originHost = null;
		/**
		 * Entry i is the address for try i, and a null entry means connect to the original URL.
		 */
		public ArrayList<String> altIps = new ArrayList<>(); // URL host may map to multiple ip addresses

		DnsMapList bindedDnsMap; /* if host binded with a dns map */
    }
	
	public static class DnsMapList {
		public String domainName;
		public int hostDnsType;
		ArrayList<String> ipMaps;

        public DnsMapList(String domain, int type) {
			ipMaps = new ArrayList<>();
			domainName = domain;
			hostDnsType = type ;
		}

		public void addIp (String ip) {
			ipMaps.add(ip);
		}
	}

	public static void addDnsRepairList(DnsPair dp)
	{
		// Only repair-type hosts gain IPs here, appended after the existing entries, so they are
		// tried after the original address.
		if (dp.originHost != null && dp.bindedDnsMap != null && dp.bindedDnsMap.hostDnsType == HOST_DNS_TYPE_REPAIR_DOMAIN)
		{
			for (String ip : dp.bindedDnsMap.ipMaps)
			{
				dp.altIps.add(ip); // add ip addresses in repair-list
			}
		}
	}

	/**
	 * 通过域名替换实现ip的自动切换
	 * */	
	public static NetConfig.AltUrlResult altUrlForDns(String url,
        NetConfig.DnsPair dp,
        int itemIdx) {
		
		AltUrlResult altInfo = new AltUrlResult();
		altInfo.url = url;
		
		// An index past the list returns null, which ends the retries in HttpClient2.
		if (itemIdx >= dp.altIps.size()) {
			return null;
		}

		try {
			URL oUrl = new URL(altInfo.url);
			altInfo.host = oUrl.getHost();
		} catch (MalformedURLException e) {
            Log.e("NetConfig", "gethost failed " + altInfo.url, e);
			// An unparseable URL comes back unchanged and not marked as replaced.
			return altInfo;
		}
		
		String altIp = null;
		altIp = dp.altIps.get(itemIdx);
		
		if (altIp != null) {
			altInfo.url = altInfo.url.replaceFirst(altInfo.host, altIp);
			altInfo.altApplied = true;
            Log.d("NetConfig", "DNS alter host=" + altInfo.host + " to url=" + altInfo.url);
		}

		return altInfo;
		
	}


	public static NetConfig.DnsPair prepareAltUrlInfo(String url, NetConfig netConfig)
	{
		DnsPair dp = new DnsPair();
		
		try {
			dp.originHost = new URL(url).getHost();
		} catch (MalformedURLException e) {
            Log.e("NetConfig", "prepareAltUrlInfo failed url=" + url, e);
            dp.originHost = null;
			return dp;
		}

        DnsMapList bindedDnsMap = null;
		if (netConfig.hostDns.containsKey(dp.originHost)) {
			bindedDnsMap = netConfig.hostDns.get(dp.originHost);
		}
		
		if (bindedDnsMap != null) {
            dp.bindedDnsMap = bindedDnsMap;
			if (bindedDnsMap.hostDnsType == HOST_DNS_TYPE_REPAIR_DOMAIN) {
                dp.altIps.add(null); // at least try the original URL as a default
			} else {
                for (String ip : netConfig.hostDns.get(dp.originHost).ipMaps) {
                    dp.altIps.add(ip);
                }
			}
		} else {
            dp.altIps.add(null); // at least try the original URL as a default
		}
		
		return dp;
	}
}
