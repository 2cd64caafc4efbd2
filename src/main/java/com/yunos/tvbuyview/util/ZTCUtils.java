/*
 * Resolves a given url to an item link through RequestRedirect and reports the result through
 * ZTCItemCallback. Before sending, it builds a one-line description of the app's version and the
 * Build fields and passes it to the request with the context. The listener maps a true result to
 * onSuccess with the returned token, and false to onFailure(null). When context or callback is
 * null, or the url is empty, it returns without calling either callback method.
 */
package com.yunos.tvbuyview.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.yunos.tvbuyview.request.RequestRedirect;

public class ZTCUtils {

    public interface ZTCItemCallback {

        /**
         * 返回直通车的商品详细链接（可能是淘宝或者天猫）
         * 
         * @param result
         *            返回的url
         */
        void onSuccess(String result);

        /**
         * 返回失败的消息
         * 
         * @param errorMsg
         */
        void onFailure(String errorMsg);
    }

    public static void getZtcItemId(final Context context, String url,
            final ZTCItemCallback callback) {
        // In this case neither callback method is called.
        if (context == null || callback == null) {
            return;
        }

        String packageName = context.getPackageName();

        // If the package lookup fails, these defaults remain, so the description starts
        // "AppVer:null,VerCode:0".
        String versionName = null;
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_META_DATA);

            versionCode = pi.versionCode;
            versionName = pi.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // %s formats the int fields through their string form, and the fields are joined with
        // commas in this fixed order.
        String info = new StringBuilder(String.format("AppVer:%s,VerCode:%s", versionName,
                versionCode))// App版本号
                // 系统版本信息
                .append(String.format(", BOOTLOADER: %s", Build.BOOTLOADER))
                .append(String.format(",APP: %s", context.getPackageName()))
                .append(String.format(", BRAND: %s", Build.BRAND))
                .append(String.format(", FINGERPRINT: %s", Build.FINGERPRINT))
                .append(String.format(", HARDWARE: %s", Build.HARDWARE))
                .append(String.format(", MANUFACTURER: %s", Build.MANUFACTURER))
                .append(String.format(", MODEL: %s", Build.MODEL))
                .append(String.format(", PRODUCT: %s", Build.PRODUCT))
                .append(String.format(", VERSION.RELEASE: %s", Build.VERSION.RELEASE))
                .append(String.format(", VERSION.CODENAME: %s", Build.VERSION.CODENAME))
                .append(String.format(", VERSION.INCREMENTAL: %s", Build.VERSION.INCREMENTAL))
                .append(String.format(", VERSION.SDK: %s", Build.VERSION.SDK))
                .append(String.format(", VERSION.SDK_INT: %s", Build.VERSION.SDK_INT))
                .toString();

        // 发请求
        if (!android.text.TextUtils.isEmpty(url)) {
            // This block is reached only for a non-null, non-empty url. Otherwise no request is
            // made and no callback method is ever called.
            RequestRedirect mRequest = new RequestRedirect(context, info, true,
                    new RequestRedirect.RedirectRequestListener() {

                        @Override
                        public void onItemIdRetrieveResult(boolean result, String tokenId) {
                            if (result) {
                                callback.onSuccess(tokenId);
                            } else {
                                // Failures always pass null, so callers get no error text.
                                callback.onFailure(null);
                            }

                        }

                    });
            mRequest.requestPrams(url);
        }

    }

    private static void runOnUiThread(Runnable run, Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            handler.post(run);
        }
    }
}
