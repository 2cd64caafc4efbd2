/*
 * Turns the plugin loader's negative error codes into fixed readable labels and reports plugin
 * events through one DataCollector held in a static field. The collector is created and
 * initialised on the first logging call, using the device identifiers from the PluginBaseInterface
 * it is given, and later calls reuse it.
 */
package cn.sj.pluginmanager.log;

import android.content.Context;
import android.os.Build;

import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.pluginbase.PluginBaseInterface;

public class BiLog {
    
    private static DataCollector collector;
    
    /**
     * Codes -3 and -4 share one label; any other value outside -12 to -1, including the positive
     * progress states, falls to the default label.
     */
    public static String describeError(int errorCode){
        switch (errorCode) {
            case -12://版本校验错误
                return "\u7248\u672c\u6821\u9a8c\u9519\u8bef";
            case -11://取消下载
                return "\u53d6\u6d88\u4e0b\u8f7d";
            case -10://初始化错误
                return "\u521d\u59cb\u5316\u9519\u8bef";
            case -9://加载出错
                return "\u52a0\u8f7d\u9519\u8bef";
            case -8://没有dex文件
                return "\u6ca1\u6709\u627e\u5230Dex\u6587\u4ef6";
            case -7://文件为0字节
                return "\u6587\u4ef6\u5927\u5c0f\u4e3a\u96f6\u5b57\u8282";
            case -6://解压错误
                return "\u89e3\u538b\u9519\u8bef";
            case -5://校验错误
                return "md5\u6821\u9a8c\u9519\u8bef";
            case -4://下载失败
            case -3://下载失败
                return "\u4e0b\u8f7d\u9519\u8bef";
            case -2://URL为空
                return "\u6ca1\u6709\u627e\u5230\u8d44\u6e90\u4e0b\u8f7d\u5730\u5740";
            case -1://参数错误
                return "\u8bf7\u6c42\u53c2\u6570\u9519\u8bef";
            default:
                return "\u672a\u77e5\u9519\u8bef";
        }
    }

    /**
     * 获取bi log
     */
    private static DataCollector getCollector(Context context, PluginBaseInterface pbi) {
        // Only the first call sets up the collector, so the context and interface passed on later
        // calls are not used for setup.
        if (collector == null) {
            collector = DataCollector.getInstance();
            String wifiMac = pbi.getWifiMac();
            String ethMac = pbi.getEthMac();
            String brand = android.os.Build.BRAND;
            String uuid = pbi.getUUID();
            collector.init(context, "h5plugin", wifiMac, ethMac, brand, uuid);
        }
        return collector;
    }
    
    public static final void logEvent(Context context, PluginBaseInterface pbi, String eventId,
            String label, String value) {
        getCollector(context, pbi).reportH5PluginError(eventId, label, value);
    }
    
    /**
     * The detailed form adds the extra and detail fields and goes to the startup report rather
     * than the error report.
     */
    public static final void logEventDetailed(Context context, PluginBaseInterface pbi,
            String eventId, String label, String value, String extra, String detail) {
        getCollector(context, pbi).reportH5PluginStartup(eventId, label, value, extra, detail);
    }

}
