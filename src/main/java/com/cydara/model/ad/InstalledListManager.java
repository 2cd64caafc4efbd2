/*
 * Keeps installed package names in memory and mirrors them to the DistributionApp preferences as a
 * JSON array. Call load first: if addInstalledPackage runs with no list in memory, the commit
 * replaces the stored list with that single name.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class InstalledListManager {
    private static JSONArray installedPackages;


    public static  void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE);
        installedPackages = JSON.parseArray(preferences.getString("installedPackageList", null));
    }

    public static  void addInstalledPackage(Context context, String packageName) {
        if(installedPackages == null){
            installedPackages = new JSONArray();
        }
        // Appended without a duplicate check, so adding a name twice stores it twice.
        installedPackages.add(packageName);
        SharedPreferences preferences = context.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE);
        preferences.edit().putString("installedPackageList", installedPackages.toJSONString()).commit();
    }

}
