package com.cydara.tv;

import android.content.Context;

import com.cydara.model.ad.DistributionLog;
import com.cydara.model.ad.InstalledListManager;
import com.cydara.util.http.DefaultDns;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's globals: its context and the executor its managers run their requests on.
 * Set up once by {@link AppContext#onCreate()}.
 */
public class METV {
    public static Context context;
    /** The context that ads start their services and activities from. */
    public static Context instance;
    /** One thread, so that the managers' loads run in order. */
    public static final Executor executor = Executors.newSingleThreadExecutor();

    public static void init(Context ctx) {
        context = ctx;
        instance = ctx;
        DefaultDns.getInstance().init(ctx);
        DistributionLog.init(ctx);
        InstalledListManager.load(ctx);
    }

    /** The METV build uses the same domains as the default one. */
    public static boolean isMetvBuild() {
        return false;
    }

    /** Layout flags of other builds read by the old native screens' widgets; this build has none. */
    public static boolean isTuoge() {
        return false;
    }

    public static boolean isDialOnlyLayout() {
        return false;
    }

    public static boolean isNarrowPointerLayout() {
        return false;
    }
}
