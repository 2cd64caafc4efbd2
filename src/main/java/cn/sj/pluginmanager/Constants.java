package cn.sj.pluginmanager;

import android.os.Environment;

public class Constants {

    /**
     * Terminal failure codes of a plugin load; such entities are shown in the summary list and then removed.
     */
    public static final int[] FAILURE_STATUSES = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};

    /**
     * Parent of the apps' data directories ("/data/data/" on a device); followed by the package name.
     */
    public static final String PLUGIN_ROOT_DIR = Environment.getDataDirectory().getPath() + "/data/";

    public static final String DATA_DIR = PLUGIN_ROOT_DIR;
}
